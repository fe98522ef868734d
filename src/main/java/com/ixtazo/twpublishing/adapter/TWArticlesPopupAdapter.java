/*
 * Turns a list of content items into two-line rows, with the title on the first line and the short
 * text rendered from HTML on the second. setData swaps in a new list, and getView binds each
 * visible row from article_list_item.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentItem;

import java.util.List;

public class TWArticlesPopupAdapter extends ArrayAdapter<ContentItem> {

    private final LayoutInflater mInflater;

    public TWArticlesPopupAdapter(Context context) {
        super(context, R.layout.supplement_list_item);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears first so the new list replaces the old one rather than being appended; a null list
     * leaves the adapter empty.
     */
    public void setData(List<ContentItem> articles) {
        clear();
        if (articles != null) {
            for (ContentItem appEntry : articles) {
                add(appEntry);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView == null ? mInflater.inflate(R.layout.article_list_item, parent, false) : convertView;

        ContentItem contentItem = getItem(position);
        // The short text is parsed as HTML, so its tags become styling instead of showing
        // literally. A null item leaves a recycled row showing whatever it last held.
        if (contentItem != null) {
            ((TextView)view.findViewById(android.R.id.text1)).setText(contentItem.getTitle());
            ((TextView)view.findViewById(android.R.id.text2)).setText(Html.fromHtml(contentItem.getShortText()));
        }
        return view;
    }
}
