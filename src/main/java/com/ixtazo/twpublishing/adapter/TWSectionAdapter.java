/*
 * Holds TWSection entries for a spinner. The closed spinner shows only a section's name, while the
 * open dropdown appends the localized download label to every section not yet downloaded. setData
 * refills the whole list from the caller's list, in the caller's order.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWSection;

import java.util.List;

/**
 * Sections of the phone's action bar dropdown: the categories, then the supplements. In the list,
 * a supplement that is not downloaded yet is marked "(Download)": choosing it starts its download.
 */
public class TWSectionAdapter extends ArrayAdapter<TWSection> {

    public TWSectionAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Replaces all entries. A null list leaves the adapter empty.
     */
    public void setData(List<TWSection> sections) {
        // Clearing first means a second call never keeps sections from an earlier list.
        clear();
        if (sections != null) {
            for (TWSection section : sections) {
                add(section);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter builds the TextView from simple_spinner_item and fills it from the
        // item's toString. The text is then overwritten with the name, so toString is never what
        // the user sees.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        TWSection section = getItem(position);
        if (section.isDownloaded()) {
            view.setText(section.getName());
        } else {
            // Example: an undownloaded section named Sport shows as "Sport (Download)" when
            // R.string.download reads Download. Downloaded sections and supplements alike show
            // their bare name.
            view.setText(section.getName() + " (" + getContext().getString(R.string.download) + ")");
        }
        return view;
    }
}
