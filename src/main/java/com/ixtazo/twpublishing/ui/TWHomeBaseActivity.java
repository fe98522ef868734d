/*
 * Base for the home screens: it decides whether a tapped content package is opened in the reader
 * or downloaded, and runs that download flow. The download flow goes from a network check, to an
 * entitlement check that may show a login/paywall dialog, to a download initializer, and then to
 * the shared download helper. The helper's listener feeds progress to subclass hooks and may open
 * the reader early for the PDF mode. The mReaderOpened flag is shared by the open path and all
 * download callbacks, so that the reader activity is launched only when the flag is false. It also
 * re-registers a refresh broadcast receiver and reacts to returning from background, and
 * subclasses fill in the empty hook methods.
 */
package com.ixtazo.twpublishing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.billing.BillingRestoreController;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.PlayMarketService;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Superclass for the home activities.
 */
public class TWHomeBaseActivity extends SherlockFragmentActivity implements HomeInterface{
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Reset to false when an open or a new download starts, and set to true right after the reader
     * activity is launched; progress and completion callbacks check it so the reader is not
     * started twice for one download.
     */
    protected boolean mReaderOpened;
    /**
     * Set in downloadCP only after the network check passes, then used for the entitlement check.
     */
    protected ContentPackage mContentPackageToDownload;

    private static final String TAG = "TWHomeBaseActivity";

    //plugin mobile tracker
    public void fireTrackerEvent(String label){
        // Every event uses category "Home", action "Click" and value 0, so only the label tells
        // events apart.
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Home", "Click", label, 0);
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // prepare broadcast receiver to receive refresh broadcasts
        IntentFilter filter = new IntentFilter();
        // Senders of the refresh broadcast must use this same action string from
        // TWUtils.actionRefreshFilter, or the receiver never fires.
        filter.addAction(TWUtils.actionRefreshFilter(this));
        mReceiver =  new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(TAG, "onReceive " + intent);
                // Uses the same hook as onResume, so subclasses refresh the same way whichever
                // path triggers it.
                refreshFromBackground();
            }
        };
        // Registered in onCreate rather than onStart, so refresh broadcasts are received while the
        // activity is stopped, until onDestroy.
        registerReceiver(mReceiver, filter);
    }

    public void restoreSubscriptions() {
        BillingRestoreController billingController = new BillingRestoreController(this);
        billingController.restoreSubscriptions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "HOME ON START");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "HOME ON STOP");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "DESTROY!!");
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onCreate having registered it.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "HOME ON RESUME");
        TWApplication myApp = (TWApplication) this.getApplication();
        // The application's flag is read before the transition timer that onPause started is
        // stopped below.
        if (myApp.wasInBackground) {
            Log.d(TAG, "APP WAS IN BACKGROUND!!");
            refreshFromBackground();
        }
        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with stopActivityTransitionTimer in onResume, so moving between activities and
        // leaving the app can be told apart.
        Log.e(TAG, "HOME ON PAUSE");
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "HOME ON RESTART");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "HOME CONFIG CHANGE " + newConfig);
    }

    /**
     * Empty by default; called both from the refresh receiver and from onResume after a return
     * from background.
     */
    protected void refreshFromBackground() {}

    /**
     * Opens the package when it is already downloaded or is the one being downloaded now;
     * otherwise it starts downloadCP. Example: package 42 with no downloaded flag while the app is
     * downloading 42 opens the reader; if the app is downloading 17, downloadCP runs and later
     * stops at the one-download-at-a-time toast.
     */
    public void downloadOrOpenContentPackage(ContentPackage contentPackage) {
        fireTrackerEvent("Download");

        if(contentPackage != null){

            int contentPackageId = ((TWApplication) getApplicationContext()).getContentPackageIdDownloading();
            boolean isDownloading = ((TWApplication)getApplicationContext()).isDownloading();
            // A null downloaded flag counts as not downloaded.
            boolean isCpDownloaded = (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded() == true);

            // The long id is cast to int to compare with the int id the application stores for the
            // running download.
            if (isCpDownloaded || (isDownloading && ((int)contentPackage.getContentPackageID() == contentPackageId))) {
                openContentPackageOfPreferredMode(contentPackage);
            } else {
                downloadCP(contentPackage);
            }
        }
    }



    public void downloadCP(ContentPackage contentPackage) {

        if (!TWUtils.haveNetworkConnection(this)) {
            new TWToast(this, R.string.no_internet).show();
            // downloadFailed is called only on this no-network path.
            downloadFailed();
        } else {
            mContentPackageToDownload = contentPackage;

            // Entitled packages go to the initializer flow; otherwise the login/paywall dialog is
            // shown.
            if (TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, this)) {
                prepareDownloadForContentpackage(contentPackage);
            } else {
                openPayWall(contentPackage);
            }
        }
    }

    /**
     * Shows the login dialog under the tag "login" and carries the package id in its arguments;
     * login and purchase success each start a download in a different way.
     */
    public void openPayWall(final ContentPackage contentPackage) {
        // Create new fragment and transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final TWLoginDialogFragment overlayFragment = new TWLoginDialogFragment();
        Bundle bundle = new Bundle();
        // Passed as a long under the key "contentPackageId" for the dialog to read.
        bundle.putLong("contentPackageId", contentPackage.getContentPackageID());
        overlayFragment.setArguments(bundle);

        overlayFragment.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {

            @Override
            public void onLoginSuccess() {
                // login has succeeded, download contentPackage
                overlayFragment.dismiss();
                // After login the full preparation runs again, so network, busy state and the
                // server initializer are all checked.
                prepareDownloadForContentpackage(contentPackage);
            }

            @Override
            public void onApiException(TWApiException exception) {
                // Only logged; the dialog is left open.
                Log.e(TAG, "exception " + exception);

            }

            @Override
            public void onInAppPurchaseSuccess() {
                // Dismiss the fragment and start the download
                Log.e(TAG, "onInAppPurchaseSuccess!!");
                // dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws
                // after the activity state was saved.
                if(overlayFragment != null)
                    overlayFragment.dismissAllowingStateLoss();
                ((TWApplication) getApplicationContext()).setDownloading(true);
                ((TWApplication) getApplicationContext()).setContentPackageIdDownloading( (int) contentPackage.getContentPackageID());
                // Unlike login, a purchase skips the initializer and starts the helper right away,
                // after setting the downloading flag and id that the download callbacks read.
                startDownloadForContentPackage(contentPackage);

            }

            @Override
            public void onPayWallClosed() {
                Log.e(TAG, "paywall closed --> STOP DOWNLOAD!");
                // Delegates to the payWallClosed hook.
                payWallClosed();
            }
        });
        // Show the dialog fragment
        overlayFragment.show(ft, "login");
        fireTrackerEvent("Login");
        // Hook called right after the dialog is shown.
        payWallOpened();
    }

    protected void payWallOpened(){}

    protected void payWallClosed(){}

    /**
     * Hooks are empty here so subclasses can update their own UI.
     */
    protected void downloadFailed(){}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult!");
        // Results arriving at the activity are passed on to the login dialog, if it is showing, so
        // flows it started can finish.
        Fragment f = getSupportFragmentManager().findFragmentByTag("login");
        if (f != null) {
            ((TWLoginDialogFragment) f).onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void openContentPackageOfPreferredMode(ContentPackage contentPackage) {
        // Cleared first so an explicit open always launches the reader, even after an earlier open
        // set the flag.
        mReaderOpened = false;
        DownloadMode preferredMode = TWPreferencesHelper.getPreferedReaderVersion(this);
        openContentPackageForReaderMode(contentPackage, preferredMode);
    }

    /**
     * The preferred mode is used if its main publication exists and, for non-PDF modes, is
     * viewable. Otherwise the other mode is tried (PDF falls back to TabletOptimized, any other
     * mode to PDF). Example: preferred TabletOptimized is not viewable but PDF is, so
     * digital_version_not_available is shown, the open is reported as PDF, and the reader starts
     * with the PDF ordinal. If neither works, the package is marked not downloaded.
     */
    protected void openContentPackageForReaderMode(ContentPackage contentPackage, DownloadMode preferredMode) {
        int contentPackageId = (int)contentPackage.getContentPackageID();
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId,  preferredMode, this);

        if (publication != null && (preferredMode == DownloadMode.DownloadModePDF || ContentPackageHelper.isPublicationViewable(publication,this))) {
            TWGuaranteedHttpRequest guaranteedHttpRequest = new TWGuaranteedHttpRequest(this);
            guaranteedHttpRequest.reportOpenNewspaper(preferredMode, contentPackageId);
            if(preferredMode == DownloadMode.DownloadModePDF)
                fireTrackerEvent("Open-PDF");
            else
                fireTrackerEvent("Open-TO");
            Log.e(TAG, "OPEN READER " + mReaderOpened);
            if (!mReaderOpened) {
                // The mode goes to the reader as its enum ordinal, so the reader must decode it
                // with the same DownloadMode order.
                openReaderActivity(contentPackageId, preferredMode.ordinal(), null);
                resetDownloadProgressStatus();
                mReaderOpened = true;
            }
        } else {
            // The fallback mode is the opposite of the preferred one.
            DownloadMode openMode = DownloadMode.DownloadModePDF;
            if (preferredMode == DownloadMode.DownloadModePDF) {
                openMode = DownloadMode.DownloadModeTabletOptimized;
            }
            ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, openMode, this);
            if (mainPublication != null && ContentPackageHelper.isPublicationViewable(mainPublication,this)) {
                if (preferredMode == DownloadMode.DownloadModePDF) {
                    // paper version not available
                    new TWToast(this, R.string.paper_version_not_available).show();
                } else {
                    // digital version not available
                    new TWToast(this, R.string.digital_version_not_available).show();
                }
                if(openMode == DownloadMode.DownloadModePDF)
                    fireTrackerEvent("Open-PDF");
                else
                    fireTrackerEvent("Open-TO");
                TWGuaranteedHttpRequest guaranteedHttpRequest = new TWGuaranteedHttpRequest(this);
                guaranteedHttpRequest.reportOpenNewspaper(openMode, contentPackageId);
                if (!mReaderOpened) {
                    openReaderActivity(contentPackageId, openMode.ordinal(), null);
                    mReaderOpened = true;
                    resetDownloadProgressStatus();
                }
            } else {
                Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");
                // The flag is saved through the DAO so the next tap in
                // downloadOrOpenContentPackage downloads the package again.
                contentPackage.setContentPackageDownloaded(false);
                TWApplication application = (TWApplication)getApplicationContext();
                ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao(); 
                contentPackageDao.update(contentPackage);
                
            }
        }
    }

    /**
     * Adds every body entry with a non-null key as an int extra next to the package id and open
     * mode; a null body adds nothing.
     */
    protected void openReaderActivity(int contentPackageId, int openMode, HashMap<String,Integer> body) {
        Intent intent = new Intent(this, TWHybridReaderActivity.class);
        intent.putExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, contentPackageId);
        intent.putExtra(TWHybridReaderActivity.OPEN_MODE, openMode);

        if (body != null) {
            for (Map.Entry<String, Integer> entry : body.entrySet()) {
                String field = entry.getKey();
                if (field != null) {
                    intent.putExtra(field, entry.getValue());
                }
            }
        }
        startActivity(intent);
    }

    protected void prepareDownloadForContentpackage(final ContentPackage contentPackage) {

        // Only one download runs at a time: a running download blocks a new one with a toast.
        if (!TWUtils.haveNetworkConnection(this)) {
            new TWToast(this, R.string.no_internet).show();
        }else if(((TWApplication) getApplicationContext()).isDownloading()){
            new TWToast(this, R.string.downloading_only1).show();
        } else {
            // Cleared so the new download's callbacks may open the reader.
            mReaderOpened = false;
            DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(this);
            if (mode == DownloadMode.DownloadModePDF) {
                fireTrackerEvent("Download-PDF");
            } else  {
                fireTrackerEvent("Download-TO");
            }

            TWDownloadInitializerHelper downloadInitializer = new TWDownloadInitializerHelper(this, (int)contentPackage.getContentPackageID());
            downloadInitializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {

                @Override
                public void onInitizalierDidSucceed() {
                    // initialization has succeeded, start download
                    startDownloadForContentPackage(contentPackage);
                }

                @Override
                public void onApiException(TWApiException exception){
                    if(exception != null){
                        // Only an exact "download refused" message leads to the paywall; any other
                        // message is shown as a toast.
                        if(exception.getMessage().equals("download refused")){
                            openPayWall(contentPackage);
                        }else{
                            new TWToast(TWHomeBaseActivity.this, exception.getMessage()).show();
                        }
                    }else{
                        new TWToast(TWHomeBaseActivity.this, R.string.download_failed).show();
                    }
                    // The progress UI is reset on every failure branch, including the paywall
                    // case.
                    resetDownloadProgressStatus();
                }
            });

            // Called before prepareDownload so the UI enters download state before any initializer
            // callback resets it.
            updateForStartDownload();

            downloadInitializer.prepareDownload();
        }
    }

    protected void startDownloadForContentPackage(ContentPackage contentPackage) {
        // The helper is a shared instance and its listener is replaced on each start, so the
        // activity that started the latest download gets the callbacks.
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
        downloadHelper.setOnDownloadHelperListener(downloadListener);
        downloadHelper.startDownload(contentPackage);
    }


    // Download Listener
    protected final TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity>(this) {


        @Override
        public void onDownloadProgress(float aPercentage, int downloadingPages) {
            updateProgress(aPercentage, downloadingPages);
            DownloadMode preferredMode = TWPreferencesHelper.getPreferedReaderVersion(TWHomeBaseActivity.this);
            // for paper version, open preview when at least x% of content is downloaded
            if (aPercentage > 20.0f && mReaderOpened == false && preferredMode == DownloadMode.DownloadModePDF) {
                Log.d(TAG, "PROGRESS " + aPercentage + " reader opened " + mReaderOpened);
                int contentPackageId = ((TWApplication)getApplicationContext()).getContentPackageIdDownloading();
                boolean firstPagesDownloaded = ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackageId, TWHomeBaseActivity.this);
                if (firstPagesDownloaded) {
                    new TWToast(TWHomeBaseActivity.this, R.string.progress_open_newspaper).show();
                    ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, TWHomeBaseActivity.this);
                    // Calls the mode method directly, not the preferred wrapper, so mReaderOpened
                    // is not cleared and later progress events do not open the reader again.
                    openContentPackageForReaderMode(contentPackage, preferredMode);
                }
            }
        }

        @Override
        public void onDownloadFailed(TWApiException error) {
            if (error != null) {
                new TWToast(getApplicationContext(), error.getMessage()).show();
            } else {
                new TWToast(TWHomeBaseActivity.this, R.string.download_failed).show();
            }

            // Both failure and completion reset the progress UI.
            resetDownloadProgressStatus();
        }

        @Override
        public void onDownloadCompleted() {
            new TWToast(getApplicationContext(), R.string.download_finished).show();
            resetDownloadProgressStatus();
        }

        @Override
        public void onToDownloadComplete() {
            // Opens the downloading package when the download ends, unless the early open or an
            // earlier callback already did; the open path sets mReaderOpened itself.
            if (mReaderOpened == false) {
                int contentPackageId = ((TWApplication)getApplicationContext()).getContentPackageIdDownloading();
                ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, TWHomeBaseActivity.this);
                openContentPackageOfPreferredMode(contentPackage);
                ((TWHomeBaseActivity)getParent()).mReaderOpened = true;
            }
        }

        @Override
        public void onPdfDownloadComplete() {
            // Same logic as onToDownloadComplete, for the PDF download ending.
            if (mReaderOpened == false) {
                int contentPackageId = ((TWApplication)getApplicationContext()).getContentPackageIdDownloading();
                ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, TWHomeBaseActivity.this);
                openContentPackageOfPreferredMode(contentPackage);
                ((TWHomeBaseActivity)getParent()).mReaderOpened = true;
            }
        }
    };


    protected void checkAppUpdate() {
        Log.d(TAG, "app Update force " + TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE") + " suggest " + TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE"));
        // The force flag wins over the suggest flag; with neither set, nothing happens.
        if (TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE") == true) {
            //forced dialog
            PlayMarketService ms = new PlayMarketService(this);
            ms.level(0).force(true).checkVersion();
        } else if (TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE") == true) {
            //suggest dialog
            PlayMarketService ms = new PlayMarketService(this);
            ms.level(0).suggest(true).checkVersion();
        }
    }

    //methods to be implemented by subclasses of TWHomeBaseActivity
    @Override
    public void resetDownloadProgressStatus() {}

    @Override
    public void updateForStartDownload() {}

    @Override
    public void updateProgress(float aPercentage, int downloadingPages) {}

    // Download the advertise to be shown as a splash advertise
    protected void downloadSplashAdvertise() {
        Log.d(TAG, "download splash advertise");
        TWAdvertiseHelper advetiseHelper = new TWAdvertiseHelper(this);
        advetiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

            @Override
            public void onAdvertiseResult(Advertise advertise) {
            	Log.e(TAG, "advertise splash " + advertise);
            }

            @Override
            public void onApiException(TWApiException exception) {
            	Log.e(TAG, "advertise splash failed");
            }
        });
        // The listener is set before the request starts so results are not missed.
        advetiseHelper.getStartupAdvertise();
    }
}
