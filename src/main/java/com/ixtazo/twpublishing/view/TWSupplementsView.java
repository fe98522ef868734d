/*
 * Supplement card that inflates either a replica layout or a regular layout and binds a
 * publication to it. setPublication sets the name's font and text and loads the thumbnail from the
 * API preview endpoint, using the stored session and user ids and the app version name. It then
 * switches the action button between its read and download states. setOnAction attaches a click
 * callback to the download button, or to the whole card when the layout has no such button. Views
 * that only some layouts contain are null-checked before use.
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

public class TWSupplementsView extends RelativeLayout {

    // region :: Private Properties

    private static final String TAG = "TWSupplementsView";

    private ContentPackagePublication publication;
    private Context mContext;

    // endregion

    public TWSupplementsView(Context context, boolean showInReplica) {
        super(context);
        mContext = context;
        // The flag picks the layout once at construction; the XML constructors always use the
        // regular layout.
        if (showInReplica) {
            LayoutInflater.from(context).inflate(R.layout.layout_supplement_replica, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.layout_supplement, this, true);
        }
    }

    public TWSupplementsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.layout_supplement, this);
    }

    public TWSupplementsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.layout_supplement, this, true);
    }

    // region :: Getters and Setters

    public ContentPackagePublication getPublication() {
        return publication;
    }

    public void setPublication(ContentPackagePublication publication) {
        this.publication = publication;


        // set correct font for text
        TextView txtSupplementName = (TextView) findViewById(R.id.txtSupplementName);
        // The font path is read from a string resource.
        Typeface tf = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
        txtSupplementName.setTypeface(tf);
        txtSupplementName.setText(publication.getPublicationName());


        // get the thumbnail
        int thumbnailId = publication.getPublicationThumbnail();
        int sessionId   = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
        int userId      = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");
        String appVersion = "";
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Thumbnail 12, session 5 and user 7 give <api url>preview/199/245/12/<version>/5/7, with
        // an empty version segment if the lookup above failed.
        String imageDownloadUrl = TWApiClient.getApiUrl(mContext) + "preview/199/245/" + thumbnailId + "/" + appVersion + "/" + sessionId + "/" + userId;

        ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);
        AQuery aq = new AQuery(mContext);
        aq.id(imgSupplement).image(imageDownloadUrl, true, true);

        // show download icon and text
        TextView     btnSupplementDownloadText = (TextView) findViewById(R.id.btnSupplementDownloadText);
        ImageView    btnSupplementDownloadIcon = (ImageView) findViewById(R.id.btnSupplementDownloadIcon);
        ImageView    btnSupplementRedLabel = (ImageView) findViewById(R.id.txtSupplementNameRedLabel);
        // Downloaded items show the read text and hide the icon and the red label, while other
        // items show the download text and the dark icon. The download text view is used without a
        // null check, so every layout must contain it.
        if (publication.getDownloaded()) {
            btnSupplementDownloadText.setText(R.string.read);
            if (btnSupplementDownloadIcon != null) {
                // Resource 0 clears the background before the icon is hidden.
                btnSupplementDownloadIcon.setBackgroundResource(0);
                btnSupplementDownloadIcon.setVisibility(View.GONE);
            }
            if (btnSupplementRedLabel != null) {
                btnSupplementRedLabel.setVisibility(View.GONE);
            }
        } else {
            btnSupplementDownloadText.setText(R.string.download);
            if (btnSupplementDownloadIcon != null) {
                btnSupplementDownloadIcon.setBackgroundResource(R.drawable.download_icon_cell_dark);
                btnSupplementDownloadIcon.setVisibility(View.VISIBLE);
            }
            if (btnSupplementRedLabel != null) {
                // The red label appears only for required unread items, for example optional=false
                // with read=false.
                if (!publication.getOptional() && !publication.getRead()) {
                    btnSupplementRedLabel.setVisibility(View.VISIBLE);
                } else {
                    btnSupplementRedLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    // endregion

    public void setOnAction(final Runnable action) {
        // The runnable must be non-null, and it is invoked on every click.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        };

        View view = findViewById(R.id.btnSupplementDownload);
        if (view != null) {
            view.setOnClickListener(onClick);
        } else {
            // Without a download button, the whole card becomes clickable.
            setOnClickListener(onClick);
        }
    }

    public void setHidden() {
        RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.supplementLayout);
        // Hides the inner supplementLayout rather than the card itself.
        mainLayout.setVisibility(GONE);
    }
}
