/*
 * An activity that shows one HtmlFragment reader for the newest live-news content package,
 * optionally opened on a category given in the "category" intent extra. onCreate reads the extra
 * and then builds and installs the fragment. onResume and onPause stop and start a transition
 * timer owned by the application, which the home activity uses the same way. Of the reader
 * callbacks, only goBack and shareArticle do anything: goBack closes the activity, and
 * shareArticle opens a share chooser.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.ui.to.TWShareObject;

import java.util.ArrayList;

public class FTLiveNewsReaderActivity extends FragmentActivity implements HtmlFragment.onHtmlFragmentListener {

    private static final String TAG = "FTLiveNewsReaderActivity";

    /**
     * Holds the "category" extra. It stays null when the intent carries no extras, and then the
     * fragment gets no category argument.
     */
    private String mCategoryToOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // getExtras() returns null when the activity is started without extras, so the lookup is
        // guarded.
        if (getIntent().getExtras() != null) {
            mCategoryToOpen = getIntent().getExtras().getString("category");
        }

        // The container is replaced on every onCreate, including when the activity is recreated.
        setupReaderFragment();
    }

    @Override
    public void onResume() {
        // Paired with startActivityTransitionTimer in onPause, so the application's timer runs
        // only while no activity of this app is in the foreground.
        super.onResume();
        ((TWApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    public void setupReaderFragment() {

        // The reader always shows the newest live-news package. Its long id is narrowed to int and
        // used to look up the tablet-optimized publication for it.
        ContentPackage latestCP = ContentPackageHelper.latestLiveNewsContentPackage(this);
        int cpId = (int) latestCP.getContentPackageID();
        int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(this, cpId);
        Bundle bundle = new Bundle();
        // HtmlFragment reads these keys. The cover and the download button are both turned off,
        // and the optional category picks the starting section.
        bundle.putBoolean("showCover", false);
        bundle.putInt("contentPackageId", cpId);
        bundle.putInt("publicationId", publicationId);
        bundle.putBoolean("showDownloadButton", false);
        if (mCategoryToOpen != null) {
            bundle.putString("category", mCategoryToOpen);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        HtmlFragment readerFragment = new HtmlFragment();
        readerFragment.setArguments(bundle);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replace removes any fragment already in the container before adding the reader.
        ft.replace(R.id.fragment_container, readerFragment, "test");
        ft.commit();
    }

    @Override
    public void openArchive(int archiveIdToOpen) {

    }

    @Override
    public void openSettings() {

    }

    @Override
    public void startDownload() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onCoverReady() {

    }

    @Override
    public void openUrl(String url) {

    }

    @Override
    public void openImageViewer(ArrayList<TWContentItem> items, int index) {

    }

    @Override
    public void openNextGenReader() {

    }

    @Override
    public void openReplicaReader() {

    }

    @Override
    public void goBack() {
        // Closing the activity returns the user to whichever screen started it.
        finish();
    }

    @Override
    public void categoryChanged(String categoryIdentifier) {

    }

    @Override
    public void shareArticle(TWShareObject object) {
        Intent shareIntent;

            // The shared text is the title and the URL joined by ", ". For example, title A and
            // URL B give "A, B".
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, object.getTitle() + ", " + object.getUrl());
            shareIntent.setType("text/plain");

            // Wrapping the intent in a chooser titled "Share" makes the user pick a target app
            // each time.
            startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    @Override
    public void sendLinksToClient(HtmlLinks htmlLinks) {

    }

    @Override
    public void showSupplementWithPrefix(String prefix) {

    }

    @Override
    public void getSupplementsNotOpenedValue() {

    }
}
