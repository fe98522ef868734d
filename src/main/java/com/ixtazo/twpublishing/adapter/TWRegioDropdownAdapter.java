/*
 * Binds regions to a spinner-style widget, showing each region's name in regio_dropdown_row_layout
 * both for the selected item and in the open drop-down. setData replaces the contents. The
 * selected view gets a larger text size than the drop-down rows.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWRegio;

import java.util.List;

public class TWRegioDropdownAdapter extends ArrayAdapter<TWRegio> {

    private final LayoutInflater mInflater;
    private final boolean mShowForSettings;

    public TWRegioDropdownAdapter(Context context, boolean showforSettings) {
        super(context, R.layout.supplement_list_item);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mShowForSettings = showforSettings;
    }

    public void setData(List<TWRegio> regioList) {
        clear();
        if (regioList != null) {
            for (TWRegio appEntry : regioList) {
                add(appEntry);
            }
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused; otherwise a fresh row is inflated with no parent.
        final View view = convertView == null ? mInflater.inflate(R.layout.regio_dropdown_row_layout, null, false) : convertView;

        // The selected view sets its text to size 20 in scaled pixels, the default unit of
        // setTextSize; the drop-down view below keeps the size from the layout.
        TWRegio item = getItem(position);
        
        ((TextView)view.findViewById(R.id.checkedText)).setText(item.getName());
        ((TextView)view.findViewById(R.id.checkedText)).setTextSize(20);
        
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	final View view = convertView == null ? mInflater.inflate(R.layout.regio_dropdown_row_layout, null, false) : convertView;
        // Only the name is bound again here; the text size is left as the layout gives it.
        TWRegio item = getItem(position);
        ((TextView)view.findViewById(R.id.checkedText)).setText(item.getName());
        return view;
    }
}
