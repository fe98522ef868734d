/*
 * Wraps the standard share button from ActionBarSherlock's ShareActionProvider in the
 * actionbutton_share layout. The button goes into the layout's container, and that container takes
 * the overlay image's width and height, so both cover the same area.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.ixtazo.twpublishing.R;

public class CustomShareActionProvider extends ShareActionProvider {

    private final Context mContext;

    public CustomShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View onCreateActionView() {
        View v = super.onCreateActionView();

        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.actionbutton_share, null);
        ImageView overlay = (ImageView) viewGroup.findViewById(R.id.overlay);
        ViewGroup container = (ViewGroup) viewGroup.findViewById(R.id.container);
        container.addView(v);

        // Copying the overlay's size means the share view's area follows whatever size the layout
        // file gives the overlay.
        container.getLayoutParams().width = overlay.getLayoutParams().width;
        container.getLayoutParams().height = overlay.getLayoutParams().height;

        return viewGroup;
    }
}
