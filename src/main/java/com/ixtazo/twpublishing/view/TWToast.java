/*
 * Toast that shows a message in a custom layout near the top of the screen for the long duration.
 * One constructor takes a string resource id, and the other takes text that may also be the name
 * of a string resource.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.twpublishing.R;

public class TWToast extends Toast {
	public TWToast(Context context, int message) {
		super(context);

        // set the custom view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(context.getString(message));

		setView(layout);
        init();
	}

    private void init() {
        // Called by both constructors after setView: it sets top gravity 100 px down and the long
        // duration.
        setGravity(Gravity.TOP, 0, 100);
        setDuration(Toast.LENGTH_LONG);
    }

	public TWToast(Context context, String message) {
		super(context);

        // set the custom view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        // getIdentifier returns 0 when no string resource has that name. So "download" shows the
        // localized string, while a plain sentence is shown as given.
        int     resID = context.getResources().getIdentifier(message, "string", context.getPackageName());
        if (resID != 0) {
            text.setText(context.getResources().getString(resID));
        } else {
            text.setText(message);
        }

        setView(layout);
        init();
	}
}
