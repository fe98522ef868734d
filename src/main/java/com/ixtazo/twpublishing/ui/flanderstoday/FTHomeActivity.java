/*
 * Home screen for the newspaper: shows the latest content package's cover and date, a
 * download/open button, settings and archive buttons, and a live-news grid fragment. On create it
 * fills the screen from the latest stored package, fetches cover thumbnails for all packages,
 * restores subscriptions and archives packages through ArchiveHelper. A background refresh opens
 * an API session, then downloads the package list, then refreshes the cover and checks live news.
 * The live-news check also runs on restart, and a flag lets only one run at a time. Download
 * callbacks drive a single horizontal progress dialog, and onResume reconnects to a running
 * download for the current package.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWImageDownloadHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWHomeBaseActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.DSAArchiveDialogFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.List;

public class FTHomeActivity extends TWHomeBaseActivity implements FTLiveNewsGridFragment.OnLiveNewsGridListener {

    private static final String TAG = "FTHomeActivity";
    /**
     * Created on demand by showDownloadProgress(true) and set back to null on dismiss, so null
     * means no dialog is showing.
     */
    private ProgressDialog mDownloadProgressDialog;
    private FTLiveNewsGridFragment mLiveNewsGridFragment;
    /**
     * Package shown on the cover, set by updateWithLatestContentPackage; while it is null the
     * download button is hidden.
     */
    private ContentPackage mCurrentCP;
    /**
     * True while a live-news check is running; set in checkLatestTeaserList and cleared only in
     * its finish callback.
     */
    private boolean mCheckingLatestLiveNews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_flanderstoday);

        // Find the fragment on the page
        FragmentManager fm = getSupportFragmentManager();
        // The grid fragment is declared in the layout, so it exists once setContentView has run.
        mLiveNewsGridFragment = (FTLiveNewsGridFragment) fm.findFragmentById(R.id.gridFragmentLiveNews);

        setupViews();
        // Fills the cover and date from the stored latest package before any network refresh
        // happens.
        updateWithLatestContentPackage();

        downloadCoverThumbsForAllContentPackages();

        restoreSubscriptions();

        ArchiveHelper archiveHelper = new ArchiveHelper(this);
        archiveHelper.archiveContentPackages();
    }


    @Override
    public void onResume() {
        super.onResume();

        checkAppUpdate();
        updateButtonText();

        // for backgrounded download
        if (((TWApplication) getApplicationContext()).isDownloading() && (((TWApplication) getApplicationContext()).getContentPackageIdDownloading() == mCurrentCP.getContentPackageID())) {
            TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
            downloadHelper.setOnDownloadHelperListener(downloadListener);
        }
        // Dismisses any dialog and refreshes the button; if a download is still running, its next
        // progress callback reopens the dialog.
        resetDownloadProgressStatus();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart!!");
        // Live news are checked again each time the activity comes back from the stopped state.
        checkLatestTeaserList();
    }


    @Override
    public void refreshFromBackground() {
        Log.i(TAG, "activities REFRESH BACKGROUND!!");

        // Without a connection the refresh is only logged and not retried here.
        if (TWUtils.haveNetworkConnection(getApplicationContext())) {
            openNewSession(); //internet connection needed
        } else
            Log.d(TAG, "no internet");

    }

    /**
     * Start new session via API
     */
    private void openNewSession() {
        TWSessionHelper sessionHelper = new TWSessionHelper(this);
        sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onOpenNewSessionFinished() {
                Log.d(TAG, "open new session finished");
                // The package list is requested only after the session opens. API errors in either
                // step are ignored, so the chain just stops there.
                downloadContentPackageList();
            }

            @Override
            public void onApiException(TWApiException ex) {

            }
        });
        sessionHelper.openNewSession();
    }


    /**
     * Download the package list via API
     */
    private void downloadContentPackageList() {
        Log.d(TAG, "downloadContentPackageList!");
        if (TWUtils.haveNetworkConnection(this)) {
            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                @Override
                public void onContentPackageListFinished() {
                    // On success the cover is rebuilt from the newest stored package, then live
                    // news are checked.
                    updateWithLatestContentPackage();
                    checkLatestTeaserList();


                }

                @Override
                public void onApiException(TWApiException ex) {

                }

            });
            contentPackageHelper.downloadContentPackageList(false);
        }
    }


    private void checkLatestTeaserList() {
        // A call that comes in while a check is running is only logged, not queued.
        if (!mCheckingLatestLiveNews) {
            mCheckingLatestLiveNews = true;
            FTLiveNewsUpdateHelper liveNewsUpdateHelper = new FTLiveNewsUpdateHelper(this);
            liveNewsUpdateHelper.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
                @Override
                public void onLiveNewsCheckFinished() {
                    Log.d(TAG, "onLiveNewsCheckFinished");
                    mCheckingLatestLiveNews = false;
                    updateLiveNewsGrid();
                }
            });
            liveNewsUpdateHelper.checkLatestLiveNews();
        } else {
            Log.d(TAG, "busy checking update teaser list");
        }

    }

    private void updateLiveNewsGrid() {
        mLiveNewsGridFragment.update();
    }


    private void downloadCoverThumbsForAllContentPackages() {

        List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackages(this);
        for (ContentPackage cp : contentPackages) {
            // Each package gets its own helper and request, keyed by its thumbnail page id and its
            // package id cast to int.
            int contentPackageId = (int) cp.getContentPackageID();
            int thumbnailId = cp.getThumbnailPublicationPageID();
            TWImageDownloadHelper imageDownloadHelper = new TWImageDownloadHelper(this);
            imageDownloadHelper.downloadCoverThumbnail(thumbnailId, contentPackageId);
        }

    }

    private void setupViews() {
        Button btnSettings = (Button) findViewById(R.id.btnSettings);
        btnSettings.setTypeface(Typefaces.get(this, "fonts/FlandersArtSans-Regular.otf"));
        btnSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings do not open while a download runs; the tap is only logged.
                boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
                Log.d(TAG, "openSettings " + isDownloading);
                if (!isDownloading) {
                    startActivity(new Intent(FTHomeActivity.this, TWPreferencesActivity.class));
                }
            }
        });


        Button btnArchive = (Button) findViewById(R.id.btnArchive);
        btnArchive.setTypeface(Typefaces.get(this, "fonts/FlandersArtSans-Regular.otf"));
        btnArchive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openArchive();
            }
        });


        Button btnDownload = (Button) findViewById(R.id.btnDownload);
        btnDownload.setTypeface(Typefaces.get(this, "fonts/FlandersArtSans-Regular.otf"));
        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mCurrentCP is read at click time, so the tap acts on whichever package the cover
                // shows at that moment.
                downloadOrOpenContentPackage(mCurrentCP);
            }
        });

        RelativeLayout ftCoverLayout = (RelativeLayout) findViewById(R.id.ftCoverLayout);
        ftCoverLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadOrOpenContentPackage(mCurrentCP);
            }
        });
    }

    /**
     * Open the archive dialog
     */
    private void openArchive() {
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        Log.d(TAG, "openArchive " + isDownloading);
        if (!isDownloading) {

            FragmentManager fm = getSupportFragmentManager();

            final DSAArchiveDialogFragment archiveDialog = new DSAArchiveDialogFragment();

            Bundle args = new Bundle();
            // The archive dialog receives the stored download token and a fixed title through its
            // arguments.
            args.putString("DOWNLOAD_TOKEN", TWPreferencesHelper.getDownloadToken(this));
            args.putString("archive_title", "Archive");
            archiveDialog.setArguments(args);
            archiveDialog.setArchiveDialogListener(new DSAArchiveDialogFragment.onArchiveListener() {

                @Override
                public void onContentPackageSelected(int cpId) {
                    // Picking a package closes the dialog, looks the package up by id and
                    // downloads or opens it.
                    if (archiveDialog != null)
                        archiveDialog.dismiss();
                    ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(cpId, FTHomeActivity.this);
                    downloadOrOpenContentPackage(contentPackage);
                }

                @Override
                public void onContentPackageDeleted(int cpId) {

                    // After a delete the cover is rebuilt, since the deleted package may have been
                    // the latest one.
                    updateWithLatestContentPackage();
                }


            });
            archiveDialog.show(fm, "fragment_archive_dialog");
        }
    }

    /**
     * Update the UI with the latest Content Package
     */
    public void updateWithLatestContentPackage() {
        Log.e(TAG, "updateWithLatestContentPackage");

        ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
        Log.d(TAG, "contentPackage " + contentPackage);

        // When no package is stored, mCurrentCP keeps its previous value and the cover is left as
        // it is; the button state is still reset below.
        if (contentPackage != null) {
            mCurrentCP = contentPackage; // Save

            TextView txtNewspaperToday = (TextView) findViewById(R.id.txtNewspaperToday);
            Typeface tf = Typefaces.get(this, "fonts/FlandersArtSans-Light.otf");
            txtNewspaperToday.setTypeface(tf);

            txtNewspaperToday.setText(ContentPackageHelper.getFormattedPubicationDate(this, mCurrentCP.getContentPackagePublicationDate(), false).toUpperCase());
            txtNewspaperToday.setTextColor(getResources().getColor(R.color.black));

            AQuery aq = new AQuery(this);

            // Coverphoto
            int thumbnailId = mCurrentCP.getThumbnailPublicationPageID();
            int sessionId = TWPreferencesHelper.getIntvalue(this, "UD_SESSION_ID");
            int userId = TWPreferencesHelper.getIntvalue(this, "UD_USER_ID");

            // Falls back to "1.0" if the package info lookup fails.
            String appVersion = "1.0";
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            // The cover URL is the API base, a fixed "preview/398/570/" segment, then thumbnail
            // page id, app version, session id and user id. For example, thumbnail 12, version
            // 2.1, session 5 and user 7 give "<api base>preview/398/570/12/2.1/5/7".
            String imageDownloadUrl = TWApiClient.getApiUrl(this) + "preview/398/570/" + thumbnailId + "/" + appVersion + "/" + sessionId + "/" + userId;

            // AQuery loads the image into imgNewspaper while showing coverProgress; the two true
            // flags turn on its memory and file caches.
            aq.id(R.id.imgNewspaper).progress(R.id.coverProgress).image(imageDownloadUrl, true, true, 0, 0);

        }

        resetDownloadProgressStatus();
    }

    @Override
    public void updateForStartDownload() {
        Log.e(TAG, "start download");
        showDownloadProgress(true);
    }

    @Override
    public void updateProgress(float progress, int pageCount) {
        if (mDownloadProgressDialog != null) {
            // Progress is truncated to int and the maximum is reset to pageCount on every call;
            // for example, progress 3.7 with 20 pages shows 3 of 20.
            mDownloadProgressDialog.setProgress((int) progress);
            mDownloadProgressDialog.setMax(pageCount);
        } else {
            // If no dialog exists yet, for example after onResume dismissed it, one is created
            // with maximum 100, and the next update sets the real values.
            showDownloadProgress(true);
        }
    }

    @Override
    public void resetDownloadProgressStatus() {
        showDownloadProgress(false);
        updateButtonText();
    }

    private void updateButtonText() {
        if (mCurrentCP != null) {
            Button btnDownload = (Button) findViewById(R.id.btnDownload);
            btnDownload.setVisibility(View.VISIBLE);
            // The button reads OPEN for a downloaded package and DOWNLOAD otherwise, both
            // upper-cased.
            if (mCurrentCP.getContentPackageDownloaded()) {
                String btnDownloadText = this.getResources().getString(R.string.open).toUpperCase();
                btnDownload.setText(btnDownloadText);
            } else {
                String btnDownloadText = this.getResources().getString(R.string.download).toUpperCase();
                btnDownload.setText(btnDownloadText);
            }
        } else {
            ((Button) findViewById(R.id.btnDownload)).setVisibility(View.GONE);
        }
    }

    /**
     * Show or hide the download progress dialog
     *
     * @param show true to show the dialog, false to dismiss it
     */
    public void showDownloadProgress(boolean show) {
        if (show) {

            Log.e(TAG, "SHOW DOWNLOAD PROGRESS " + mDownloadProgressDialog);
            // The existing dialog is reused so repeated show calls do not stack dialogs. It cannot
            // be cancelled, so the user cannot close it during a download.
            if (mDownloadProgressDialog == null) {
                mDownloadProgressDialog = new ProgressDialog(this);
                mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadProgressDialog.setMessage(getString(R.string.downloading_newspaper));
                mDownloadProgressDialog.setCancelable(false);
                mDownloadProgressDialog.setProgress(0);
                mDownloadProgressDialog.setMax(100);
            }

            mDownloadProgressDialog.show();

        } else {
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }
        }
    }

    @Override
    public void openLiveNewsCategory(FTLiveNewsPackage liveNewsPackage) {
        Intent intent = new Intent(this, FTLiveNewsReaderActivity.class);
        // The package name shown in the grid is mapped back to a category identifier that the
        // reader activity receives.
        intent.putExtra("category", FTTileCategoryMapper.getIdentiferForDisplayName(liveNewsPackage.getPackageName()));
        startActivity(intent);
    }

}
