/*
 * Turns TWPhoneMenuItem entries into drawer rows: it inflates one row layout and fills its icon
 * and title from the item at each position.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.ui.phone.TWPhoneMenuItem;

/**
 * Rows of the TWPhoneHomeActivity drawer, each an icon and a title.
 */
public class TWPhoneMenuAdapter extends ArrayAdapter<TWPhoneMenuItem> {

	public TWPhoneMenuAdapter(Context context) {
		super(context, R.layout.phone_menu_row_layout);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the layout, so only a null convertView is inflated. Passing
		// parent with false gives the row the parent's layout params without attaching it a second
		// time.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.phone_menu_row_layout, parent, false);
		}
		TWPhoneMenuItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.imgMenuIcon)).setImageResource(item.getIconResId());
		((TextView) convertView.findViewById(R.id.txtMenuTitle)).setText(item.getTitle());
		return convertView;
	}
}
