/*
 * Header strip for a newspaper issue, built entirely in code rather than inflated from a layout.
 * updateWithContentPackage clears the strip and lays out, from left to right, the upper-cased
 * publication date. When the app manager says the region should be shown, it then adds a link
 * text, the article logo and the stored region name.
 */
package com.ixtazo.twpublishing.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

@TargetApi(11)
public class TWNewspaperTopView extends LinearLayout {
    // region :: Private Static Final Properties

    private static final String TAG = "TWNewspaperTopView";

    // endregion

    // region :: Private Properties

    private final Context mContext;

    // endregion
    public TWNewspaperTopView(Context context) {
        super(context);
        mContext = context;
    }

    public TWNewspaperTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public TWNewspaperTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void updateWithContentPackage(ContentPackage contentPackage) {
        // remove all views
        removeAllViews();

        // set layout to orientation horizontal
        setOrientation(LinearLayout.HORIZONTAL);

        // create the layout params
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // One params object is shared by all the children, so each gets the same wrap-content size
        // and a 10 px left margin. Changing this object changes all of them.
        param.setMargins(10, 0, 0, 0);

        // set the date
        TextView txtDate = new TextView(mContext);
        txtDate.setBackgroundColor(android.R.color.transparent);
        txtDate.setLayoutParams(param);
        txtDate.setTextColor(getResources().getColor(android.R.color.black));
        txtDate.setTextSize(15);
        // The date text comes from ContentPackageHelper with its last argument set to false, and
        // is then upper-cased.
        txtDate.setText(ContentPackageHelper.getFormattedPubicationDate(mContext, contentPackage.getContentPackagePublicationDate(), false).toUpperCase());
        addView(txtDate);

        // The remaining three views are added only when this check passes; otherwise the strip
        // holds just the date.
        if (TWAppManager.showRegionAfterFirstStartup(mContext)) {
            // set domain name
            TextView txtLink = new TextView(mContext);
            txtLink.setBackgroundColor(android.R.color.transparent);
            txtLink.setLayoutParams(param);
            txtLink.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            txtLink.setTextSize(15);
            txtLink.setText("www.newspaper.example");
            addView(txtLink);

            // insert logo
            ImageView logoImageView = new ImageView(mContext);
            logoImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.article_logo));
            logoImageView.setLayoutParams(param);
            logoImageView.setBackgroundColor(android.R.color.transparent);
            addView(logoImageView);

            // region
            TextView txtEditie = new TextView(mContext);
            txtEditie.setBackgroundColor(android.R.color.transparent);
            txtEditie.setLayoutParams(param);
            txtEditie.setTextColor(getResources().getColor(android.R.color.black));
            txtEditie.setTextSize(15);
            // The region name is read from preferences each time the strip is rebuilt.
            txtEditie.setText(TWPreferencesHelper.getRegioName(mContext));
            addView(txtEditie);
        }
    }

}
