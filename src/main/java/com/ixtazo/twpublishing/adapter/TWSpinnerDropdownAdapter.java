/*
 * Feeds a spinner of menu items from a list kept outside ArrayAdapter's own storage. getItem and
 * getCount are overridden to read that list, so both the closed view and the drop-down rows index
 * it directly. Names are upper-cased when TWAppManager reports that replica categories should be,
 * and the closed view also applies the unselected-category font.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.ArrayList;

public class TWSpinnerDropdownAdapter extends ArrayAdapter<TWSpinnerMenuItem> {

	/**
	 * Kept by reference as passed in; the super constructor receives no items, so this list is the
	 * only data source.
	 */
	private final ArrayList<TWSpinnerMenuItem> mMenuItems;

	public TWSpinnerDropdownAdapter(Context context, int textViewResourceId, ArrayList<TWSpinnerMenuItem> menuItems) {
		super(context, textViewResourceId);
	
		mMenuItems = menuItems;
	}

	/**
	 * Positions outside the list throw IndexOutOfBoundsException, as List.get does.
	 */
	@Override
	public TWSpinnerMenuItem getItem(int i) {
		return mMenuItems.get(i);
	}

	@Override
	public int getCount() {
		return mMenuItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the root element's layout attributes are not applied as
			// layout parameters.
			view = vi.inflate(R.layout.spinner_item, null);
		}

		TWSpinnerMenuItem item = mMenuItems.get(position);
		// A null entry leaves a recycled view showing its previous text.
		if (item != null) {
			TextView menuText = (TextView) view.findViewById(R.id.text1);
			// toUpperCase here uses the device's default locale.
			menuText.setText(TWAppManager.isReplicaCategoryUppercase(getContext()) ? item.getMenuName().toUpperCase() : item.getMenuName());
			// The font name comes from the category_unselected_font string resource and is looked
			// up through Typefaces.get on every bind.
			Typeface tf = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
			menuText.setTypeface(tf);
		}

		return view;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.spinner_dropdown_item, null);
		}

		TWSpinnerMenuItem item = mMenuItems.get(position);
		if (item != null) {
			TextView menuText = (TextView) view.findViewById(R.id.text1);
			// Drop-down rows follow the same casing rule but keep the typeface from their layout.
			menuText.setText(TWAppManager.isReplicaCategoryUppercase(getContext()) ? item.getMenuName().toUpperCase() : item.getMenuName());
		}

		return view;
	}

}
