/*
 * Phone home-screen fragment that shows the newest content package as a preview image and either
 * opens it in the reader or downloads it first. Once the activity exists it loads that package and
 * may fetch its publication list before drawing the preview. It then calls
 * downloadOrOpenContentPackage at once, the same entry point used by the download button and the
 * preview image. That method opens a downloaded package, starts a login screen when
 * TWDownloadHelper.isAbleToDownloadContentPackage refuses, or runs an initializer and then the
 * download helper, whose callbacks drive a progress dialog and may open the reader early. The host
 * activity must implement OnDownloadFragmentListener, which receives every open request, and
 * mReaderOpened keeps the reader from being opened twice.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWDownloadPublicationListHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

public class TWHomeDownloadFragment extends SherlockFragment {

    private static final String TAG = "TWHomeDownloadFragment";

    private Button btnDownload;
    private Button btnRegio;
    private Button btnNewsupdates;
    private View titleView;
    /**
     * Shared by the initializer spinner and the download progress bar. resetButtonStatus dismisses
     * it but leaves the reference set, so updateForStartDownload builds a new spinner only while
     * this is still null.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only when ContentPackageHelper.latestContentPackage returns a package; otherwise it
     * stays null, which downloadOrOpenContentPackage treats as nothing to do. The login result,
     * the download listener and the preview click all read this field rather than a parameter.
     */
    private ContentPackage currentContentPackage;
    private String currentDownloadToken;
    /**
     * Stays false until the first progress callback of a download swaps the spinner for a
     * horizontal bar; updateForStartDownload clears it for each new download.
     */
    private boolean mProgressDownloadStarted;
    /**
     * Set once the reader has been requested through mListener. Nothing in this class sets it back
     * to false, so later manual opens, auto-opens and completion opens are skipped for the life of
     * this fragment.
     */
    private boolean mReaderOpened;

    private LinearLayout phoneDownloadLayout;

    OnDownloadFragmentListener mListener;

    /**
     * Casts the host activity once here so every later call through mListener can rely on it; a
     * host without the interface fails when it attaches, not when the reader is first opened.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnDownloadFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDownloadFragmentListener");
        }
    }

    /**
     * Sends a Home/Click analytics event with the given label and a value of 0. It needs the
     * fragment to be attached, because getActivity() is dereferenced without a check.
     */
    public void fireTrackerEvent(String trackLabel) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Home", "Click", trackLabel, 0);
    }

    /**
     * Binds the three buttons and hides the download layout until a preview is known. The
     * visibility of the region and news buttons is decided once here from TWAppManager; updateUI
     * later refreshes only the region label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_home_download, container, false);

        currentDownloadToken = TWPreferencesHelper.getDownloadToken(getActivity());

        btnDownload = (Button) layout.findViewById(R.id.btnDownload);
        // Reads the field at click time, so it acts on whatever package
        // updateWithLatestContentPackage stored, or does nothing if none was found.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start the download
                downloadOrOpenContentPackage(currentContentPackage);
            }
        });

        btnRegio = (Button) layout.findViewById(R.id.btnRegio);
        if (TWAppManager.showRegionAfterFirstStartup(getActivity())) {
            btnRegio.setVisibility(View.VISIBLE);
        } else {
            btnRegio.setVisibility(View.GONE);
        }
        btnRegio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REGIO ACTIVITY
                Intent intent = new Intent(getActivity(), TWPhoneRegioActivity.class);
                startActivity(intent);
            }
        });

        btnNewsupdates = (Button) layout.findViewById(R.id.btnNewsupdates);
        if (TWAppManager.phoneNewsupdatesAppLinkAvailable(getActivity())){
            btnNewsupdates.setVisibility(View.VISIBLE);
        } else {
            btnNewsupdates.setVisibility(View.GONE);
        }
        btnNewsupdates.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_MAIN);
                PackageManager pm = getActivity().getPackageManager();
                // Asks the package manager for the news app's launch intent. A null result means
                // that app has no launchable entry, so the store page for the same package name is
                // opened instead.
                Intent iMain = pm.getLaunchIntentForPackage(TWAppManager.getNewsAppPackageName(getActivity()));
                if (iMain != null) {
                    iMain.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(iMain);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+TWAppManager.getNewsAppPackageName(getActivity())));
                    startActivity(intent);
                }

            }
        });

        phoneDownloadLayout = (LinearLayout) layout.findViewById(R.id.phoneDownloadLayout);
        // Kept hidden until updateUIForLatestCP has a preview to show; reloadUI hides it again
        // when no PDF publication exists.
        phoneDownloadLayout.setVisibility(LinearLayout.GONE);

        return layout;
    }

    /**
     * Runs before onCreateView and onActivityCreated, so the action bar title is cleared before
     * any content loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        getSherlockActivity().getSupportActionBar().setTitle("");
    }

    /**
     * Refreshes the region label on every resume, so a region picked in the region activity shows
     * when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "ON RESUME HOME DOWNLOAD");
        updateUI();
    }

    private void updateUI() {
        if (TWAppManager.showRegionAfterFirstStartup(getActivity())) {
            String region = TWPreferencesHelper.getRegioName(getActivity());
            if (region != null) {
                // Long names get a smaller font: a 31-character region is drawn at size 12, a
                // 30-character one at 17. A null name leaves the button's current text.
                if (region.length() > 30) {
                    btnRegio.setTextSize(12);
                } else {
                    btnRegio.setTextSize(17);
                }
                btnRegio.setText(region);
            }
        }
    }

    /**
     * Runs after onCreateView, so the views that the preview code fills are already bound when the
     * package is loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateWithLatestContentPackage();
    }

    /**
     * When tablet-optimized checking applies, the preview waits for the publication list;
     * otherwise it is drawn at once. The closing call means that opening the home screen opens the
     * package, or starts its download, without a tap. With no stored package the field keeps its
     * earlier value, and a null value makes that call return without effect.
     */
    private void updateWithLatestContentPackage() {
        ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(getActivity());
        if (contentPackage != null) {
            currentContentPackage = contentPackage;
            if (TWAppManager.hasPhoneCheckTabletOptimizedAvailable(getActivity())) {
                downloadPublicationListForContentPackageId((int) currentContentPackage.getContentPackageID());
            } else {
                updateUIForLatestCP();
            }
        }
        downloadOrOpenContentPackage(currentContentPackage);
    }

    /**
     * Both the success and the failure callback call reloadUI, so the preview is drawn from
     * whatever publications are stored either way. The activity and isAdded checks drop callbacks
     * that arrive after the fragment has left its activity.
     */
    private void downloadPublicationListForContentPackageId(int contentPackageID) {
        TWDownloadPublicationListHelper publiationListDownloadHelper = new TWDownloadPublicationListHelper(getActivity());
        publiationListDownloadHelper.setOnPublicationListDownloadHelperListener(new TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener() {
            @Override
            public void onPublicationListDownloaded() {
                Log.e(TAG, "onPublicationList Downloaded SUCCESS");
                if (getActivity() != null && !getActivity().isFinishing() && TWHomeDownloadFragment.this.isAdded()) {
                    reloadUI();
                }
            }

            @Override
            public void onApiException(TWApiException e) {
                Log.e(TAG, "onPublicationList Downloaded FAILED " + e.getMessage());
                if (getActivity() != null && !getActivity().isFinishing() && TWHomeDownloadFragment.this.isAdded()) {
                    reloadUI();
                }
            }
        });
        publiationListDownloadHelper.downloadPublicationListForContentPackage(contentPackageID);
    }


    /**
     * Draws the real preview only when a PDF main publication with a non-zero ID exists. Otherwise
     * it shows a placeholder that opens the digital website and hides the download layout. It
     * reads currentContentPackage without a null check; its only caller here runs after
     * updateWithLatestContentPackage has set that field.
     */
    private void reloadUI() {
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(
                (int) currentContentPackage.getContentPackageID(),
                TWDownloadHelper.DownloadMode.DownloadModePDF,
                getActivity());
        if (publication == null || publication.getPublicationID() == 0) {
            AQuery aq = new AQuery(getActivity());
            aq.id(R.id.imgNewspaper).image(getResources().getDrawable(R.drawable.zondag_placeholder)).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = TWAppManager.getDigitalWebsiteUrl(getActivity());
                    // Checked again at click time, because the tap can come after detachment and
                    // an empty URL has nowhere to go.
                    if (getActivity() != null && url != null && url.length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                }
            });
            phoneDownloadLayout.setVisibility(LinearLayout.GONE);
        } else {
            updateUIForLatestCP();
        }
    }

    /**
     * Builds a preview image URL from the API base, the screen size, the thumbnail page, the app
     * version and the stored session and user IDs, then has AQuery load it into imgNewspaper. For
     * example, a 720x1280 device, thumbnail page 42, version 1.0, session 7 and user 3 append
     * preview/720/1280/42/1.0/7/3 to the API URL.
     */
    private void updateUIForLatestCP() {
        AQuery aq = new AQuery(getActivity());
        int thumbnailPageId = currentContentPackage.getThumbnailPublicationPageID();
        int sessionID = TWPreferencesHelper.getIntvalue(getActivity(), "UD_SESSION_ID");
        int userID = TWPreferencesHelper.getIntvalue(getActivity(), "UD_USER_ID");
        // Used only when the package manager cannot find this app's own package info.
        String displayVersion = "1.0";
        try {
            displayVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TWApplication application = (TWApplication) getActivity().getApplicationContext();
        int deviceWidth = application.getDeviceWidth();
        int deviceHeight = application.getDeviceHeight();

        String url = TWApiClient.getApiUrl(getActivity()) + "preview/" + deviceWidth + "/" + deviceHeight + "/" + thumbnailPageId +  "/" + displayVersion + "/" + sessionID + "/" + userID;

        // The two true flags ask AQuery to cache the image in memory and on file. Tapping the
        // preview follows the same path as the download button.
        aq.id(R.id.imgNewspaper).image(url, true, true, 0, 0).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // download clicked
                downloadOrOpenContentPackage(currentContentPackage);
            }
        });
        phoneDownloadLayout.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Entry point for the button, the preview image and startup. A package whose downloaded flag
     * is true opens directly, and a null flag counts as not downloaded. Otherwise, with a network
     * connection, the download is prepared, or the login activity is started with request code 1
     * and onActivityResult handles its result.
     */
    public void downloadOrOpenContentPackage(ContentPackage contentPackage) {
        if (contentPackage != null) {
            if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) {
                openContentPackage(contentPackage);
            } else {
                if (!TWUtils.haveNetworkConnection(getActivity())) {
                    new TWToast(getActivity(), R.string.no_internet).show();
                }else {

                    if (TWDownloadHelper.isAbleToDownloadContentPackage(contentPackage, getActivity()))
                        prepareDownloadForContentpackage(contentPackage);
                    else {
                        fireTrackerEvent("Login");
                        Intent intent = new Intent(getActivity(), TWPhoneLoginActivity.class);
                        intent.putExtra("contentPackageId", contentPackage.getContentPackageID());
                        startActivityForResult(intent, 1);
                    }
                }
            }
        }
    }

    /**
     * Handles only request code 1, from the login launch. Result 2 goes through
     * prepareDownloadForContentpackage with its network, busy and initializer steps. Result 3
     * marks the application as downloading this package and starts the download helper directly,
     * skipping those checks. Both results act on currentContentPackage, not on the ID passed to
     * the login screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);

        if (requestCode == 1) {
            if (resultCode == 2) {
                //do online check
                prepareDownloadForContentpackage(currentContentPackage);
            } else if (resultCode == 3) {
                ((TWApplication) getActivity().getApplicationContext()).setDownloading(true);
                ((TWApplication) getActivity().getApplicationContext()).setContentPackageIdDownloading((int) currentContentPackage.getContentPackageID());
                startDownloadForContentPackage(currentContentPackage);
            }
        }
    }
    /**
     * Tries the preferred reader mode first and then the other one. A mode is usable only if a
     * main publication exists for it and ContentPackageHelper.isPublicationViewable accepts that
     * publication.
     */
    void openContentPackage(ContentPackage contentPackage) {
        if (contentPackage != null) {
            int contentPackageID = (int) contentPackage.getContentPackageID();
            TWDownloadHelper.DownloadMode contentPackageDownloadMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());

            ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, contentPackageDownloadMode, getActivity());
            if (publication == null || !ContentPackageHelper.isPublicationViewable(publication, getActivity())) {
                //cant read requested type, try other type
                TWDownloadHelper.DownloadMode otherPublicationType = (contentPackageDownloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) ? TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized : TWDownloadHelper.DownloadMode.DownloadModePDF;
                ContentPackagePublication newPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, otherPublicationType, getActivity());
                if (newPublication != null && ContentPackageHelper.isPublicationViewable(newPublication, getActivity())) {
                    // The toast names the preferred version as unavailable, so a PDF preference
                    // that fell back shows the paper-version message.
                    if (contentPackageDownloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                        new TWToast(getActivity(), R.string.paper_version_not_available).show();
                    } else {
                        new TWToast(getActivity(), R.string.digital_version_not_available).show();
                    }

                    if (otherPublicationType == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                        fireTrackerEvent("Open-PDF");
                    } else {
                        fireTrackerEvent("Open-TO");
                    }

                    // Skips opening when the download listener has already opened the reader for
                    // this fragment.
                    if (!mReaderOpened) {
                        mListener.initPagesForContentPackage(contentPackage);
                        mListener.openPdfFragment(contentPackageID);
                        mReaderOpened = true;
                        resetButtonStatus();
                    }
                } else { //no publications Found
                    Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");
                    // With neither mode usable, the downloaded flag is cleared and written through
                    // the DAO. A later check of this object, or a reload from the database, then
                    // treats the package as not downloaded and takes the download path.
                    contentPackage.setContentPackageDownloaded(false);
                    TWApplication application = (TWApplication)getActivity().getApplicationContext();
                    ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
                    contentPackageDao.update(contentPackage);
                }
            } else { //publication found for current downloadMode
                if (contentPackageDownloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    fireTrackerEvent("Open-PDF");
                } else {
                    fireTrackerEvent("Open-TO");
                }

                if (!mReaderOpened) {
                    mListener.initPagesForContentPackage(contentPackage);
                    mListener.openPdfFragment(contentPackageID);
                    resetButtonStatus();
                    mReaderOpened = true;
                }
            }
        }
    }

    /**
     * Stops with a toast when there is no network or when the application reports a download
     * already running. Otherwise it shows the spinner before calling prepareDownload. The
     * initializer's success hands off to startDownloadForContentPackage. Its failure shows the
     * exception message, or a generic one when the exception is null, and then dismisses the
     * dialog.
     */
    private void prepareDownloadForContentpackage(final ContentPackage contentPackage) {
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet).show();
        } else {

            if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                new TWToast(getActivity(), R.string.downloading_only1).show();
            } else {
                if (contentPackage != null) {
                    TWDownloadHelper.DownloadMode downloadMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                    if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                        fireTrackerEvent("Download-PDF");
                    } else {
                        fireTrackerEvent("Download-TO");
                    }
                    TWDownloadInitializerHelper downloadInitializerHelper = new TWDownloadInitializerHelper(getActivity(), (int) contentPackage.getContentPackageID());
                    downloadInitializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                        @Override
                        public void onInitizalierDidSucceed() {
                            //startDownload
                            startDownloadForContentPackage(contentPackage);
                        }

                        @Override
                        public void onApiException(TWApiException e) {
                            // getActivity() is null when the callback arrives after detachment; in
                            // that case no toast is shown, but the dialog is still dismissed.
                            if (getActivity() != null) {
                                if (e != null) {
                                    new TWToast(getActivity(), e.getMessage()).show();
                                } else {
                                    new TWToast(getActivity(), R.string.download_failed).show();
                                }
                            }
                            resetButtonStatus();
                        }
                    });

                    updateForStartDownload();
                    downloadInitializerHelper.prepareDownload();
                }
            }
        }
    }

    /**
     * Needs an attached activity; without one nothing happens, not even a dialog.
     * downloadListener, which reads this fragment's fields, is registered on the helper before the
     * download starts.
     */
    private void startDownloadForContentPackage(ContentPackage contentPackage) {
        Log.e(TAG, "startDownloadForContentPackage!!");
        if (contentPackage != null) {
            if (getSherlockActivity() != null) {
                // When reached after the initializer, the spinner already exists, so this call
                // only resets mProgressDownloadStarted.
                updateForStartDownload();

                TWDownloadHelper downloader = TWDownloadHelper.getInstance(getSherlockActivity().getApplicationContext());
                downloader.setOnDownloadHelperListener(downloadListener);
                downloader.startDownload(contentPackage);
            }
        }
    }

    /**
     * Only dismisses the dialog; the reference stays set.
     */
    public void resetButtonStatus() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Resets the progress-bar flag so that the next progress callback builds a fresh horizontal
     * dialog. A non-cancelable spinner is shown only when no dialog object exists yet.
     */
    public void updateForStartDownload() {
        Log.e(TAG, "updateForStartDownload!!");
        mProgressDownloadStarted = false;

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getSherlockActivity().getString(R.string.download_started));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Passes this fragment to the listener's constructor; onDownloadCompleted reaches its activity
     * through getParent(), while the other callbacks use the enclosing fragment's fields directly.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<TWHomeDownloadFragment> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeDownloadFragment>(TWHomeDownloadFragment.this) {

        // Captured only when the reader auto-opens during a download; until then it stays null,
        // and onDownloadFailed then shows no toast.
        private Context mAppContext = null;

        // The first callback after updateForStartDownload dismisses the spinner and replaces it
        // with a non-cancelable horizontal bar. Later callbacks only update the progress and the
        // maximum. Progress is truncated to an int, so 37.8 shows as 37.
        @Override
        public void onDownloadProgress(float progress, int maxValue) {
            if (getActivity() != null) {
                //init progressDialog if not done already
                if (!mProgressDownloadStarted) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(getSherlockActivity().getString(R.string.downloading_newspaper));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    mProgressDownloadStarted = true;
                }

                progressDialog.setProgress((int) progress);
                progressDialog.setMax(maxValue);

                //auto open when +a percentage downloaded
                if (progress >= 20 && !mReaderOpened) {
                    // The check above compares the raw progress value with 20, whatever maxValue
                    // is. Once it passes and the first pages are stored, the reader opens while
                    // the rest keeps downloading, and mReaderOpened stops later callbacks and
                    // onDownloadCompleted from opening it again.
                    if (ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(currentContentPackage.getContentPackageID(), getActivity())) {
                        new TWToast(getActivity(), R.string.progress_open_newspaper).show();
                        mAppContext = getActivity().getApplicationContext();
                        mListener.initPagesForContentPackage(currentContentPackage);
                        mListener.openPdfFragment((int) currentContentPackage.getContentPackageID());
                        resetButtonStatus();
                        mReaderOpened = true;
                    }
                }
            }
        }

        // Completion of the PDF and tablet-optimized parts is ignored here; opening is left to
        // onDownloadCompleted.
        @Override
        public void onPdfDownloadComplete() {

        }

        @Override
        public void onToDownloadComplete() {

        }

        // Shows the exception message, or a generic one when the exception is null, but only if
        // mAppContext was captured. The dialog is dismissed in every case.
        @Override
        public void onDownloadFailed(TWApiException ex) {
            if (ex != null) {
                if (mAppContext != null)
                    new TWToast(mAppContext, ex.getMessage()).show();
            } else {
                if (mAppContext != null)
                    new TWToast(mAppContext, R.string.download_failed).show();
            }
            resetButtonStatus();
        }

        @Override
        public void onDownloadCompleted() {
            // If the reader was auto-opened during the download, completion only dismisses the
            // dialog. Otherwise the package is reloaded by ID so its stored downloaded flag is
            // current before opening.
            if (progressDialog != null && getActivity() != null) {
                progressDialog.dismiss();
            }
            if (!mReaderOpened) {
                if (currentContentPackage != null && getActivity() != null) {
                    int contentPackageId = (int) currentContentPackage.getContentPackageID();
                    // Reloads the package through the parent fragment's activity before opening
                    // it; openContentPackage does nothing if the reload returns null.
                    openContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, ((TWHomeDownloadFragment) getParent()).getActivity()));
                    mReaderOpened = true;
                }
            }
        }

    };

    /**
     * Implemented by the host activity, as onAttach requires. Every open in this class calls
     * initPagesForContentPackage and then openPdfFragment for the same package.
     */
    public interface OnDownloadFragmentListener {
        void initPagesForContentPackage(ContentPackage contentPackage);

        void openPdfFragment(int contentPackageID);
    }
}
