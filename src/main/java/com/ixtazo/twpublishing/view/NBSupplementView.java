/*
 * Card view for one supplement publication. Each constructor inflates the same slide layout into
 * itself, and setPublication then fills in the name, thumbnail and state badges from the
 * publication. The thumbnail comes from the API preview endpoint and uses the stored session id,
 * the stored user id and the app's version name. setHidden hides the inner layout rather than the
 * view itself.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

public class NBSupplementView extends RelativeLayout {

    // region :: Private Properties

    private static final String TAG = "NBSupplementView";

    /**
     * Holds the last publication passed to setPublication, and is null until then.
     */
    private ContentPackagePublication publication;
    private Context mContext;

    // endregion

    public NBSupplementView(Context context, boolean showInReplica) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.slide_supplement_layout, this, true);
    }

    public NBSupplementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The two-argument inflate attaches the layout to this view because the root is non-null,
        // which matches the other constructors.
        LayoutInflater.from(context).inflate(R.layout.slide_supplement_layout, this);
    }

    public NBSupplementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.slide_supplement_layout, this, true);
    }

    // region :: Getters and Setters

    public ContentPackagePublication getPublication() {
        return publication;
    }

    public void setPublication(ContentPackagePublication publication) {
        this.publication = publication;


        // set correct font for text
        TextView txtSupplementName = (TextView) findViewById(R.id.txtSupplementName);
        Typeface tf = Typefaces.get(getContext(), "fonts/MonitorConPro-Black.ttf");
        txtSupplementName.setTypeface(tf);
        txtSupplementName.setText(publication.getPublicationName());

        // Red label visibility
        ImageView txtSupplementNameRedLabel = (ImageView) findViewById(R.id.txtSupplementNameRedLabel);
        // The red label marks required unread items: optional=false with read=false shows it, and
        // any other combination hides it.
        if (!publication.getOptional() && !publication.getRead()) {
            txtSupplementNameRedLabel.setVisibility(View.VISIBLE);
        } else {
            txtSupplementNameRedLabel.setVisibility(View.GONE);
        }

        // get the thumbnail
        int thumbnailId = publication.getPublicationThumbnail();
        int sessionId   = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
        int userId      = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");
        String appVersion = "";
        try {
            // If the package lookup fails, appVersion stays empty and the URL gets an empty
            // segment, for example preview/199/245/12//5/7.
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Thumbnail 12, session 5 and user 7 produce <api url>preview/199/245/12/<version>/5/7.
        String imageDownloadUrl = TWApiClient.getApiUrl(mContext) + "preview/199/245/" + thumbnailId + "/" + appVersion + "/" + sessionId + "/" + userId;

        ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);
        AQuery aq = new AQuery(mContext);
        // AQuery loads the image asynchronously, with both memory and file caching enabled.
        aq.id(imgSupplement).image(imageDownloadUrl, true, true);

        ImageView downloadBadge = (ImageView) findViewById(R.id.imgDownloadBadge);
        // Unlike the red label, the download badge depends only on the read flag.
        if (publication.getRead()) {
            downloadBadge.setVisibility(View.GONE);
        } else {
            downloadBadge.setVisibility(View.VISIBLE);
        }
    }

    // endregion


    public void setHidden() {
        // Hides only the inflated supplementLayout child, so this view itself keeps its own
        // visibility.
        RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.supplementLayout);
        mainLayout.setVisibility(GONE);
    }
}
