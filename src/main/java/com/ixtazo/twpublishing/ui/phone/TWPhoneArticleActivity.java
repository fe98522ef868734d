/*
 * Shows one article on a phone. On first creation it puts a TWPhoneArticleFragment in the
 * container, hands it the launch intent's extras as arguments, and turns on the action bar's up
 * button. It also serves as that fragment's ArticleDialogListener. An enrichment request (content
 * ID plus type string) opens either a web view on the first matching extra item's URL or an image
 * viewer over all matching images. Lifecycle hooks report start and stop to analytics, and they
 * stop or start the TWApplication transition timer. A resume while the app is flagged as having
 * been in the background sends a refresh broadcast.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWArticleOverlayFragment;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;
import java.util.List;

public class TWPhoneArticleActivity extends SherlockFragmentActivity implements TWArticleOverlayFragment.ArticleDialogListener {
    private static final String TAG = "TWPhoneArticleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // Runs only on first creation. After recreation the fragment manager restores the
        // "article" fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            TWPhoneArticleFragment ofFragment = new TWPhoneArticleFragment();
            ofFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_container, ofFragment, "article").commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		 boolean handled = false;
		    switch (menuItem.getItemId()) {
		    // The up button closes the screen, and overridePendingTransition(0, 0) right after
		    // finish() removes the exit animation.
		    case android.R.id.home :
		        finish();
		        overridePendingTransition(0, 0);
		        handled = true;
		        break;
		    }
		    // Any item not handled above falls through to the superclass.
		    if (!handled) {
        handled = super.onOptionsItemSelected(menuItem);
    }
		    return handled;
	}

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        TWApplication myApp = (TWApplication) this.getApplication();

        // The flag is read before the timer is stopped below. The broadcast action string comes
        // from TWUtils.actionRefreshFilter.
        if (myApp.wasInBackground) {
            Log.d(TAG, "APP WAS IN BACKGROUND!!");
            Intent in = new Intent();
            in.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
            sendBroadcast(in);
        }

        myApp.stopActivityTransitionTimer();

    }
    @Override
    public void onPause() {
        // The timer is started on every pause and stopped again in onResume, so it runs between
        // this pause and the next resume.
        super.onPause();
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    public void showEnrichmentForContentId(int contentId, String type) {
        // Types are matched as plain strings, and an unrecognised type does nothing.
        if (type.equalsIgnoreCase("video/url")) {
            showVideoForContentID(contentId);
        } else if (type.equalsIgnoreCase("ad/url")) {
            showLinkForContentID(contentId);
        } else if (type.equals("image/url")) {
            showImagesForContentID(contentId);
        }
    }

    private void showVideoForContentID(int contentId) {
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentId, "video/url", this);

        // Only the first matching item is opened. A null or empty list opens nothing.
        if (contentItems != null && contentItems.size() > 0) {
            ContentItem contentItem = contentItems.get(0);
            Intent intent = new Intent(this, TWWebviewActivity.class);
            intent.putExtra(TWWebviewActivity.WEB_URL, contentItem.getContentItemUrl());
            startActivity(intent);
        }
    }

    private void showLinkForContentID(int contentId) {
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentId, "ad/url", this);

        // Same as the video case: first "ad/url" item only, nothing on a null or empty list.
        if (contentItems != null && contentItems.size() > 0) {
            ContentItem contentItem = contentItems.get(0);
            Intent intent = new Intent(this, TWWebviewActivity.class);
            intent.putExtra(TWWebviewActivity.WEB_URL, contentItem.getContentItemUrl());
            startActivity(intent);
        }
    }


    private void showImagesForContentID(int contentId) {
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentId, "image/url", this);

        // An empty but non-null list still launches the viewer, with an empty image list.
        if (contentItems != null) {

            ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();

            for (ContentItem contentItem : contentItems) {
                // Each DAO item is copied into a TWContentItem marked as an online image carrying
                // its URL, not a local file path.
                TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
                newContentItem.setContentType("ContentItemImage");
                newContentItem.setContentItemUrl(contentItem.getContentItemUrl());
                newContentItem.setOnlineImage(true);
                newContentItem.setHtmlText(contentItem.getHtmlText());
                contentItemsArray.add(newContentItem);
            }

            Intent intent = new Intent(this, TWImageViewerActivity.class);
            intent.putExtra("images", contentItemsArray);
            intent.putExtra("from_pdf", true);
            // The viewer opens at the first image.
            intent.putExtra("open_index", 0);
            startActivity(intent);
        }
    }

}
