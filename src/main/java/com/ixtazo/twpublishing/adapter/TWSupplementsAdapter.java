/*
 * Shows supplement publications as two-line rows: the publication name, and a fixed label for
 * whether the publication has been downloaded. setData replaces the rows, and getView sets every
 * field again because rows are recycled.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.List;

public class TWSupplementsAdapter extends ArrayAdapter<ContentPackagePublication> {

    private final LayoutInflater mInflater;

    public TWSupplementsAdapter(Context context) {
        super(context, R.layout.supplement_list_item);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears before adding, so each call replaces the list; a null list leaves it empty.
     */
    public void setData(List<ContentPackagePublication> publicationList) {
        clear();
        if (publicationList != null) {
            for (ContentPackagePublication appEntry : publicationList) {
                add(appEntry);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Uses the same layout that was given to super, and reuses recycled views as they are.
        final View view = convertView == null ? mInflater.inflate(R.layout.supplement_list_item, parent, false) : convertView;

        ContentPackagePublication item = getItem(position);

        TextView title = (TextView) view.findViewById(android.R.id.text1);
        title.setText(item.getPublicationName());

        // Both branches write text2, so a recycled row never keeps the other label.
        if (item.getDownloaded()) {
            ((TextView) view.findViewById(android.R.id.text2)).setText("Gedownload");
        } else {
            ((TextView) view.findViewById(android.R.id.text2)).setText("Niet gedownload");
        }

        return view;
    }

}
