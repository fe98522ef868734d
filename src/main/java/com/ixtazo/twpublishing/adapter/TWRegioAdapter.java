/*
 * Lists regions as checkable rows and marks the row whose download token matches the current
 * region. getView marks the match through the ListView passed to the constructor, while
 * getDropDownView sets the checked state directly on each row's CheckedTextView. setCurrentRegion
 * has to be called before rows are drawn, because the comparison is made while each row is bound.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWRegio;

import java.util.List;

public class TWRegioAdapter extends ArrayAdapter<TWRegio> {

    private final LayoutInflater mInflater;
    private final boolean mShowForSettings;
    /**
     * Compared with each region's download token, not with its name; null means no row is marked.
     */
    private String mCurrentRegion;
    private ListView mListView;
    
    public TWRegioAdapter(Context context, boolean showforSettings, ListView listView) {
        super(context, R.layout.supplement_list_item);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mShowForSettings = showforSettings;
        this.mListView = listView;
    }

    public void setData(List<TWRegio> regioList) {
        clear();
        if (regioList != null) {
            for (TWRegio appEntry : regioList) {
                add(appEntry);
            }
        }
    }

    public void setCurrentRegion(String regionValue){
    	this.mCurrentRegion = regionValue;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with no parent, so the root element's layout attributes are not turned into
        // layout parameters.
        final View view = convertView == null ? mInflater.inflate(R.layout.regio_checked_row_layout, null, false) : convertView;

        TWRegio item = getItem(position);
        
        
        CheckedTextView checkedItemView = (CheckedTextView) view.findViewById(R.id.checkedText); 
        checkedItemView.setText(item.getName());
        
        if(this.mShowForSettings){
            // Black text is set only in the settings case; otherwise the layout's own color stays.
            checkedItemView.setTextColor(getContext().getResources().getColor(R.color.black));
        }
        
        // Only marks a match through the ListView and never unchecks, so other rows keep whatever
        // checked state the ListView already holds.
        if(this.mCurrentRegion != null && this.mCurrentRegion.equals(item.getDownloadToken())){
        	this.mListView.setItemChecked(position,true);
        }
        
                 
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	final View view = convertView == null ? mInflater.inflate(R.layout.regio_checked_row_layout, null, false) : convertView;
        TWRegio item = getItem(position);
        CheckedTextView checkedItemView = (CheckedTextView) view.findViewById(R.id.checkedText); 
        if(this.mShowForSettings){
            checkedItemView.setTextColor(getContext().getResources().getColor(R.color.black));
        }
        // Both states are set because a recycled drop-down row may still be checked from another
        // region.
        if(this.mCurrentRegion != null && this.mCurrentRegion.equals(item.getDownloadToken())){
        	checkedItemView.setChecked(true);
        }else{
        	checkedItemView.setChecked(false);
        }        
        return view;
    }
}
