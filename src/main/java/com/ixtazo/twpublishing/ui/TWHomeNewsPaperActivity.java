/*
 * Runs the newspaper home screen, which keeps content-package data fresh and shows the front page
 * ("TO") of the current edition with a download-or-read button. Refreshing goes from
 * checkIfNeedToDownloadContentPackages through an optional new session, then
 * downloadContentPackageList, downloadHomeTO and showHomeTo, and ends in
 * updateWithLatestContentPackage. That last step sets currentContentPackage, fills the date
 * header, top view and thumbnail, and lets resetDownloadProgressStatus label the button.
 * mNeedToStartup is true only between onCreate and the first onResume, so the check made during
 * creation skips the session step. mDownloadingContentPackages and currentDownloadToken decide
 * whether later checks refresh again.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.TWNewspaperTopView;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TWHomeNewsPaperActivity extends TWHomeBaseActivity implements HomeInterface{

    /**
     * Log tag shared by every log call in the class, including the error logs in the network
     * callbacks.
     */
    private static final String TAG = "TWNewspaperHomeActivity";
    /**
     * True while a content-package list request is in flight; cleared in both list callbacks.
     */
    private boolean mDownloadingContentPackages;
    /**
     * Set in onCreate and cleared at the start of onResume, so only the check made from onCreate
     * takes the startup path.
     */
    private boolean mNeedToStartup;
    /**
     * Download token seen at the last refresh; a differing stored token forces a refresh.
     */
    private String currentDownloadToken;

    /**
     * Latest stored package, set only by updateWithLatestContentPackage; null until one exists,
     * and then the button offers a download.
     */
    private ContentPackage currentContentPackage;
    /**
     * Cropped thumbnail kept so onDestroy can recycle it.
     */
    private Bitmap lastContentPackageBitmap;

    @Override
    public void refreshFromBackground() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_newspaper_layout);

        // Page views go through AnalyticsUtils only when V2 analytics is unavailable; EasyTracker
        // is still started and stopped in onStart and onStop.
        if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
            AnalyticsUtils analytics = AnalyticsUtils.getInstance(getApplicationContext());
            analytics.trackPageView("Home");
        }

        // Snapshot taken before the first check, so that check sees no token change unless the
        // stored token moves later.
        currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);

        initViews();
        // Must be set before the check below so creation goes straight to the list download
        // without opening a session.
        mNeedToStartup = true;

        // check if we have to download again
        checkIfNeedToDownloadContentPackages();

        // archive content packages
        ArchiveHelper helper = new ArchiveHelper(this);
        helper.archiveContentPackages();

        if (TWUtils.haveNetworkConnection(getApplicationContext())) {
            downloadSplashAdvertise();
        }
        // restore subscriptions
        restoreSubscriptions();
    }

    /**
     * show=true shows only the loading layout and hides the footer, TO layout and top view;
     * show=false does the reverse.
     */
    private void showLoadingViews(boolean show) {
        // show/hide loading views
        findViewById(R.id.layoutFooter).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutLoadingTO).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutTO).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.newspaperTopView).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void checkIfNeedToDownloadContentPackages() {
        boolean downloadTokenChanged = false;

        // Offline, only stored data is used. With no stored package nothing is shown here and the
        // loading views from initViews stay visible.
        if (!TWUtils.haveNetworkConnection(this)) {
            // see if we have any downloaded content package and show something
            ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
            if (contentPackage != null) {
                int contentPackageId = (int) contentPackage.getContentPackageID();
                showHomeTo(contentPackageId);
            }
        }else {
            // check current time and last update time
            Date lateUpdateTime = TWPreferencesHelper.getLastContentPackageUpdate(this);
            Date dateNow = new Date();
            long timeDiff = dateNow.getTime() - lateUpdateTime.getTime();
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDiff);

            // see if download token changed
            if (!currentDownloadToken.equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this))) {
                downloadTokenChanged = true;
            }

            // time difference > 60 minutes && internet connection && no downloading content package background process
            if ((diffMinutes > 60 && TWUtils.haveNetworkConnection(this) && !mDownloadingContentPackages) || mNeedToStartup || downloadTokenChanged) {

                // The new token is stored first so the next check does not treat the same change
                // as new.
                if (downloadTokenChanged) {
                    // update current download token
                    currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);

                    // insert to home publications
                    TWSessionHelper sessionHelper = new TWSessionHelper(this);
                    sessionHelper.insertToHomePublications();

                }
                // At startup the list is fetched directly. On resume a new session is opened
                // first, and its success callback fetches the list.
                if (!mNeedToStartup) {
                    openNewSession();
                }else {
                    downloadContentPackageList();
                }
            }
        }
    }

    private void openNewSession() {
        // open new session
        showLoadingViews(true); // loading
        TWSessionHelper sessionHelper = new TWSessionHelper(this);
        sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onOpenNewSessionFinished() {
                // insert to home publications
                TWSessionHelper sessionHelper = new TWSessionHelper(TWHomeNewsPaperActivity.this);
                sessionHelper.insertToHomePublications();

                // download content packages
                downloadContentPackageList();
            }

            @Override
            public void onApiException(TWApiException apiException) {
                Log.e(TAG, "Open new session failed", apiException);
                // Id 0 leaves the fragment's current package alone and only hides the loading
                // views and refreshes the header from stored data.
                showHomeTo(0);
            }
        });
        sessionHelper.openNewSession();
    }

    private void downloadContentPackageList() {
        // download content package list
        if (TWUtils.haveNetworkConnection(this)) {
            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                @Override
                public void onContentPackageListFinished() {
                    // Cleared before the TO step so a later hourly check can start a new list
                    // download even if the TO download is still running.
                    mDownloadingContentPackages = false;
                    downloadHomeTO();
                }

                @Override
                public void onApiException(TWApiException apiException) {
                    mDownloadingContentPackages = false;
                    Log.e(TAG, "Content package list download failed", apiException);
                    showHomeTo(0);
                }
            });
            // Set before the request starts and cleared when the list finishes or fails. While it is
            // set, the hourly refresh in checkIfNeedToDownloadContentPackages does not start
            // another one.
            mDownloadingContentPackages = true;
            showLoadingViews(true);
            contentPackageHelper.downloadContentPackageList(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "HOME onResume");
        checkAppUpdate();

        // Cleared before the check so every resume takes the session path when a refresh is due.
        mNeedToStartup = false;

        checkIfNeedToDownloadContentPackages();

        // see if downloading
        if (((TWApplication) getApplicationContext()).isDownloading()) {
            TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
            downloadHelper.setOnDownloadHelperListener(downloadListener);
        }
        // Resets the button after any download state change that happened while the screen was
        // away.
        resetDownloadProgressStatus();
        // guaranteed http request
        new TWGuaranteedHttpRequest(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "HOME onRestart");
    }

    /**
     * Starts with loading views shown; they are hidden only by showHomeTo or by
     * updateWithLatestContentPackage finding a package.
     */
    private void initViews() {
        // show loading views
        showLoadingViews(true);

        // set font
        TextView txtNewspaperToday = (TextView) findViewById(R.id.txtNewspaperToday);
        Typeface tf = Typefaces.get(this, "fonts/Frutiger77BlackCondensed.ttf");
        txtNewspaperToday.setTypeface(tf);

        Button btnDownload = (Button) findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when clicked, not when the listener is created, so it acts on
                // whatever package was loaded last.
                downloadOrOpenContentPackage(currentContentPackage);
            }
        });
    }

    /**
     * Same action as the download button, for callers outside this class.
     */
    public void downloadOrOpenCurrentContentPackage() {
        downloadOrOpenContentPackage(currentContentPackage);
    }

    private void downloadHomeTO() {
        final int contentPackageId;
        final int publicationId;
        boolean downloadTO = false;

        // get front list
        String currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);
        // Example: token "abc" reads key "FrontListCPIDForDToken" + "abc"; the publication key is
        // built the same way.
        String keyContentPackage = "FrontListCPIDForDToken" + currentDownloadToken;
        contentPackageId = TWPreferencesHelper.getIntvalue(this, keyContentPackage);

        String keyPublication = "FrontListPBIDForDToken" + currentDownloadToken;
        publicationId = TWPreferencesHelper.getIntvalue(this, keyPublication);

        // Only when both ids are non-zero and the publication is not yet stored is a TO download
        // started. Otherwise showHomeTo runs at once, with id 0 if no package id was stored.
        if (contentPackageId != 0 && publicationId != 0) {
            // check if publication is downloaded
            boolean isDownloaded = PublicationHelper.toHomePublicationDownloaded(this, publicationId);
            if (!isDownloaded) {
                // download TO publication
                downloadTO = true;
            }
        }

        TWDownloadHelper downloadHelper = new TWDownloadHelper(this);
        // Only failure and TO completion act. A failed download closes this activity and shows a
        // start-up failure toast.
        downloadHelper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<TWHomeNewsPaperActivity>(this){
            @Override
            public void onDownloadCompleted() {
            }

            @Override
            public void onDownloadProgress(float progress, int totalToDownload) {
            }

            @Override
            public void onDownloadFailed(TWApiException apiException) {
                Log.e(TAG, "DOWNLOAD FAILED!!");
                finish();
                new TWToast(getApplicationContext(), R.string.failed_app_start).show();
            }

            @Override
            public void onToDownloadComplete() {
                showHomeTo(contentPackageId);
            }

            @Override
            public void onPdfDownloadComplete() {
            }
        });

        if (downloadTO) {
            downloadHelper.downloadHomeTO(contentPackageId, publicationId);
        }else {
            showHomeTo(contentPackageId);
        }
    }

    private void showHomeTo(int contentPackageId) {
        showLoadingViews(false); // hide loading
        // If the fragment is missing, only the loading views are hidden and currentContentPackage
        // is not updated.
        TWHomeTOFragment fragment = ((TWHomeTOFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragmentTo));
        if (fragment != null) {
            if (contentPackageId != 0) {
                // Id 0 keeps the fragment's existing content and only the header below is
                // refreshed.
                fragment.updateWithContentPackageId(contentPackageId);
            }
            updateWithLatestContentPackage();
        }
    }

    public void updateWithLatestContentPackage() {
        // get content package
        ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
        Log.d(TAG, "contentPackage " + contentPackage);

        if (contentPackage != null) {
            currentContentPackage = contentPackage;

            // newspaper
            ((TextView) findViewById(R.id.txtNewspaperToday)).setText(ContentPackageHelper.getFormattedPubicationDate(this, currentContentPackage.getContentPackagePublicationDate(), false).toUpperCase());
            ((TWNewspaperTopView) findViewById(R.id.newspaperTopView)).updateWithContentPackage(currentContentPackage);

            // content package thumbnail
            AQuery aq = new AQuery(this);
            int thumbId = currentContentPackage.getThumbnailPublicationPageID();
            int sessionId = TWPreferencesHelper.getIntvalue(this, "UD_SESSION_ID");
            int userId = TWPreferencesHelper.getIntvalue(this, "UD_USER_ID");

            // Falls back to "1.0" when the package info lookup throws.
            String applicationVersion = "1.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                applicationVersion = pInfo.versionName;
            }catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Example: base URL plus thumbId 42, version "1.0", session 7 and user 3 gives
            // "preview/199/285/42/1.0/7/3".
            String url = TWApiClient.getApiUrl(this) + "preview/199/285/" + thumbId + "/" + applicationVersion + "/" + sessionId + "/" + userId;

            // The two true flags turn on AQuery's memory and file caches for this URL; the
            // callback replaces AQuery's default image setting.
            aq.id(R.id.newspaperContentPackageThumbnail).image(url, true, true, 0, 0, new BitmapAjaxCallback(){
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (bm != null) {
                        // Keeps only the top 160 pixel rows at full width, so only the top of the
                        // page shows as the preview.
                        lastContentPackageBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), 160);
                        iv.setImageBitmap(lastContentPackageBitmap);
                    }
                }
            });


            // Hides the loading views here as well, since this method also runs on its own, not
            // only through showHomeTo.
            showLoadingViews(false);
        }
        resetDownloadProgressStatus();
    }

    public void btnArchiveClicked(View v) {
        Intent intent = new Intent(this, TWArchiveActivity.class);
        startActivity(intent);
    }

    public void btnSettingsClicked(View v) {
        Intent intent = new Intent(this, TWPreferencesActivity.class);
        startActivity(intent);
    }


    public void btnHelpClicked(View v) {
        Intent intent = new Intent(this, TWHelpDialogActivity.class);

        startActivity(intent);
        overridePendingTransition(0,0);
    }

    @Override
    public void resetDownloadProgressStatus() {
        ((ProgressBar) findViewById(R.id.progressDownload)).setVisibility(View.GONE);
        Button btnDownload = ((Button) findViewById(R.id.btnDownload));

        // Downloaded packages offer reading. Otherwise the label shows the free downloads left: 1
        // gives the singular text, 3 gives "nog 3 gratis kranten", and 0 or less uses the plain
        // download string.
        if (currentContentPackage != null) {
            if (currentContentPackage.getContentPackageDownloaded()) {
                // read newspaper
                btnDownload.setText(R.string.lees_de_krant);
            }else {
                int freeDownloads = TWPreferencesHelper.getIntvalue(this, "UD_NUMBER_FREE_DOWNLOADS");
                // The first test is redundant with the second, so this branch is taken only when
                // the count is exactly 1.
                if (freeDownloads > 0 && freeDownloads == 1) {
                    btnDownload.setText("Download (nog 1 gratis krant)");
                }else if (freeDownloads > 1) {
                    btnDownload.setText("Download (nog " + freeDownloads + " gratis kranten)");
                }
                else {
                    btnDownload.setText(R.string.download_newspaper);
                }
            }
        }else {
            btnDownload.setText(R.string.download_newspaper);
        }
    }

    @Override
    public void updateForStartDownload() {
        ((ProgressBar) findViewById(R.id.progressDownload)).setVisibility(View.VISIBLE);
        ((ProgressBar) findViewById(R.id.progressDownload)).setProgress(1);
        ((Button) findViewById(R.id.btnDownload)).setText(R.string.downloading);
    }

    @Override
    public void updateProgress(float progress, int numberOfPages) {
        ((ProgressBar) findViewById(R.id.progressDownload)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btnDownload)).setText(R.string.downloading);
        ((ProgressBar) findViewById(R.id.progressDownload)).setProgress((int) progress);
        ((ProgressBar) findViewById(R.id.progressDownload)).setMax(numberOfPages);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "HOME onStop");
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        // Frees the cropped thumbnail's pixels before the activity is torn down; only the latest
        // crop is held here.
        if (lastContentPackageBitmap != null) {
            lastContentPackageBitmap.recycle();
        }
        super.onDestroy();
    }
}
