/*
 * Runs the main newspaper screen: a SlidingMenu holding SideMenuFragment on the left, and a
 * content area where HtmlFragment instances act as the cover (tag COVER_FRAGMENT) or the tablet
 * reader (tag READER_FRAGMENT). Startup and resume load the package list and the newest cover
 * thumbnail, then showLatest or verifyCP pick what to show for mCurrentContentPackageId, the
 * package every other method acts on. Choices that must wait for the cover are stored in three
 * flags before showCover and consumed one at a time by onCoverReady. Downloads run through the
 * shared TWDownloadHelper, whose listener can open the replica reader early once the first pages
 * exist.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWDownloadHelper.onDownloadHelperListener;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.TWImageDownloadHelper;
import com.ixtazo.twpublishing.api.TWImageDownloadHelper.onImageDownloadHelperListener;
import com.ixtazo.twpublishing.api.TWProfilesByTypeHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ProfilesByType;
import com.ixtazo.twpublishing.ui.SideMenuFragment;
import com.ixtazo.twpublishing.ui.TWHomeBaseActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWSupplementsActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneRegioActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.DSAArchiveDialogFragment.onArchiveListener;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Serves as the listener for three sources: HtmlFragment callbacks (cover and reader readiness,
 * download button, links, supplements), SideMenuFragment actions, and the profile lookup started
 * in onCreate.
 */
public class SideMenuMainActivity extends TWHomeBaseActivity implements HtmlFragment.onHtmlFragmentListener, SideMenuFragment.SideMenuActionListener, TWProfilesByTypeHelper.OnProfileListener {

    /**
     * Created and attached to the window in onCreate; toggle and showContent are the only ways the
     * rest of the class opens or closes it.
     */
    private SlidingMenu mSlidingMenu;
    protected SideMenuFragment mMenuFragment;
    /**
     * Container built by openReader for a new reader fragment. It is added invisible and only
     * becomes mReaderBehindLayout when that fragment calls onReady.
     */
    private FrameLayout mReaderTempLayout;
    /**
     * Container of the reader currently on screen. showCover and onReady remove it from
     * rootReaderLayout together with its fragment, so at most one reader container stays attached.
     */
    private FrameLayout mReaderBehindLayout;
    /**
     * Set in onReady from the READER_FRAGMENT tag and stays null until the first reader reports
     * ready, which is why openPageInNextGen and openFirstPageInNextGen do nothing before that.
     */
    private HtmlFragment mReaderFragment;

    /**
     * Not final: each openReader call gives it a fresh random value from 1 to 1000 (nextInt(1000)
     * yields 0..999, plus one). The value becomes the view id of mReaderTempLayout so the fragment
     * transaction can target that container.
     */
    private static int READER_BEHIND_ID = 0;
    private static final String COVER_FRAGMENT = "COVER_FRAGMENT";
    private static final String READER_FRAGMENT = "READER_FRAGMENT";
    private static final String TAG = "SideMenuMainActivity";

    /**
     * Set by refreshFromBackground; while true, the thumbnail step calls verifyCP instead of
     * showLatest. verifyCP and every failure path set it back to false.
     */
    private boolean mReturnFromBackground;
    /**
     * Id of the package the cover, reader and menu show. Zero means no package is known and the
     * placeholder cover is shown.
     */
    private int mCurrentContentPackageId;
    /**
     * One reference shared by the list reload, thumbnail, publication download and reader-opening
     * flows. Each flow assigns a new dialog to it, and the matching callbacks dismiss it and
     * usually null it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set before showCover and consumed in onCoverReady. That method checks this flag first, then
     * mOpenReaderAfterCover, then mOpenReplicaReaderAfterCover, and clears only the one it acts
     * on.
     */
    private boolean mDownloadAfterCoverOpen;
    private boolean mOpenReaderAfterCover;
    private boolean mOpenReplicaReaderAfterCover;


    // broadcastreceiver for updating the supplements badge and the preferred reader button
    private BroadcastReceiver receiver;

    /**
     * Download token as it was when it was last applied. onResume compares it with the stored
     * preference to detect a change made in another screen.
     */
    private String currentDownloadToken;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nb3_activity_main);


        // Snapshot taken before any list download, so the first onResume does not see a change and
        // reload the list a second time.
        currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);

        ArchiveHelper archiveHelper = new ArchiveHelper(this);
        // Archiving runs synchronously before the menu and the cover are built, so the list that
        // follows is read after it.
        archiveHelper.archiveContentPackages();

        // set the Behind View
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mMenuFragment = new SideMenuFragment();
            mMenuFragment.setListener(this);
            t.replace(R.id.frame, mMenuFragment);
            t.commit();
        } else {
            mMenuFragment = (SideMenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.frame);
        }

        // customize the SlidingMenu
        mSlidingMenu = new SlidingMenu(this);
        // TOUCHMODE_MARGIN lets a swipe open the menu only from the screen edge, leaving swipes
        // elsewhere to the cover and reader. SLIDING_WINDOW slides the whole window, action bar
        // included.
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

        // Set the behind view
        mSlidingMenu.setMenu(R.layout.frame);

        boolean internetAvailable = TWUtils.haveNetworkConnection(getApplicationContext());
        // Online, the list download triggers the thumbnail step and then showLatest. Offline,
        // showLatest works only from what the local database already holds.
        if (internetAvailable) {
            downloadContentPackageList();
            downloadSplashAdvertise();
        } else {
            Log.d(TAG, "no internet");

            showLatest();
        }



        IntentFilter filter = new IntentFilter();
        filter.addAction(TWHybridReaderActivity.UPDATE_SUPPLEMENTS_BADGE);
        filter.addAction(HtmlFragment.UPDATE_PREFERRED_READER_BUTTON_STATE);
        // Two broadcasts: a supplements badge refresh from the hybrid reader, and the preferred
        // reader state from HtmlFragment. The second is passed on only while a cover fragment
        // exists. The receiver is unregistered in onDestroy.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TWHybridReaderActivity.UPDATE_SUPPLEMENTS_BADGE.equals(action)) {
                    Log.e(TAG, "resume");
                    updateBadgeUnReadNonOptionalPublications();
                } else if (HtmlFragment.UPDATE_PREFERRED_READER_BUTTON_STATE.equals(action)) {
                    String readerVersion = intent.getStringExtra("preferredReaderButtonState");
                    HtmlFragment coverFragment = getCoverFragment();
                    if (coverFragment != null) {
                        coverFragment.setDownloadButtonState(readerVersion);
                    }
                }
            }
        };
        registerReceiver(receiver, filter);


        // Runs asynchronously; the result comes back through onProfileFetched and is passed to the
        // menu fragment if there is one.
        TWProfilesByTypeHelper helper = new TWProfilesByTypeHelper(getApplicationContext(), this);
        helper.getProfileByType();



        restoreSubscriptions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The results come from the supplements screen. RESULT_OPEN opens the chosen supplement,
        // RESULT_DOWNLOAD offers to download it first, and a publication id of 0 is ignored.
        switch (requestCode) {
            case TWSupplementsActivity.SUPPLEMENT_SELECT:
                if (resultCode == TWSupplementsActivity.RESULT_OPEN) {
                    long publicationID = data.getLongExtra("SelectedPublication", 0);
                    Log.d(TAG, "publicationID " + publicationID);
                    if (publicationID != 0) {
                        openReplicaReaderWithPublicationId(publicationID);
                    }
                } else if (resultCode == TWSupplementsActivity.RESULT_DOWNLOAD) {
                    long publicationID = data.getLongExtra("SelectedPublication", 0);
                    Log.d(TAG, "publicationID " + publicationID);
                    if (publicationID != 0) {
                        showSupplementNotDownloadedDialog(publicationID);
                    }
                }

                break;
            default:
                break;
        }
        // The base class gets every result, including SUPPLEMENT_SELECT results already handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the window goes away. It can still be showing if a
        // download or reader callback has not finished.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Pairs with registerReceiver in onCreate; any path that skipped registration would make
        // this call fail.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the token check may start a list reload, and resetDownloadButtonStatus
        // then redraws the cover for the package that is current at that moment.
        checkIfNeedToDownloadContentPackages();
        checkAppUpdate();
        resetDownloadButtonStatus();


    }

    /**
     * Redraws the cover without its download button when only the replica exists. Example: a
     * downloaded package with no tablet-optimized publication and an available PDF calls
     * showCover(false); any other mix leaves the cover untouched.
     */
    private void resetDownloadButtonStatus() {
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);
        if (contentPackage != null) {
            boolean contentPackageDownloaded = contentPackage.getContentPackageDownloaded();
            boolean toAvailable = ContentPackageHelper.toPublicationAvailable(contentPackage, this);
            boolean replicaAvailable = ContentPackageHelper.pdfPublicationsAvailable(contentPackage, this);
            Log.e(TAG, "downloaded " + contentPackageDownloaded + " to " + toAvailable + " replica " + replicaAvailable);
            if (contentPackageDownloaded && !toAvailable && replicaAvailable) {
                showCover(false);
            }
        }
    }

    private void checkIfNeedToDownloadContentPackages() {
        boolean internetAvailable = TWUtils.haveNetworkConnection(this);
        if (internetAvailable) {
            // Case is ignored in the comparison, so a token that differs only in letter case does
            // not count as changed.
            boolean downloadTokenChanged = currentDownloadToken.equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this)) == false;
            boolean downloadTokenUpdateRequired = TWUtils.haveNetworkConnection(this) && downloadTokenChanged;
            if (downloadTokenUpdateRequired) {
                updateWithNewDownloadToken();
            }
        }
    }

    private void updateWithNewDownloadToken() {
        // The dialog is dismissed by either callback of downloadContentPackageList. The snapshot
        // is updated before the reload so the next onResume does not start it again.
        mProgressDialog = ProgressDialog.show(this, "", "Regio wordt aangepast");
        currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);
        downloadContentPackageList();
    }

    /**
     * The View parameter fits the signature of an android:onClick handler; the view itself is not
     * used.
     */
    public void openSlideMenu(View view) {
        this.toggle();
    }

    /**
     * Ignores every title set on the activity.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "MAIN ON NEW INTENT " + intent);
    }

    @Override
    public void refreshFromBackground() {
        Log.i(TAG, "activities REFRESH BACKGROUND!!");
        boolean internetAvailable = TWUtils.haveNetworkConnection(getApplicationContext());
        // Starts the chain session, then package list, then thumbnail without a loading dialog,
        // then verifyCP. Offline nothing happens and the flag stays as it was.
        if (internetAvailable) {
            mReturnFromBackground = true;
            openNewSession();
        } else {
            Log.d(TAG, "no internet");
        }
    }

    /**
     * METHODS FOR CONTENT PACKAGE LIST DOWNLOAD ------------------------------------------------------------------------
     */
    private void openNewSession() {

        TWSessionHelper sessionHelper = new TWSessionHelper(this);
        sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {

            @Override
            public void onOpenNewSessionFinished() {
                Log.d(TAG, "open new session finished");
                downloadContentPackageList();
            }

            @Override
            public void onApiException(TWApiException e) {
                mReturnFromBackground = false;
            }
        });
        sessionHelper.openNewSession();
    }

    /**
     * Offline it only clears the background flag. Online the list is fetched, then the thumbnail
     * step runs with a loading dialog on a normal start and without one on return from background.
     * Errors only dismiss the dialog, so nothing new is shown.
     */
    private void downloadContentPackageList() {
        Log.d(TAG, "downloadContentPackageList!");
        boolean internetAvailable = TWUtils.haveNetworkConnection(this);
        if (!internetAvailable) {

            mReturnFromBackground = false;
        } else {

            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper
                    .setOnContentPackageDownloaderHelperListener(new onContentPackageDownloaderHelperListener() {

                        @Override
                        public void onContentPackageListFinished() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();

                                mProgressDialog = null;
                            }
                            if (mReturnFromBackground) {
                                downloadLatestThumb(false);
                            } else {
                                downloadLatestThumb();
                            }
                        }

                        @Override
                        public void onApiException(TWApiException e) {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }

                    });
            contentPackageHelper.downloadContentPackageList(false);
        }
    }

    /**
     * Tells the user about a newer package once per package id. Example: current 5, latest 7,
     * stored value 6: 6 < 7, so 7 is saved and the dialog opens if package 7 is not downloaded. On
     * the next check the stored 7 is not below 7, so there is no second dialog. A current id of 0
     * counts as up to date.
     */
    private void verifyCP() {
        ContentPackage latestContentPackage = ContentPackageHelper.latestContentPackage(this);
        if (latestContentPackage != null) {
            int latestContentPackageId = (int) latestContentPackage.getContentPackageID();

            // check if the CP we have is the latest CP
            // mCurrentContentPackageId == 0 --> there is no thumbnail
            boolean userHasLatestCP = mCurrentContentPackageId == 0 || mCurrentContentPackageId == latestContentPackageId;
            if (!userHasLatestCP) {
                Log.d(TAG, "inform user");
                int informedUserAboutNewCP = TWPreferencesHelper.getIntvalue(this, "InformedUserAboutNewCP");
                Log.d(TAG, "latestInformedCpId " + informedUserAboutNewCP);
                if (informedUserAboutNewCP < latestContentPackageId) {
                    TWPreferencesHelper.saveIntValue(this, latestContentPackageId, "InformedUserAboutNewCP");
                    if (!latestContentPackage.getContentPackageDownloaded()) {
                        Log.d(TAG, "show dialog - not yed downloaded");
                        showDialogNewCP();
                    } else {
                        Log.d(TAG, "already downloaded");
                    }
                } else {
                    Log.d(TAG, "already informed about newer CP");
                }
            } else {
                Log.d(TAG, "we have the latest CP");
            }
            // Ends the background refresh cycle whenever a latest package exists. With no package
            // the flag stays set.
            mReturnFromBackground = false;
        }
    }

    private void showDialogNewCP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Er is een nieuwe editie beschikbaar.")
                .setTitle("Nieuwe editie beschikbaar")
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The latest package is read again when the button is clicked, not when
                        // the dialog was built, so a list change in between is taken into account.
                        ContentPackage latestContentPackage = ContentPackageHelper.latestContentPackage(SideMenuMainActivity.this);
                        int latestCpId = (int) latestContentPackage.getContentPackageID();
                        openOrDownloadContentPackage(latestCpId, true);
                    }
                })
                .setNegativeButton("Annuleer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    private void showSupplementNotDownloadedDialog(final long publicationId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.main_this_supplement_is_not_downloaded_yet))
                .setPositiveButton(getString(R.string.main_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        downloadPublicationWithId(publicationId);
                    }
                })
                .setNegativeButton(getString(R.string.main_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Looks up a single publication row by id in the greenDAO session held by the application,
     * then starts its download with a progress dialog.
     */
    public void downloadPublicationWithId(long publicationId) {
        final TWApplication application = (TWApplication) getApplicationContext();
        final ContentPackagePublication publication = application.daoSession.getContentPackagePublicationDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();
        startDownloadPublication(publication);
    }

    /**
     * Only one download may run in the whole app; while one runs the user gets a toast and nothing
     * starts. Otherwise the listener is put on the shared TWDownloadHelper instance, the same one
     * startDownloadForContentPackage gives downloadListener to, and the dialog is shown before the
     * download starts.
     */
    private void startDownloadPublication(final ContentPackagePublication publication) {
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
        TWApplication application = (TWApplication) getApplicationContext();
        if (application.isDownloading()) {
            new TWToast(this, R.string.downloading_only1).show();
        } else {
            downloadHelper
                    .setOnDownloadHelperListener(new onDownloadHelperListener<SideMenuMainActivity>(this) {

                        @Override
                        public void onDownloadProgress(float percentage, int maxVal) {
                            // A publication counts as a newspaper when its title format matches
                            // the replica title format, ignoring case.
                            boolean isNewsPaper = publication.getPublicationTitleFormat().toLowerCase
                                    ().equalsIgnoreCase(TWAppManager.getReplicaPublicationTitleFormat(SideMenuMainActivity.this));
                            // While a newspaper is above 20 percent and no reader is open, each
                            // tick checks for the first pages instead of moving the bar. Once they
                            // exist the reader opens early: the main publication through
                            // openContentPackageForReaderMode in PDF mode, any other through
                            // openReplicaReaderWithPublicationId.
                            if (percentage > 20.f && !mReaderOpened && isNewsPaper) {
                                long contentPackageId = publication.getContentPackageID();
                                long pubId = publication.getPublicationID();
                                boolean firstPagesDownloaded = ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackageId, pubId,
                                        SideMenuMainActivity.this);
                                if (firstPagesDownloaded) {
                                    new TWToast(SideMenuMainActivity.this, R.string.progress_open_newspaper).show();

                                    ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId,
                                            SideMenuMainActivity.this);
                                    mProgressDialog.dismiss();
                                    if ("main".equalsIgnoreCase(publication.getPublicationType())) {
                                        openContentPackageForReaderMode(contentPackage, TWDownloadHelper.DownloadMode.DownloadModePDF);
                                    } else {
                                        openReplicaReaderWithPublicationId(pubId);
                                    }
                                }
                            } else {
                                // Example: percentage 37.5 with maxVal 100 sets the bar to 37 of
                                // 100. The cast drops the fraction.
                                mProgressDialog.setProgress((int) percentage);
                                mProgressDialog.setMax(maxVal);
                            }
                        }

                        @Override
                        public void onDownloadFailed(TWApiException e) {
                            if (e != null) {
                                new TWToast(getParent(), e.getMessage()).show();
                            }
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onToDownloadComplete() {
                        }

                        @Override
                        public void onPdfDownloadComplete() {
                        }

                        // Marks the publication downloaded and writes it back, so later checks of
                        // getDownloaded see it. Then it opens the replica reader for
                        // newspaper-format publications and the tablet reader otherwise.
                        @Override
                        public void onDownloadCompleted() {
                            // The dialog is dismissed first; any exception from that is caught so
                            // the database update and the reader opening still run.
                            try {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            } catch (Exception e) {
                                new TWApiException(e.getMessage());

                            }
                            TWApplication application = (TWApplication) SideMenuMainActivity.this.getApplicationContext();
                            ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
                            publication.setDownloaded(true);
                            publicationDao.update(publication);
                            new TWToast(getParent(), R.string.download_finished).show();
                            boolean isNewsPaper = publication.getPublicationTitleFormat().toLowerCase().equalsIgnoreCase(TWAppManager.getReplicaPublicationTitleFormat
                                    (SideMenuMainActivity.this));
                            if (isNewsPaper) {
                                openReplicaReaderWithPublicationId(publication.getPublicationID());
                            } else {
                                openReader(true);
                            }
                        }
                    });

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage("Downloading " + publication.getPublicationName());
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            downloadHelper.startDownloadPublication(publication);

        }
    }

    /**
     * COVER THUMB METHODS ---------------------------------------------------------------------*
     */

    private void downloadLatestThumb() {
        downloadLatestThumb(true);
    }

    /**
     * The thumbnail is fetched only when its file is missing and the package has a nonzero
     * thumbnail id. With no package both ids stay 0, so nothing is fetched and the else branch
     * decides what to show.
     */
    private void downloadLatestThumb(boolean showLoading) {
        Log.d(TAG, "downloadLatestThumb");

        ContentPackage latestContentPackage = ContentPackageHelper.latestContentPackage(this);
        int contentPackageId = 0;
        int thumbnailId = 0;
        if (latestContentPackage != null) {
            contentPackageId = (int) latestContentPackage.getContentPackageID();
            thumbnailId = latestContentPackage.getThumbnailPublicationPageID();
        }

        // download the thumb image of the latest cp if we don't have it yet
        File thumbFile = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(contentPackageId, this);
        if (!thumbFile.exists() && thumbnailId != 0) {

            if (showLoading) {
                mProgressDialog = ProgressDialog.show(this, "", "Downloaden afbeelding");
            }

            TWImageDownloadHelper downloadHelper = new TWImageDownloadHelper(this);
            downloadHelper.setOnDownloadHelperParserListener(new onImageDownloadHelperListener() {

                @Override
                public void onImageDownloaded() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // After the newest thumbnail arrives on a normal start, the cover is shown
                    // first and only then are the thumbnails of all other packages requested.
                    if (mReturnFromBackground) {
                        verifyCP();
                    } else {
                        showLatest();
                        downloadCoverThumbsForAllContentPackages();
                    }
                }

                @Override
                public void onImageDownloadFailed(TWApiException e) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // A failed thumbnail does not block the screen: the background cycle ends and
                    // the cover is shown without the image.
                    mReturnFromBackground = false;
                    showLatest();
                    downloadCoverThumbsForAllContentPackages();
                }
            });
            downloadHelper.downloadCoverThumbnail(thumbnailId, contentPackageId);
        } else {
            if (mReturnFromBackground) {
                Log.d(TAG, "we have the latest cover >- verifyCP");
                verifyCP();
            } else {
                showLatest();
            }
        }

    }

    /**
     * Requests one thumbnail per stored package with no listener and no filter on thumbnail id.
     * The calls are fired and not waited on, and the caller continues at once.
     */
    private void downloadCoverThumbsForAllContentPackages() {
        List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackages(this);
        for (ContentPackage cp : contentPackages) {
            int contentPackageId = (int) cp.getContentPackageID();
            int thumbnailId = cp.getThumbnailPublicationPageID();
            TWImageDownloadHelper downloadHelper = new TWImageDownloadHelper(this);
            downloadHelper.downloadCoverThumbnail(thumbnailId, contentPackageId);
        }
    }


    /**
     * Decides what the main area shows for the newest package. A new id updates the menu, then a
     * downloaded tablet edition queues the tablet reader, or a downloaded replica queues the
     * replica reader, each behind a cover without button. A downloaded package with neither ready
     * changes nothing, and an undownloaded one gets a cover with button. An unchanged id only
     * returns the loaded reader to page one; no package gives the placeholder cover with id 0.
     */
    public void showLatest() {
        Log.e(TAG, "showLatest!!");
        ContentPackage latestContentPackage = ContentPackageHelper.latestContentPackage(this);
        if (latestContentPackage != null) {
            int latestContentpackageId = (int) latestContentPackage.getContentPackageID();
            if (mCurrentContentPackageId != latestContentpackageId) {
                mCurrentContentPackageId = latestContentpackageId;
                updateSlideMenuWithLatestCP();
                Log.e(TAG, "SHOW LATEST " + mCurrentContentPackageId);
                boolean downloaded = latestContentPackage.getContentPackageDownloaded();
                boolean toAvailable = ContentPackageHelper.toPublicationAvailable(latestContentPackage, this);
                boolean replicaAvailable = ContentPackageHelper.pdfPublicationsAvailable(latestContentPackage, this);
                boolean toPublicationDownloaded = ContentPackageHelper.isPublicationDownloaded(mCurrentContentPackageId,
                        TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, this);
                boolean replicaPublicationDownloaded = ContentPackageHelper.isPublicationDownloaded(mCurrentContentPackageId,
                        TWDownloadHelper.DownloadMode.DownloadModePDF, this);
                if (downloaded) {
                    if (toAvailable && toPublicationDownloaded) {
                        mOpenReaderAfterCover = true;
                        showCover(false);
                    } else {
                        // only the replica is downloaded
                        if (replicaPublicationDownloaded && replicaAvailable) {
                            Log.e(TAG, "open replica!");
                            mOpenReplicaReaderAfterCover = true;
                            showCover(false);
                        }
                    }
                } else {
                    showCover();
                }
            } else {
                Log.e(TAG, "LATEST ALREADY OPEN!!");
                openFirstPageInNextGen();
            }
        } else {
            Log.e(TAG, "NO CP --> SHOW PLACEHOLDER COVER");
            mCurrentContentPackageId = 0;
            showCover();
        }

    }

    /**
     * Sends the current package id, not necessarily the latest one, to the menu fragment.
     */
    private void updateSlideMenuWithLatestCP() {
        if (mMenuFragment != null) {
            mMenuFragment.setContentPackageId(mCurrentContentPackageId);
        }
    }

    /**
     * OPEN / SHOW CONTENT METHODS ----------------------------------------------------------------------------
     */
    private void showCover() {
        showCover(true);
    }

    /**
     * Builds the cover arguments from mCurrentContentPackageId, always with publicationId 0. An
     * existing cover is updated in place; otherwise a new one replaces the content of
     * content_frame.
     */
    private void showCover(boolean showDownloadButton) {
        showCoverProgress(true);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("showCover", true);
        bundle.putInt("contentPackageId", mCurrentContentPackageId);
        bundle.putInt("publicationId", 0);
        bundle.putBoolean("showDownloadButton", showDownloadButton);

        // check if we need to update
        HtmlFragment coverFragment = (HtmlFragment) supportFragmentManager.findFragmentByTag(COVER_FRAGMENT);
        boolean newCover = false;
        if (coverFragment == null) {
            Log.e(TAG, "create new cover");
            newCover = true;
            // create a new cover
            coverFragment = new HtmlFragment();
            coverFragment.setArguments(bundle);
            transaction.replace(R.id.content_frame, coverFragment, COVER_FRAGMENT);
        } else {
            Log.e(TAG, "update cover");
            coverFragment.updateWithArguments(bundle);
        }

        // Any open reader is taken down in the same transaction: its container leaves
        // rootReaderLayout and its fragment is removed, so the cover is not drawn behind a stale
        // reader.
        if (mReaderBehindLayout != null) {
            mReaderBehindLayout.setVisibility(View.GONE);
            RelativeLayout rootReader = (RelativeLayout) findViewById(R.id.rootReaderLayout);
            rootReader.removeView(mReaderBehindLayout);
            mReaderBehindLayout = null;
            HtmlFragment readerFragment = (HtmlFragment) supportFragmentManager.findFragmentByTag(READER_FRAGMENT);
            transaction.remove(readerFragment);
        }
        // commitAllowingStateLoss is used because this runs from download and network callbacks
        // that can arrive after the activity state was saved.
        transaction.commitAllowingStateLoss();
        // A new cover stays invisible until it calls onCoverReady, which makes content_frame
        // visible again.
        if (newCover) {
            findViewById(R.id.content_frame).setVisibility(View.INVISIBLE);
        }

        ((ImageView) findViewById(R.id.slideBtn)).bringToFront();
    }


    /**
     * Opens the tablet-optimized publication of the current package; with no such publication (id
     * 0) nothing happens. The reader is loaded off screen in a new container at index 0 of
     * rootReaderLayout, the bottom of its stacking order, and the spinner started here is closed
     * in onReady.
     */
    private void openReader(boolean showLoadingIndicator) {
        Log.e(TAG, "OPEN READER");
        int tabletOptimizedPublicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(this,
                mCurrentContentPackageId);
        if (tabletOptimizedPublicationId != 0) {

            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.showDownloadProgress(false);
                coverFragment.showDownloadButton(true);
            }
            if (showLoadingIndicator) {
                showLoadingReader(true);
            }

            TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
            // Reports the open before the fragment is built, so the report is sent even if the
            // reader never calls onReady.
            httpRequest.reportOpenNewspaper(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mCurrentContentPackageId);

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            Bundle bundle = new Bundle();
            bundle.putBoolean("showCover", false);
            bundle.putInt("contentPackageId", mCurrentContentPackageId);
            bundle.putInt("publicationId", tabletOptimizedPublicationId);

            HtmlFragment readerFragment = new HtmlFragment();
            readerFragment.setArguments(bundle);

            mReaderTempLayout = new FrameLayout(this);
            mReaderTempLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            READER_BEHIND_ID = new Random().nextInt(1000) + 1;
            mReaderTempLayout.setId(READER_BEHIND_ID);
            mReaderTempLayout.setVisibility(View.INVISIBLE);

            RelativeLayout rootReader = (RelativeLayout) findViewById(R.id.rootReaderLayout);
            rootReader.addView(mReaderTempLayout, 0);

            // Targets the container by its random id. The container was added to the hierarchy
            // just above, so the id can be found when the transaction runs.
            transaction.replace(READER_BEHIND_ID, readerFragment, READER_FRAGMENT);
            transaction.commitAllowingStateLoss();
        } else {
            Log.e(TAG, "publicationId IS ZEROOOOO!!");
        }
    }

    /**
     * The id must exist in the local database, because the package's fields are read without a
     * null check. Switching to another id updates the menu and marks the call as coming from the
     * archive.
     */
    public void openOrDownloadContentPackage(int contentPackageId, boolean showLoadingIndicator) {
        boolean inArchive = false;
        if (mCurrentContentPackageId != contentPackageId) {
            mCurrentContentPackageId = contentPackageId;
            inArchive = true;
            updateSlideMenuWithLatestCP();
        }

        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, this);
        boolean downloaded = contentPackage.getContentPackageDownloaded();
        boolean toAvailable = ContentPackageHelper.toPublicationAvailable(contentPackage, this);
        boolean replicaAvailable = ContentPackageHelper.pdfPublicationsAvailable(contentPackage, this);
        DownloadMode preferedReaderVersion = TWPreferencesHelper.getPreferedReaderVersion(this);
        boolean toPublicationDownloaded = ContentPackageHelper.isPublicationDownloaded(contentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, this);
        boolean replicaPublicationDownloaded = ContentPackageHelper.isPublicationDownloaded(contentPackageId, DownloadMode.DownloadModePDF,
                this);
        // Example: package 12 downloaded, PDF preferred, replica available but not downloaded.
        // mDownloadAfterCoverOpen is set and showCover(false) runs; onCoverReady then calls
        // download(). A package that is not downloaded always takes this download route.
        if (downloaded) {
            // ALREADY DOWNLOADED
            if (preferedReaderVersion == DownloadMode.DownloadModeTabletOptimized) {
                // ...and AVAILABLE
                if (toAvailable) {
                    if (toPublicationDownloaded) {
                        Log.d(TAG, "openOrDownload - TO available and preferred");
                        // When the package did not change, the menu is still open over the current
                        // content, so it is closed before the reader is queued.
                        if (!inArchive) {
                            mSlidingMenu.showContent();
                            // we need to slide the menu back
                            Log.e(TAG, "openOrDownload - TO ready already open - slide the menu back");
                        }
                        Log.e(TAG, "openOrDownload - is new CP - open TO reader");
                        mOpenReaderAfterCover = true;
                        showCover(false);
                    } else {
                        Log.d(TAG, "openOrDownload - TO in this CP is not downloaded - open cover and download TO!");
                        mDownloadAfterCoverOpen = true;
                        showCover(true);
                    }
                } else {
                    Log.d(TAG, "openOrDownload - TO in this CP is not available - just open cover");
                    showCover(true);
                }
            } else if (preferedReaderVersion == DownloadMode.DownloadModePDF) {
                if (replicaAvailable) {

                    if (replicaPublicationDownloaded) {
                        Log.d(TAG, "openOrDownload - replica is available and downloaded - show cover and open");
                        mOpenReplicaReaderAfterCover = true;
                    } else {
                        Log.d(TAG, "openOrDownload - replica is not available and needs to be downloaded: show cover and download");
                        mDownloadAfterCoverOpen = true;
                    }
                    showCover(false);
                } else {
                    Log.d(TAG, "openOrDownload - replica in this CP is not available - just open cover");
                    showCover(true);
                }
            } else {
                // open the cover for now
                Log.d(TAG, "openOrDownload - TO or replica not available - show cover");
                showCover(true);
            }
        } else {
            Log.d(TAG, "openOrDownload - CP not downloaded - open cover and download!");
            mDownloadAfterCoverOpen = true;
            showCover(true);
        }
    }

    /**
     * Only a deletion of the package on screen redraws it, as a cover with download button; the id
     * itself is kept.
     */
    private void refreshAfterDeletion(int contentPackageId) {
        Log.e(TAG, "refreshAfterDeletion " + contentPackageId);
        if (mCurrentContentPackageId == contentPackageId) {
            showCover();
        }
        updateSlideMenuWithLatestCP();
    }

    /**
     * The cover spinner starts only if a download can really begin (online and none running).
     * downloadCP is called either way and handles the offline case itself.
     */
    private void download() {
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);
        if (contentPackage != null) {
            boolean internet = TWUtils.haveNetworkConnection(this);
            boolean shouldStartDownload = internet && !((TWApplication) getApplicationContext()).isDownloading();
            if (shouldStartDownload) {
                showCoverProgress(true);
            }
            downloadCP(contentPackage);
        }

    }

    /**
     * Offline gives a toast and resets the cover spinner. Both main-publication checks are always
     * evaluated because of the non-short-circuit |. If either is present, the preferred reader
     * opens; otherwise the download is prepared when allowed, or the paywall opens.
     */
    @Override
    public void downloadCP(ContentPackage contentPackage) {
        boolean internetAvailable = TWUtils.haveNetworkConnection(this);
        if (!internetAvailable) {
            new TWToast(this, R.string.no_internet).show();
            downloadFailed();
        } else {
            // Stored before any branch so later base-class steps such as the paywall can refer to
            // this package.
            mContentPackageToDownload = contentPackage;
            boolean fullPdfPublicationDownloaded = ContentPackageHelper.mainPdfPublicationDownloaded(contentPackage, this);
            boolean fullTOPublicationDownloaded = ContentPackageHelper.mainTOPublicationDownloaded(contentPackage, this);
            if (fullPdfPublicationDownloaded | fullTOPublicationDownloaded) {
                DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(this);
                switch (mode) {
                    case DownloadModePDF:
                        openReplicaReader();
                        break;
                    case DownloadModeTabletOptimized:
                        openNextGenReader();
                        break;
                    default:
                        // Reached only for a preference other than PDF or tablet-optimized; it
                        // falls back to the same download or paywall choice as when nothing is
                        // downloaded.
                        if (TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, this)) {
                            prepareDownloadForContentpackage(contentPackage);
                        } else {
                            openPayWall(contentPackage);
                        }
                        break;
                }
            } else {
                if (TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, this)) {
                    prepareDownloadForContentpackage(contentPackage);
                } else {
                    // show paywall
                    openPayWall(contentPackage);

                }
            }
        }

    }

    /**
     * Does nothing when no cover fragment exists, for example before the first showCover.
     */
    private void showCoverProgress(boolean show) {
        HtmlFragment coverFragment = getCoverFragment();
        if (coverFragment != null) {
            coverFragment.showDownloadProgress(show);
        }
    }

    /**
     * All package downloads report through downloadListener, which replaces any per-publication
     * listener set earlier on the shared helper. The helper gets true for setDownloadNightEdition
     * before it starts.
     */
    @Override
    protected void startDownloadForContentPackage(ContentPackage contentPackage) {
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
        downloadHelper.setOnDownloadHelperListener(downloadListener);
        boolean openReaderAfterDownload = true;
        downloadHelper.setDownloadNightEdition(openReaderAfterDownload);
        downloadHelper.startDownload(contentPackage);
    }

    /**
     * Closing the paywall without buying leaves no download running, so the cover spinner is reset
     * the same way as after a failure.
     */
    @Override
    protected void payWallClosed() {
        downloadFailed();
    }

    @Override
    protected void downloadFailed() {
        resetDownloadProgressStatus();
    }

    /**
     * Keeps the cover spinner running while the paywall is shown; payWallClosed resets it.
     */
    @Override
    protected void payWallOpened() {
        Log.d(TAG, "paywall open");
        showCoverProgress(true);
    }

    /**
     * View interactions
     * ---------------------------------------------------------------------------------------
     */
    public void openHome() {
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        Log.d(TAG, "openArchive " + isDownloading);
        if (!isDownloading) {
            showLatest();
            toggle();
        } else {
            new TWToast(this, R.string.downloading_in_progress).show();
        }
    }

    @Override
    public void openArchive(int archiveId) {
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        Log.d(TAG, "openArchive " + isDownloading);
        if (!isDownloading) {
            toggle();
            FragmentManager fm = getSupportFragmentManager();
            final DSAArchiveDialogFragment archiveDialog = new DSAArchiveDialogFragment();
            Bundle bundle = new Bundle();
            String token = TWPreferencesHelper.getDownloadToken(this);
            bundle.putString("DOWNLOAD_TOKEN", token);
            bundle.putString("archive_title", getResources().getString(R.string.archive));
            archiveDialog.setArguments(bundle);
            archiveDialog.setArchiveDialogListener(new onArchiveListener() {
                @Override
                public void onContentPackageSelected(int contentPackageId) {
                    if (archiveDialog != null) {
                        archiveDialog.dismiss();
                    }
                    openOrDownloadContentPackage(contentPackageId, true);
                }

                @Override
                public void onContentPackageDeleted(int contentPackageId) {
                    refreshAfterDeletion(contentPackageId);
                }
            });
            archiveDialog.show(fm, "fragment_archive_dialog");
        } else {
            new TWToast(this, R.string.downloading_in_progress).show();
        }

    }

    @Override
    public void openSettings() {
        // When no download runs the menu is toggled twice before the preferences screen starts;
        // while downloading it is toggled once and a toast shows.
        toggle();
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        Log.d(TAG, "openSettings " + isDownloading);
        if (!isDownloading) {
            toggle();
            startActivity(new Intent(this, TWPreferencesActivity.class));
        } else {
            new TWToast(this, R.string.downloading_in_progress).show();
        }
    }

    /**
     * If the stored download token differs when the user comes back, onResume reloads the package
     * list for the new token.
     */
    public void openRegioSettings() {
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        if (!isDownloading) {
            toggle();
            Intent regioIntent = new Intent(this, TWPhoneRegioActivity.class);
            startActivity(regioIntent);
        } else {
            new TWToast(this, R.string.downloading_in_progress).show();
        }
    }

    @Override
    public void openReplicaReader() {

        final ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(mCurrentContentPackageId,
                DownloadMode.DownloadModePDF, this);
        if (mainPublication == null) {
            new TWToast(this, "Papieren krant is niet beschikbaar").show();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            return;
        }
        boolean viewable = ContentPackageHelper.isPublicationViewable(mainPublication, this);
        boolean shouldStartPdfDownload = !viewable && !ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(mainPublication.getContentPackageID(),
                mainPublication.getPublicationID(), this);
        if (shouldStartPdfDownload) {
            downloadPublicationWithId(mainPublication.getPublicationID());
        } else {
            TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
            httpRequest.reportOpenNewspaper(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mCurrentContentPackageId);
            openReaderActivity(mCurrentContentPackageId, DownloadMode.DownloadModePDF.ordinal(), null);
            mSlidingMenu.showContent();
        }
    }

    /**
     * Setting mReaderOpened stops both progress listeners from opening the reader a second time.
     * The id is sent as an int extra, so it must fit in an int.
     */
    public void openReplicaReaderWithPublicationId(final long supplementId) {
        mReaderOpened = true;
        TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
        httpRequest.reportOpenNewspaper(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mCurrentContentPackageId);
        HashMap<String, Integer> extras = new HashMap<String, Integer>();
        extras.put(TWHybridReaderActivity.PUBLICATION_ID, (int) supplementId);
        openReaderActivity(mCurrentContentPackageId, DownloadMode.DownloadModePDF.ordinal(), extras);
    }

    @Override
    public void openNextGenReader() {
        final ContentPackagePublication tabletOptimized = ContentPackageHelper.mainPublicationForContentPackage(mCurrentContentPackageId,
                DownloadMode.DownloadModeTabletOptimized, this);
        if (tabletOptimized == null) {
            new TWToast(this, "Tablet krant is niet beschikbaar").show();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            showCoverProgress(false);
            return;
        }
        if (tabletOptimized.getDownloaded()) {
            openOrDownloadContentPackage(mCurrentContentPackageId, true);
        } else {
            downloadPublicationWithId(tabletOptimized.getPublicationID());
        }
    }

    // NB3: open page in the currently loaded next gen reader
    public void openPageInNextGen(int pageId) {
        // Works only after a reader has reported ready through onReady; the menu is toggled to
        // reveal the page.
        if (mReaderFragment != null) {
            mReaderFragment.openAtPage(pageId);
            toggle();
        }
    }

    // NB3: open first page in the currently loaded next gen reader
    public void openFirstPageInNextGen() {
        if (mReaderFragment != null) {
            mReaderFragment.openFirstPage();
            toggle();
        }
    }

    @Override
    public void startDownload() {
        download();
    }

    /**
     * Looks the cover up by tag on each call instead of keeping a reference, so a fragment
     * re-created by the fragment manager is found; null when none is attached.
     */
    public HtmlFragment getCoverFragment() {
        HtmlFragment coverFragment = (HtmlFragment) getSupportFragmentManager().findFragmentByTag(COVER_FRAGMENT);
        return coverFragment;
    }

    public HtmlFragment getReaderFragment() {
        HtmlFragment readerFragment = (HtmlFragment) getSupportFragmentManager().findFragmentByTag(READER_FRAGMENT);
        return readerFragment;
    }

    @Override
    public void resetDownloadProgressStatus() {
        HtmlFragment coverFragment = getCoverFragment();
        if (coverFragment != null) {
            coverFragment.showDownloadProgress(false);
        }
    }

    /**
     * The reader calls this when loaded. The cover frame is hidden, and if a new container exists
     * the previous reader fragment and its view are removed before the new one becomes the visible
     * reader. The spinner from openReader is closed at the end.
     */
    @Override
    public void onReady() {
        findViewById(R.id.content_frame).setVisibility(View.GONE);
        if (mReaderTempLayout != null) {
            if (mReaderBehindLayout != null) {
                getSupportFragmentManager().beginTransaction().remove(mReaderFragment).commitAllowingStateLoss();
                RelativeLayout rootReader = (RelativeLayout) findViewById(R.id.rootReaderLayout);
                rootReader.removeView(mReaderBehindLayout);
            }
            // Read by tag because openReader replaced into the container under READER_FRAGMENT;
            // this is the only place mReaderFragment is set.
            mReaderFragment = (HtmlFragment) getSupportFragmentManager().findFragmentByTag(READER_FRAGMENT);
            mReaderBehindLayout = mReaderTempLayout;
        }
        if (mReaderBehindLayout != null) {
            mReaderBehindLayout.setVisibility(View.VISIBLE);
        }

        showLoadingReader(false);

    }

    private void showLoadingReader(boolean show) {
        if (show) {
            // Each call creates a new non-cancelable dialog and replaces the shared reference;
            // false dismisses and clears whatever dialog that reference holds.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Uw krant wordt geopend");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    @Override
    public void openUrl(String url) {
        Intent webviewIntent = new Intent(this, TWWebviewActivity.class);
        webviewIntent.putExtra(TWWebviewActivity.WEB_URL, url);
        startActivity(webviewIntent);
    }

    @Override
    public void openImageViewer(ArrayList<TWContentItem> content, int openIndex) {
        Log.d(TAG, "openImageViewer " + (content != null ? content.size() : 0));
        // A null or empty list opens nothing. The ArrayList is sent as a Serializable extra, so
        // its elements must be serializable.
        if (content != null && content.size() > 0) {
            Intent intent = new Intent(this, TWImageViewerActivity.class);
            intent.putExtra("images", content);
            intent.putExtra("from_nightedition", true);
            intent.putExtra("open_index", openIndex);
            startActivity(intent);
        }
    }

    /**
     * Called when the cover has loaded. content_frame becomes visible again, then at most one
     * queued action runs, each flag cleared before acting so a second ready call does not repeat
     * it. Example: after openOrDownloadContentPackage set mDownloadAfterCoverOpen, the first call
     * downloads and later calls do nothing.
     */
    @Override
    public void onCoverReady() {
        findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
        if (mDownloadAfterCoverOpen) {
            mDownloadAfterCoverOpen = false;
            download();
        } else if (mOpenReaderAfterCover) {
            mOpenReaderAfterCover = false;
            openReader(true);
        } else if (mOpenReplicaReaderAfterCover) {
            mOpenReplicaReaderAfterCover = false;
            // The cover that just reported ready is expected to be attached, so it is used without
            // a null check.
            HtmlFragment coverFragment = getCoverFragment();
            coverFragment.showReadButton(true);
            openReplicaReader();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds a fixed key and value before the base class writes its own state, so the saved
        // bundle always holds at least this entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


    public void toggle() {
        mSlidingMenu.toggle();
    }

    /**
     * Uses plain commit, not commitAllowingStateLoss, so this must run while the activity state
     * can still change. The menu closes 50 ms later through a Handler bound to the calling
     * thread's looper, after the replace has been queued.
     */
    public void switchContent(Fragment contentFragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, contentFragment).commit();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mSlidingMenu.showContent();
            }
        }, 50);
    }

    // start an activity (contact, webpage, mail etc)
    public void openIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the action bar's up button, opens or closes the menu and counts as handled; every
        // other item goes to the base class.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    // --------------------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------//

    @Override
    public void goBack() {
    }

    /**
     * These reader callbacks are accepted and ignored.
     */
    @Override
    public void categoryChanged(String categoryIdentifier) {
    }

    // sharing methods
    @Override
    public void shareArticle(TWShareObject social) {
    }

    // --------------------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------//
    // METHODS FOR SideMenuFragment.SideMenuActionListener

    @Override
    public void onHomeClicked() {
        openHome();
    }

    @Override
    public void onArchiveClicked() {
        // The menu's archive entry always passes 0.
        openArchive(0);
    }

    @Override
    public void onRegioClicked() {
        openRegioSettings();
    }

    @Override
    public void onSettingsClicked() {
        openSettings();
    }

    @Override
    public void onOpenSupplementClicked(ContentPackagePublication publication) {
        Log.d(TAG, "CLICKED " + publication.getDownloaded());
        // The user is asked to download only when the supplement is neither downloaded nor has its
        // first pages; either one is enough to open it in the replica reader.
        if (!publication.getDownloaded() && !ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(publication.getContentPackageID(),
                publication.getPublicationID(), this)) {
            showSupplementNotDownloadedDialog(publication.getPublicationID());
        } else {
            openReplicaReaderWithPublicationId(publication.getPublicationID());
        }
    }

    @Override
    public void onNextGenClicked() {
        openNextGenReader();
    }

    @Override
    public void onReplicaClicked() {
        openReplicaReader();
    }

    @Override
    public void onUrlClicked(String url) {
        Intent intent = new Intent(this, TWWebviewActivity.class);
        intent.putExtra(TWWebviewActivity.WEB_URL, url);
        openIntent(intent);
    }

    @Override
    public void onPublicationPageIdClicked(int publicationPageId) {
        openPageInNextGen(publicationPageId);
    }

    /**
     * Links reported by an HtmlFragment are sent to the menu; without a menu fragment they are
     * dropped.
     */
    @Override
    public void sendLinksToClient(HtmlLinks htmlLinks) {
        if (mMenuFragment != null) {
            mMenuFragment.setHtmlLinks(htmlLinks);
        }
    }

    @Override
    public void onProfileFetched(ProfilesByType profileByType) {
        if (mMenuFragment != null) {
            mMenuFragment.setProfilesByType(profileByType);
        }
    }

    /**
     * Matches supplement names against the prefix, ignoring case, then opens the first downloaded
     * match. If none is downloaded it offers to download the first match; with no match it shows
     * the supplements overview. Example: prefix "Sport" matches "sport weekly" and "Sports Guide";
     * if only the second is downloaded, that one opens.
     */
    @Override
    public void showSupplementWithPrefix(String prefix) {
        Log.e(TAG, "showSupplementWithPrefix " + prefix);
        List<ContentPackagePublication> supplementsForContentPackageId = PublicationHelper.getAllPdfSupplementsForContentPackageId(mCurrentContentPackageId, this);
        List<ContentPackagePublication> foundSupplementsWithPrefix = new ArrayList<ContentPackagePublication>();
        for (ContentPackagePublication contentPackagePublication : supplementsForContentPackageId) {
            if (contentPackagePublication.getPublicationName().toLowerCase().startsWith(prefix.toLowerCase())) {
                foundSupplementsWithPrefix.add(contentPackagePublication);
            }
        }
        if (foundSupplementsWithPrefix.size() > 0) {
            ContentPackagePublication downloadedPublication = null;
            for (ContentPackagePublication cp : foundSupplementsWithPrefix) {
                if (cp.getDownloaded()) {
                    downloadedPublication = cp;
                    break;
                }
            }
            if (downloadedPublication != null) {
                // open the selected publication
                openReplicaReaderWithPublicationId(downloadedPublication.getPublicationID());
            } else {
                showSupplementNotDownloadedDialog(foundSupplementsWithPrefix.get(0).getPublicationID());

            }
        } else {
            Log.e(TAG, "show supplements overview!");
            openSupplementsActivity();
        }
    }

    /**
     * SUPPLEMENT_SELECT is what onActivityResult matches. The package id is sent as a Long, and the
     * transition animation is suppressed.
     */
    private void openSupplementsActivity() {
        // Sending the id as a Long picks the long overload of putExtra; the screen then reads a
        // long extra.
        Intent intent = new Intent(this, TWSupplementsActivity.class);
        intent.putExtra("CONTENTPACKAGE_ID", Long.valueOf(mCurrentContentPackageId));
        startActivityForResult(intent, TWSupplementsActivity.SUPPLEMENT_SELECT);
        overridePendingTransition(0, 0);
    }


    @Override
    public void getSupplementsNotOpenedValue() {
        Log.e(TAG, "getSupplementsNotOpenedValue!!");
        updateSupplementsNotOpenedInNextGen();
    }

    /**
     * Does nothing without a reader. No supplements gives (0, false). Otherwise the unread count
     * is sent with true, for example 3 gives (3, true) and none gives (0, true).
     */
    private void updateSupplementsNotOpenedInNextGen() {
        if (getReaderFragment() != null) {
            HtmlFragment readerFragment = getReaderFragment();

            List<ContentPackagePublication> pdfSupplementsForContentPackageId = PublicationHelper.getAllPdfSupplementsForContentPackageId(
                    mCurrentContentPackageId, this);

            if (pdfSupplementsForContentPackageId != null && pdfSupplementsForContentPackageId.size() > 0) {
                int numberOfUnreadPublications = PublicationHelper.getUnreadAndNonOptionalSupplementsForContentPackageId(mCurrentContentPackageId, this);
                if (numberOfUnreadPublications > 0) {
                    readerFragment.setSupplementsNotOpenedValue(numberOfUnreadPublications, true);
                } else {
                    readerFragment.setSupplementsNotOpenedValue(0, true);
                }
            } else {
                readerFragment.setSupplementsNotOpenedValue(0, false);
            }
        }
    }

    /**
     * Run from the supplements broadcast: the menu and the reader badge are refreshed for the same
     * current package.
     */
    private void updateBadgeUnReadNonOptionalPublications() {
        Log.d(TAG, "updateBadgeUnReadNonOptionalPublications!");
        updateSlideMenuWithLatestCP();
        updateSupplementsNotOpenedInNextGen();
    }


    // ------------------------------------------------------------------------------------------------
// METHODS FOR DOWNLOAD HELPER LISTENER ---------------------------------------------------------------------------------------

    protected final onDownloadHelperListener<TWHomeBaseActivity> downloadListener = new onDownloadHelperListener<TWHomeBaseActivity>(this) {

        // Listener for whole-package downloads. It updates the cover's percentage and can open the
        // replica early. When only the preferred version may be downloaded, the replica opens
        // early only if PDF is preferred, or tablet is preferred but no tablet edition exists;
        // with a tablet edition the tablet reader waits for onToDownloadComplete. Without that
        // limit the replica opens early only when no tablet edition exists.
        @Override
        public synchronized void onDownloadProgress(float perc, int totalMax) {
            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.updateDownloadProgress((int) perc);
            }

            boolean toAvailable = TWDownloadHelper.getInstance(getApplicationContext()).toPublicationsAvailable();
            boolean pdfAvailable = TWDownloadHelper.getInstance(getApplicationContext()).replicaPublicationsAvailable();


            // we can only download the preferred
            if (TWAppManager.canOnlyDownloadPreferredReaderVersion(getApplicationContext())) {
                if (TWPreferencesHelper.getPreferedReaderVersion(getApplicationContext()) == DownloadMode.DownloadModePDF) {
                    // preferred is paper - paper avaiable -> open paper
                    if (pdfAvailable) {
                        Log.d(TAG, "preferred is paper - paper avaiable - open replica");
                        openReplicaWithProgress(perc, coverFragment);
                    }
                } else if (TWPreferencesHelper.getPreferedReaderVersion(getApplicationContext()) == DownloadMode.DownloadModeTabletOptimized) {
                    if (pdfAvailable && !toAvailable) {
                        // preferred is tablet - paper avaiable - no NG -> open
                        // paper
                        Log.d(TAG, "preferred is tablet - paper avaiable - no NG available - open replica");
                        openReplicaWithProgress(perc, coverFragment);
                    } else if (TWPreferencesHelper.getPreferedReaderVersion(getApplicationContext()) == DownloadMode.DownloadModeTabletOptimized
                            && toAvailable) {
                        // preferred is tablet - NG available -> wait for full TO download

                    }
                }
            } else {
                // no TO available: open the replica if it's available

                if (!toAvailable && !toAvailable && pdfAvailable) {
                    Log.d(TAG, "preferred is tablet - only paper avaiable - open paper");
                    openReplicaWithProgress(perc, coverFragment);
                }
            }
        }

        // Example: at 25 percent with no reader open and the first pages present, the main PDF
        // publication is opened. When a cover exists its spinner stops and this listener is taken
        // off the helper, so later progress ticks no longer reach it. The cover then shows the
        // read button instead of the download button.
        private void openReplicaWithProgress(float perc, HtmlFragment coverFragment) {
            if (perc > 20.f && !mReaderOpened) {
                // check if we have the first pages
                boolean firstPagesAreDownloadedForContentPackageId = ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(
                        mCurrentContentPackageId, SideMenuMainActivity.this);
                if (firstPagesAreDownloadedForContentPackageId) {
                    ContentPackagePublication contentPackagePublication = ContentPackageHelper.mainPublicationForContentPackage(mCurrentContentPackageId,
                            DownloadMode.DownloadModePDF, SideMenuMainActivity.this);
                    if (contentPackagePublication != null) {
                        if (coverFragment != null) {
                            coverFragment.showDownloadProgress(false);
                            TWDownloadHelper.getInstance(getApplicationContext()).setOnDownloadHelperListener(null);
                        }
                        openReplicaReaderWithPublicationId(contentPackagePublication.getPublicationID());
                        if (coverFragment != null) {
                            coverFragment.showReadButton(true);
                            coverFragment.showDownloadButton(false);
                        }

                    } else {
                        Log.e(TAG, "publication is null");
                    }
                }
            }
        }

        // Restores the cover's download button so the user can retry. The toast shows the
        // exception's message, or a generic failure text when there is no exception.
        @Override
        public void onDownloadFailed(TWApiException e) {
            Log.e(TAG, "MAIN download failed");
            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.showDownloadProgress(false);
                coverFragment.showDownloadButton(true);
            }
            if (e != null) {
                new TWToast(SideMenuMainActivity.this, e.getMessage()).show();
            } else {
                new TWToast(SideMenuMainActivity.this, R.string.download_failed).show();
            }
        }

        // Only the cover spinner is reset; opening a reader is left to the progress and
        // partial-completion callbacks.
        @Override
        public void onDownloadCompleted() {
            Log.i(TAG, "download complete");
            resetDownloadProgressStatus();
        }

        // Under the preferred-version limit, a user who prefers PDF but whose package has only a
        // tablet edition gets a toast, and the tablet reader opens only if that edition exists.
        // Without the limit it always opens; openReader itself does nothing when no tablet
        // publication id is found.
        @Override
        public void onToDownloadComplete() {
            Log.i(TAG, "TO download complete");
            if (TWAppManager.canOnlyDownloadPreferredReaderVersion(getApplicationContext())) {
                boolean pdfPublicationAvailable = ContentPackageHelper.pdfPublicationsAvailableForContentPackageId(mCurrentContentPackageId, SideMenuMainActivity.this);
                boolean toPublicationAvailable = ContentPackageHelper.toPublicationAvailableForContentPackageId(mCurrentContentPackageId, SideMenuMainActivity.this);
                DownloadMode prefererDownloadMode = TWPreferencesHelper.getPreferedReaderVersion(getApplicationContext());
                if (prefererDownloadMode == DownloadMode.DownloadModePDF && toPublicationAvailable && !pdfPublicationAvailable) {
                    new TWToast(SideMenuMainActivity.this, R.string.paper_version_not_available).show();
                }
                if (toPublicationAvailable) {
                    openReader(true);
                } else {
                    Log.d(TAG, "no TO publication available");
                }
            } else {
                openReader(true);
            }
        }

        @Override
        public void onPdfDownloadComplete() {
        }
    };

}
