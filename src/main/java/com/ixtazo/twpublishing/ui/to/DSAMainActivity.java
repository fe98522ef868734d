/*
 * Runs a one-screen reader for content packages. On create it archives old packages, then either
 * refreshes the package list over the network or shows the newest stored package, and falls back
 * to a no-internet image when neither is possible. A cover HtmlFragment and a reader HtmlFragment
 * share the screen, and their callbacks (onCoverReady, onReady, startDownload) move the flow from
 * cover to download to reader. mCurrentContentPackageId names the package on screen, while
 * mOpenReaderAfterCover and mDownloadAfterCoverOpen record what to do once the cover has loaded. A
 * refresh after returning from the background goes through the same list and thumbnail steps but
 * ends in verifyCP, which may offer a newer edition.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.TWImageDownloadHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.ui.TWHomeBaseActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements HtmlFragment's listener, so both the cover and the reader fragment report back
 * through the callbacks in the lower half of this class.
 */
public class DSAMainActivity extends TWHomeBaseActivity implements
        HtmlFragment.onHtmlFragmentListener {

    private final static String TAG = "DSAMainActivity";

    /**
     * Fragment tags used to find the cover and reader again, both after recreation and in
     * getCoverFragment and getReaderFragment.
     */
    private final static String COVER_FRAGMENT = "COVER_FRAGMENT";
    private final static String READER_FRAGMENT = "READER_FRAGMENT";

    /**
     * Request code for the phone archive activity; the result codes 11 and 12 are read in
     * onActivityResult as open and delete of the package id in the "cp" extra.
     */
    private static int ARCHIVE_REQUEST_CODE = 10;
    private static int ARCHIVE_CP_OPEN = 11;
    private static int ARCHIVE_CP_DELETE = 12;

    private BroadcastReceiver mReceiver;
    /**
     * Download token in use when the package list was last requested; onResume compares it with
     * the stored preference to detect a change made while the activity was away.
     */
    private String currentDownloadToken;
    /**
     * Id of the package on screen, 0 when only the placeholder cover is shown; showLatest and
     * openOrDownloadContentPackage compare against it so an already shown package is not opened
     * again.
     */
    private int mCurrentContentPackageId;
    /**
     * Container of the reader that is currently visible; it is set only in onReady, when the
     * container that just finished loading is promoted.
     */
    private FrameLayout mReaderBehindLayout;
    /**
     * Container created by openReader for a reader that is still loading; it stays invisible until
     * onReady swaps it in.
     */
    private FrameLayout mReaderTempLayout;
    /**
     * True during a refresh after the app returns from the background; it makes the thumbnail step
     * end in verifyCP instead of showLatest, and is cleared on failure or at the end of verifyCP.
     */
    private boolean mReturnFromBackground;
    /**
     * Shared by the region change, the thumbnail download and the reader loading indicator, so
     * whichever path ran last owns the reference.
     */
    private ProgressDialog mProgressDialog;
    private HtmlFragment mReaderFragment;
    /**
     * Both flags are set before showCover and consumed once in onCoverReady, because the cover
     * fragment loads asynchronously.
     */
    private boolean mOpenReaderAfterCover;
    private boolean mDownloadAfterCoverOpen;
    /**
     * Static container id of the most recent temporary reader layout, chosen at random in
     * openReader.
     */
    private static int READER_BEHIND_ID;
    /**
     * True while the shown package belongs to the secondary download token; onBackPressed then
     * returns to the latest package instead of leaving.
     */
    private boolean mSecondDownloadTokenActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ON CREATE MAIN " + savedInstanceState);

        // Hardware acceleration is requested only on API 19 and newer.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(R.layout.to_dsa_reader_layout);
        // Captured before any refresh so that checkIfNeedToDownloadContentPackages can later tell
        // whether the stored token has changed.
        currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);

        // Archiving runs on every create, before the latest package is looked up below.
        ArchiveHelper archiveHelper = new ArchiveHelper(this);
        archiveHelper.archiveContentPackages();

        // Each restored fragment gets its own transaction, and a transaction is committed only
        // when its fragment was found.
        if (savedInstanceState != null) {
            Log.e(TAG, "ACTIVITY HTML ALREADY CREATED!!");

            // remove restored fragments, they are created again when needed
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            HtmlFragment readerFragment = (HtmlFragment) fragmentManager.findFragmentByTag(READER_FRAGMENT);
            Log.e(TAG, "readerFragment " + readerFragment);
            if (readerFragment != null) {
                fragmentTransaction.remove(readerFragment).commitAllowingStateLoss();
            }

            FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
            HtmlFragment coverFragment = (HtmlFragment) fragmentManager.findFragmentByTag(COVER_FRAGMENT);
            Log.e(TAG, "coverFragment " + coverFragment);
            if (coverFragment != null) {
                fragmentTransaction2.remove(coverFragment).commitAllowingStateLoss();
            }
        }

        // Online, the list refresh ends in downloadLatestThumb and then showLatest; offline, only
        // what is already stored can be shown.
        if (TWUtils.haveNetworkConnection(getApplicationContext())) {
            updateCPList();
            // only download the splash advertisement if the network is available
            downloadSplashAdvertise();
        } else {
            Log.d(TAG, "no internet");
            // no internet
            // check if we have a contentPackage locally stored
            ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
            Log.d(TAG, "contentPackage " + contentPackage);
            // A stored package is shown without any network call; otherwise a full-screen
            // no-internet image is added to the root layout.
            if (contentPackage != null) {
                // we have a contentPackage stored
                // -- > show latest cp
                showLatest();
            } else {
                // no internet & no cp
                // -- > show please connect your device
                ImageView imageView = new ImageView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.dsa_nointernet));
                RelativeLayout dsaMainRootLayout = (RelativeLayout) findViewById(R.id.dsaMainRootLayout);
                dsaMainRootLayout.addView(imageView);
            }
        }

        // The receiver is registered here and unregistered in onDestroy, so deletion broadcasts
        // are handled for the activity's whole lifetime.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("contentpackage_deleted");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(TAG, "onReceive --> " + intent.getAction());
                if (intent.getAction().equalsIgnoreCase("contentpackage_deleted")) {
                    // Bundle.getInt yields 0 when "cpId" is absent, and refreshAfterDeletion then
                    // only reacts if the placeholder (id 0) is current.
                    int cpId = intent.getExtras().getInt("cpId");
                    refreshAfterDeletion(cpId);
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "DESTOY DSA MAIN!!");
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        String facebookAppId = TWAppManager.getFacebookId(this);
        if (facebookAppId != null) {
            AppEventsLogger.activateApp(this, facebookAppId);
        }
        // Runs on every resume, including the first; right after onCreate the two tokens match, so
        // no region change starts.
        checkAppUpdate();
        checkIfNeedToDownloadContentPackages();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void checkIfNeedToDownloadContentPackages() {
        if (TWUtils.haveNetworkConnection(this)) {
            Log.e(TAG, "currentDownloadToken " + currentDownloadToken);
            // The comparison is case-insensitive, so a token that differs only in letter case does
            // not count as a change.
            boolean downloadTokenChanged = !currentDownloadToken.equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this));

            if (TWUtils.haveNetworkConnection(this) && downloadTokenChanged && downloadTokenChanged) {
                // Shows a progress dialog and refreshes the list; the dialog is dismissed by
                // downloadContentPackageList's callbacks.
                updateWithNewDownloadToken();
            }
        }
    }

    private void updateWithNewDownloadToken() {
        mProgressDialog = ProgressDialog.show(this, "",
                getString(R.string.changing_region));
        // The token is updated before the request, so the next resume does not start the same
        // change again.
        currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);
        updateCPList();
    }

    private void updateCPList() {
        // With a secondary token the secondary list is fetched first, and its success handler
        // chains the main list.
        if (TWAppManager.hasSecondaryDownloadToken(this)) {
            downloadContentPackageList(true);
        } else {
            downloadContentPackageList(false);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "MAIN ON NEW INTENT " + intent);
    }

    /**
     * a) new session b) new cp list c) new cp open
     */
    @Override
    public void refreshFromBackground() {
        Log.i(TAG, "activities REFRESH BACKGROUND!!");
        // Offline nothing happens, and mReturnFromBackground keeps its previous value.
        if (TWUtils.haveNetworkConnection(getApplicationContext())) {
            // Set before the session is opened so that the list and thumbnail steps that follow
            // end in verifyCP.
            mReturnFromBackground = true;
            openNewSession();
        } else {
            // no internet
            Log.d(TAG, "no internet");
        }
    }

    /**
     * Opens a new session and, only after it succeeds, refreshes the list; on an API failure it
     * clears the background flag so a later normal refresh is not treated as a background one.
     */
    private void openNewSession() {
        TWSessionHelper sessionHelper = new TWSessionHelper(this);
        sessionHelper
                .setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {

                    @Override
                    public void onOpenNewSessionFinished() {
                        Log.d(TAG, "open new session finished");
                        updateCPList();
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        mReturnFromBackground = false;
                    }
                });
        sessionHelper.openNewSession();
    }


    /**
     * Fetches the list for one token. Example with a secondary token: updateCPList calls this with
     * true; on success it calls itself with false and starts the secondary thumbnails; when the
     * main list finishes, the dialog is dismissed and downloadLatestThumb runs, without its own
     * dialog if this is a background refresh.
     */
    private void downloadContentPackageList(final boolean secondaryDownloadToken) {
        Log.d(TAG, "downloadContentPackageList!");

        // Offline no callback will fire, so the background flag is cleared here.
        if (!TWUtils.haveNetworkConnection(this)) {
            mReturnFromBackground = false;
        } else {
            TWContentPackageDownloaderHelper contentPackageHelper =
                    new TWContentPackageDownloaderHelper(
                            this);
            contentPackageHelper
                    .setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {

                        @Override
                        public void onContentPackageListFinished() {

                            if (secondaryDownloadToken) {
                                // continue with the main download token list
                                downloadContentPackageList(false);
                                // Secondary thumbnails start at once, alongside the main list
                                // request rather than after it.
                                downloadCoverThumbsForAllContentPackages(true);
                            } else {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }

                                // A background refresh passes false, so no progress dialog covers
                                // the reader already on screen.
                                if (mReturnFromBackground) {
                                    downloadLatestThumb(false);
                                } else {
                                    downloadLatestThumb();
                                }
                            }
                        }

                        @Override
                        public void onApiException(TWApiException exception) {
                            // On failure the dialog from a region change is dismissed.
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
            contentPackageHelper.downloadContentPackageList(secondaryDownloadToken);
        }
    }

    /**
     * Offers the newest stored package only when a package is shown (id not 0), it is older, the
     * user was not yet told about this id, and it is not downloaded. Example: showing 40, latest
     * 42, informed 41 → 42 is saved and the dialog appears if 42 is not downloaded; on the next
     * refresh informed is 42, so no dialog.
     */
    private void verifyCP() {
        ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
        int latestClientContentPackageID = (int) contentPackage.getContentPackageID();
        if (mCurrentContentPackageId != 0 && mCurrentContentPackageId < latestClientContentPackageID) {
            Log.d(TAG, "inform user");

            /*
             * Inform user about new CP only when he is NOT on the latest CP
             * and was not informed about this CP already.
             */
            int latestInformedCpId = TWPreferencesHelper.getIntvalue(this, "InformedUserAboutNewCP");
            Log.d(TAG, "latestInformedCpId " + latestInformedCpId);
            if (latestInformedCpId < latestClientContentPackageID) {
                // User was not informed about the NEW CP

                // remember that the user was informed about this CP
                TWPreferencesHelper.saveIntValue(this, latestClientContentPackageID, "InformedUserAboutNewCP");

                // only show the dialog if we have NOT yet downloaded the latest contentPackage
                if (!contentPackage.getContentPackageDownloaded()) {
                    Log.d(TAG, "show dialog - not yed downloaded");
                    showDialogNewCP();
                } else {
                    Log.d(TAG, "already downloaded");
                }
            } else {
                Log.d(TAG, "already informed about newer CP");
            }
        } else {
            // we have the latest CP
            Log.d(TAG, "we have the latest CP");
        }
        // Cleared on every path, which ends the background refresh.
        mReturnFromBackground = false;
    }

    /**
     * The positive button switches to the latest package, shows its cover without a download
     * button and starts the download at once; the negative button only closes the dialog.
     */
    private void showDialogNewCP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.new_edition_available_message)
                .setTitle(R.string.new_edition_available_title)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(DSAMainActivity.this);
                        int latestClientContentPackageID = (int) contentPackage.getContentPackageID();

                        // Set before showCover and download, because both read
                        // mCurrentContentPackageId.
                        mCurrentContentPackageId = latestClientContentPackageID;

                        showCover(false);
                        download();
                    }
                })
                .setNegativeButton(R.string.switch_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.show();
    }

    /**
     * The default variant shows a progress dialog while the thumbnail loads.
     */
    private void downloadLatestThumb() {
        downloadLatestThumb(true);
    }

    /**
     * Downloads the newest package's cover thumbnail if the file is missing and its thumbnail page
     * id is not 0, then continues like the no-download path: verifyCP in a background refresh,
     * otherwise showLatest followed by all main-token thumbnails. With no stored package,
     * showLatest shows the placeholder.
     */
    private void downloadLatestThumb(boolean progressIndicator) {
        Log.d(TAG, "downloadLatestThumb");
        ContentPackage latestContentPackage = ContentPackageHelper.latestContentPackage(this);

        if (latestContentPackage != null) {
            int cpId = (int) latestContentPackage.getContentPackageID();
            int coverPubId = latestContentPackage.getThumbnailPublicationPageID();
            File thumbFile = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(cpId, this);

            if (!thumbFile.exists() && coverPubId != 0) {
                // thumb needs to be downloaded
                if (progressIndicator) {
                    mProgressDialog = ProgressDialog.show(this, "",
                            getString(R.string.downloading_image));
                }

                TWImageDownloadHelper downloadHelper = new TWImageDownloadHelper(
                        this);
                downloadHelper.setOnDownloadHelperParserListener(

                        new TWImageDownloadHelper.onImageDownloadHelperListener() {

                            @Override
                            public void onImageDownloaded() {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }

                                if (mReturnFromBackground) {
                                    verifyCP();
                                } else {
                                    showLatest();
                                    downloadCoverThumbsForAllContentPackages(false);
                                }
                            }

                            @Override
                            public void onImageDownloadFailed(
                                    TWApiException exception) {
                                Log.e(TAG, "image download failed");
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                // On failure neither showLatest nor verifyCP runs, so the screen
                                // stays as it was.
                                mReturnFromBackground = false;
                            }
                        });
                downloadHelper.downloadCoverThumbnail(coverPubId, cpId);
            } else {
                if (mReturnFromBackground) {
                    Log.d(TAG, "we have the latest cover >- verifyCP");
                    verifyCP();
                } else {
                    showLatest();
                    downloadCoverThumbsForAllContentPackages(false);
                }
            }
        } else {
            Log.e(TAG, "no latest CP available!");
            showLatest();
        }
    }

    /**
     * Picks the token, looks up all its packages and starts one cover thumbnail download per
     * package; no listener is attached, so their completion is not observed here.
     */
    private void downloadCoverThumbsForAllContentPackages(boolean isSecondaryDownloadToken) {
        String downloadToken;
        if (isSecondaryDownloadToken) {
            downloadToken = TWPreferencesHelper.getSecondaryDownloadToken(this);
        } else {
            downloadToken = TWPreferencesHelper.getDownloadToken(this);
        }

        List<ContentPackage> listContentPackages = ContentPackageHelper.getAllContentPackagesForDownloadToken(this, downloadToken);
        for (ContentPackage contentPackage : listContentPackages) {
            int cpId = (int) contentPackage.getContentPackageID();
            int coverPubId = contentPackage.getThumbnailPublicationPageID();

            TWImageDownloadHelper downloadHelper = new TWImageDownloadHelper(
                    this);
            downloadHelper.downloadCoverThumbnail(coverPubId, cpId);

        }
    }


    /**
     * load the latest contentPackage
     */
    private void showLatest() {
        Log.e(TAG, "showLatest!!");
        // Re-reads the newest stored package each time instead of caching it.
        ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
        if (contentPackage != null) {

            // Reset before the equality check, so even when the latest package is already open,
            // the next back press leaves the activity.
            mSecondDownloadTokenActive = false;

            int latestClientContentPackageID = (int) contentPackage.getContentPackageID();
            // Does nothing if the latest package is already current. A downloaded package gets a
            // cover without a button and then opens the reader; an undownloaded one gets a cover
            // with a download button.
            if (mCurrentContentPackageId != latestClientContentPackageID) {
                mCurrentContentPackageId = latestClientContentPackageID;
                Log.e(TAG, "SHOW LATEST " + latestClientContentPackageID);
                boolean isDownloaded = contentPackage.getContentPackageDownloaded();
                if (isDownloaded) {
                    // open the reader once the cover is ready
                    mOpenReaderAfterCover = true;
                    showCover(false);
                } else {
                    // show the cover with a download button
                    showCover();
                }
            } else {
                Log.e(TAG, "LATEST ALREADY OPEN!!");
            }
        } else {
            Log.e(TAG, "NO CP --> SHOW PLACEHOLDER COVER");
            // The cover bundle then carries contentPackageId 0.
            mCurrentContentPackageId = 0;
            // no CP CURRENTLY available
            showCover();
        }
    }

    private void showCover() {
        showCover(true);
    }

    /**
     * Builds the cover arguments, reuses an existing cover through updateWithArguments or creates
     * one, and, if a reader is visible, removes its container and fragment in the same transaction
     * so the cover becomes visible.
     */
    private void showCover(boolean showDownloadButton) {
        Log.d(TAG, "SHOW COVER " + showDownloadButton);

        // Runs before the transaction; for a cover not yet created, getCoverFragment returns null
        // and this does nothing.
        showCoverProgress();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        Bundle bundle = new Bundle();
        bundle.putBoolean("showCover", true);
        bundle.putInt("contentPackageId", mCurrentContentPackageId);
        // The cover always gets publication id 0; only the reader gets a real publication.
        bundle.putInt("publicationId", 0);
        bundle.putBoolean("showNumberFreeDownloads", TWAppManager.tabletOptimizedCoverShowNumberOfFreeDownloads(this));
        bundle.putBoolean("showDownloadButton", showDownloadButton);

        HtmlFragment coverFragment = (HtmlFragment) fragmentManager.findFragmentByTag(COVER_FRAGMENT);
        Log.e(TAG, "coverFragment " + coverFragment);

        boolean coverWasCreated = false;
        if (coverFragment == null) {
            Log.e(TAG, "create new cover");
            coverWasCreated = true;
            coverFragment = HtmlFragment.newInstance();
            coverFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.cover_html_layout, coverFragment, COVER_FRAGMENT);
        } else {
            Log.e(TAG, "update cover");
            coverFragment.updateWithArguments(bundle);
        }

        // A non-null mReaderBehindLayout means a reader was promoted in onReady and is still on
        // screen.
        if (mReaderBehindLayout != null) {
            mReaderBehindLayout.setVisibility(View.GONE);
            RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootReaderLayout);
            rootLayout.removeView(mReaderBehindLayout);
            mReaderBehindLayout = null;

            HtmlFragment readerFragment = (HtmlFragment) fragmentManager.findFragmentByTag(READER_FRAGMENT);
            fragmentTransaction.remove(readerFragment);
        }
        // commitAllowingStateLoss does not throw when the commit happens after the state has been
        // saved.
        fragmentTransaction.commitAllowingStateLoss();
        if (coverWasCreated) {
            // A new cover stays invisible until onCoverReady, and onReady later hides it with
            // GONE.
            findViewById(R.id.cover_html_layout).setVisibility(View.INVISIBLE);
        }
    }


    /**
     * open replica Reader
     */
    private void openReader(boolean showLoadingIndicator) {
        Log.e(TAG, "OPEN READER");

        // A result of 0 means the package has no tablet-optimized publication; then no reader
        // opens and no loading indicator appears.
        int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(this, mCurrentContentPackageId);

        if (publicationId != 0) {

            if (showLoadingIndicator) {
                showLoadingReader(true);
            }

            TWGuaranteedHttpRequest request = new TWGuaranteedHttpRequest(this);
            // The open is reported before the fragment is built.
            request.reportOpenNewspaper(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mCurrentContentPackageId);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showCover", false);
            bundle.putInt("contentPackageId", mCurrentContentPackageId);
            bundle.putInt("publicationId", publicationId);
            HtmlFragment readerFragment = HtmlFragment.newInstance();
            readerFragment.setArguments(bundle);

            // The new reader loads in its own invisible container while any previous reader stays
            // visible; onReady swaps the two.
            mReaderTempLayout = new FrameLayout(this);
            mReaderTempLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The random id in 1..1000 is the container id for the reader fragment (never 0, which
            // replace() refuses). The temporary layout gets this id and is added to the root
            // layout before the transaction commits, so the fragment manager can find the container.
            READER_BEHIND_ID = new Random().nextInt(1000) + 1;
            mReaderTempLayout.setId(READER_BEHIND_ID);
            mReaderTempLayout.setVisibility(View.INVISIBLE);

            RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootReaderLayout);
            // Index 0 makes it the first child of the root layout, so it is drawn below the
            // children added later.
            rootLayout.addView(mReaderTempLayout, 0);
            fragmentTransaction.replace(READER_BEHIND_ID, readerFragment, READER_FRAGMENT);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            Log.e(TAG, "publicationId IS ZEROOOOO!!");
        }
    }

    /**
     * Shared entry for archive selections and openReplicaReader. Example: reader showing 42,
     * select 42, downloaded → nothing happens; select 40, not downloaded → id becomes 40, the
     * cover shows without a button, and the download starts when onCoverReady fires.
     */
    public void openOrDownloadContentPackage(int contentPackageId, boolean showLoadingIndicator) {
        boolean newContentPackage = false;
        if (mCurrentContentPackageId != contentPackageId) {
            mCurrentContentPackageId = contentPackageId;
            newContentPackage = true;
        }

        // check if package is downloaded
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, this);

        // check the downlodToken of the inspected CP
        String downloadToken = contentPackage.getDownloadToken();

        // and set a flag if the second DL token is active
        mSecondDownloadTokenActive = downloadToken.equalsIgnoreCase(TWPreferencesHelper.getSecondaryDownloadToken(getApplicationContext()));

        boolean isDownloaded = contentPackage.getContentPackageDownloaded();
        if (isDownloaded) {
            if (newContentPackage) {
                // new package open
                openReader(showLoadingIndicator);
            } else {
                Log.e(TAG, "ready already open");
            }
        } else {
            // not donwloaded - download
            // but first we must show the cover with a download button

            Log.e(TAG, "download");
            // Set before showCover, because onCoverReady fires only after the cover fragment has
            // loaded.
            mDownloadAfterCoverOpen = true;
            showCover(false);
        }
    }

    /**
     * Reacts only when the deleted package is the one on screen; the cover then returns with a
     * download button and mCurrentContentPackageId is kept.
     */
    private void refreshAfterDeletion(int cpId) {
        Log.e(TAG, "refreshAfterDeletion " + cpId);
        if (mCurrentContentPackageId == cpId) {
            // show the cover again
            showCover();
        }
    }

    /**
     * Start the download with the download button
     */
    private void download() {

        // Progress is shown before the package lookup; the download always targets
        // mCurrentContentPackageId.
        showCoverProgress();

        // get contentPackage
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);

        downloadCP(cp);
    }

    /**
     * Does nothing when no cover fragment is attached.
     */
    private void showCoverProgress() {

        HtmlFragment coverFragment = getCoverFragment();
        if (coverFragment != null) {
            coverFragment.showDownloadProgress(true);
        }
    }

    @Override
    public void resetDownloadProgressStatus() {
        // Hides the cover progress before the inherited reset runs.
        downloadFailed();
        super.resetDownloadProgressStatus();
    }

    @Override
    protected void startDownloadForContentPackage(ContentPackage contentPackage) {
        // The helper comes from getInstance with the application context; the listener is set
        // before startDownload so progress reaches downloadListener.
        TWDownloadHelper downloadHelper = TWDownloadHelper
                .getInstance(getApplicationContext());
        downloadHelper.setOnDownloadHelperListener(downloadListener);
        downloadHelper.setDownloadNightEdition(true);
        downloadHelper.startDownload(contentPackage);
    }

    @Override
    protected void payWallClosed() {
        // Closing the paywall counts as a failed download, so the cover progress is hidden.
        downloadFailed();
    }

    @Override
    protected void downloadFailed() {
        HtmlFragment coverFragment = getCoverFragment();
        if (coverFragment != null) {
            coverFragment.showDownloadProgress(false);
        }
    }

    @Override
    protected void payWallOpened() {
        Log.d(TAG, "paywall open");
        // Opening the paywall shows the cover progress.
        showCoverProgress();
    }

    @Override
    public void openArchive(int archiveId) {
        Log.e(TAG, "openArchive " + archiveId);
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Archive", "Click", "", 0);

        // Id 0 opens the archive for the main token, any other value the archive for the secondary
        // token.
        if (archiveId == 0) {
            openArchiveForDownloadToken(TWPreferencesHelper.getDownloadToken(this), getResources().getString(R.string.archive));
        } else {
            openArchiveForDownloadToken(TWPreferencesHelper.getSecondaryDownloadToken(this), getResources().getString(R.string.secondary_archive));
        }
    }

    private void openArchiveForDownloadToken(final String downloadToken, String title) {
        // Nothing opens while the application reports a running download. Tablets get a dialog
        // fragment with a listener; phones get an activity whose result arrives in
        // onActivityResult.
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        if (!isDownloading) {

            if (TWUtils.isHoneycombTablet(this)) {
                FragmentManager fm = getSupportFragmentManager();
                final DSAArchiveDialogFragment archiveDialog = new DSAArchiveDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("DOWNLOAD_TOKEN", downloadToken);
                bundle.putString("archive_title", title);

                archiveDialog.setArguments(bundle);
                archiveDialog.setArchiveDialogListener(new DSAArchiveDialogFragment.onArchiveListener() {
                    @Override
                    public void onContentPackageSelected(int cpId) {
                        if (archiveDialog != null) {
                            archiveDialog.dismiss();
                        }
                        // A selection closes the dialog first and then takes the same path as a
                        // phone archive result.
                        DSAMainActivity.this.onCPSelected(cpId);
                    }

                    @Override
                    public void onContentPackageDeleted(int cpId) {
                        DSAMainActivity.this.refreshAfterDeletion(cpId);
                    }
                });

                archiveDialog.show(fm, "fragment_archive_dialog");
            } else {
                Log.e(TAG, "open archive smartphone");
                Intent intent = new Intent(this, TWPhoneArchiveGridActivity.class);
                intent.putExtra("archive_title", title);
                intent.putExtra("DOWNLOAD_TOKEN", downloadToken);
                startActivityForResult(intent, ARCHIVE_REQUEST_CODE);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
        // Archive results are handled by result code and ignored without data; every other request
        // code is forwarded to the "login" fragment if it is attached.
        if (requestCode == ARCHIVE_REQUEST_CODE) {
            if (resultCode == ARCHIVE_CP_OPEN) {
                if (data != null) {
                    int cpId = data.getExtras().getInt("cp");
                    onCPSelected(cpId);
                }
            } else if (resultCode == ARCHIVE_CP_DELETE) {
                if (data != null) {
                    int cpId = data.getExtras().getInt("cp");
                    refreshAfterDeletion(cpId);
                }
            }
        } else {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("login");
            Log.e(TAG, "fragment " + fragment);
            if (fragment != null) {
                TWLoginDialogFragment loginDialogFragment = (TWLoginDialogFragment) fragment;
                loginDialogFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Archive selections always show the loading indicator.
     */
    private void onCPSelected(int cpId) {
        // open the cp

        openOrDownloadContentPackage(cpId, true);
    }

    @Override
    public void openSettings() {
        // Settings stay closed while a download runs.
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        Log.d(TAG, "openSettings " + isDownloading);
        if (!isDownloading) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Settings", "Click", "", 0);
            startActivity(new Intent(this, TWPreferencesActivity.class));
        }
    }

    @Override
    public void startDownload() {
        // Called by the cover's download button through the fragment listener.
        download();
    }


    /**
     * Both lookups return null when no fragment with that tag is attached.
     */
    public HtmlFragment getReaderFragment() {
        HtmlFragment readerFragment = (HtmlFragment) getSupportFragmentManager().findFragmentByTag(READER_FRAGMENT);
        return readerFragment;
    }

    public HtmlFragment getCoverFragment() {
        HtmlFragment coverFragment = (HtmlFragment) getSupportFragmentManager().findFragmentByTag(COVER_FRAGMENT);
        return coverFragment;
    }

    @Override
    public void onReady() {
        Log.e(TAG, "onready!!");
        // The reader has loaded: the cover is hidden, and a newly loaded container replaces the
        // old one.
        findViewById(R.id.cover_html_layout).setVisibility(View.GONE);

        if (mReaderTempLayout != null) {
            if (mReaderBehindLayout != null) {
                // mReaderFragment still refers to the previous reader here, because it is
                // reassigned only below.
                getSupportFragmentManager().beginTransaction().remove(mReaderFragment).commitAllowingStateLoss();
                RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootReaderLayout);
                rootLayout.removeView(mReaderBehindLayout);
            }

            // The new reader is recorded after the old one is removed, so the next swap removes
            // this one.
            mReaderFragment = getReaderFragment();
            mReaderBehindLayout = mReaderTempLayout;
        }

        if (mReaderBehindLayout != null) {
            mReaderBehindLayout.setVisibility(View.VISIBLE);
        }
        // Closes the indicator opened in openReader.
        showLoadingReader(false);
    }

    /**
     * Showing creates a new dialog and replaces mProgressDialog; hiding dismisses whatever the
     * field holds.
     */
    private void showLoadingReader(boolean show) {
        if (show) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void openUrl(String urlString) {
        // Links open in the app's own web view activity.
        Intent webIntent = new Intent(this, TWWebviewActivity.class);
        webIntent.putExtra(TWWebviewActivity.WEB_URL, urlString);
        startActivity(webIntent);
    }

    /**
     * Required by the listener interface; this activity takes no action.
     */
    @Override
    public void getSupplementsNotOpenedValue() {

    }

    @Override
    public void openImageViewer(ArrayList<TWContentItem> images, int position) {
        Log.d(TAG, "openImageViewer " + images.size());
        // Only a non-empty list starts the viewer, which receives the images, the start position
        // and a night-edition flag.
        if (images != null && images.size() > 0) {
            Intent intent = new Intent(this, TWImageViewerActivity.class);
            intent.putExtra("images", images);
            intent.putExtra("from_nightedition", true);
            intent.putExtra("open_index", position);
            startActivity(intent);
        }
    }

    @Override
    public void categoryChanged(String category) {

    }

    @Override
    public void shareArticle(TWShareObject obj) {

    }

    @Override
    public void goBack() {

    }

    @Override
    public void onCoverReady() {
        Log.e(TAG, "onCoverReady!");

        View frontView = findViewById(R.id.cover_html_layout);
        // The cover was kept invisible since showCover created it.
        frontView.setVisibility(View.VISIBLE);


        // A pending download takes priority over opening the reader; each flag is cleared before
        // it is acted on, so it runs once.
        if (mDownloadAfterCoverOpen) {
            mDownloadAfterCoverOpen = false;

            download();
        } else if (mOpenReaderAfterCover) {
            mOpenReaderAfterCover = false;
            // open the replica reader if one contentPackage is downloaded already
            openReader(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fixed entry is added before the superclass call, so the saved bundle always holds at
        // least one key.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Routes download events to the cover. Progress is cast to int, which truncates (57.9 → 57),
     * and maxProgress is not used.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity>(this) {
        @Override
        public void onDownloadProgress(float progress, int maxProgress) {
            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.updateDownloadProgress((int) progress);
            }
        }

        @Override
        public void onDownloadFailed(TWApiException exception) {
            Log.e(TAG, "MAIN download failed");

            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.showDownloadProgress(false);
            }

            // Shows the exception's message when one is given, otherwise a generic download-failed
            // text.
            if (exception != null) {
                new TWToast(getApplicationContext(), exception.getMessage()).show();
            } else {
                new TWToast(DSAMainActivity.this, R.string.download_failed).show();
            }
        }

        @Override
        public void onDownloadCompleted() {
            // Only logged; the reader opens from onToDownloadComplete.
            Log.i(TAG, "download complete");
        }

        @Override
        public void onToDownloadComplete() {
            Log.i(TAG, "TO download complete");

            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.showDownloadProgress(false);
            }

            // Once the tablet-optimized content is stored, the reader opens with a loading
            // indicator.
            openReader(true);
        }

        @Override
        public void onPdfDownloadComplete() {

        }
    };

    @Override
    public void openNextGenReader() {
    }

    @Override
    public void openReplicaReader() {
        // Uses the current id without a loading indicator: a downloaded package that is already
        // current leaves the screen unchanged, while an undownloaded one goes back to the cover
        // and downloads.
        this.openOrDownloadContentPackage(mCurrentContentPackageId, false);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "back! " + TWPreferencesHelper.getSecondaryDownloadToken(this) + " mSecondDownloadTokenActive " + mSecondDownloadTokenActive);

        // When a secondary token exists and one of its packages is shown, back returns to the
        // latest package; showLatest clears the flag, so the next back press leaves.
        if (TWPreferencesHelper.getSecondaryDownloadToken(this) != null && mSecondDownloadTokenActive) {
            Log.e(TAG, "go back to main!!");
            showLatest();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void sendLinksToClient(HtmlLinks htmlLinks) {

    }

    @Override
    public void showSupplementWithPrefix(String prefixPath) {


    }
}
