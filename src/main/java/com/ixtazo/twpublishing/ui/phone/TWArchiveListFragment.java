/*
 * Shows the archive of content packages as a list and takes a tap through to a reader. A tap on a
 * downloaded package, or on the one the application is downloading, opens it through the host
 * activity's OnArchiveListListener. Any other package goes through network and login checks and a
 * download initializer, then to the shared TWDownloadHelper, whose listener drives a progress
 * dialog and opens the reader once the first pages exist. A long click on a downloaded package
 * starts an action mode whose delete action runs a background task that removes the package's
 * files and database rows. mContentPackageToDownload, progressDialog and mReaderOpened are shared
 * by these steps, and mReaderOpened keeps the reader from being opened a second time in one flow.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWArchiveListAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWDownloadPublicationListHelper;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement OnArchiveListListener, because onAttach casts it and fails at
 * once if it does not.
 */
public class TWArchiveListFragment extends SherlockListFragment {

    private final static String TAG = "TWArchiveListFragment";

    // UI
    private ProgressDialog progressDialog;
    /**
     * Spinner shown while DeleteNewspapersTask runs; it is created in the task's onPreExecute and
     * dismissed in its onPostExecute.
     */
    private ProgressDialog mDeleteDialog;

    /**
     * Intent extra key under which downloadOrOpenContentPackage passes the package ID to
     * TWPhoneLoginActivity.
     */
    public static final String CONTENTPACKAGE_ID = "contentPackageId";

    // Data
    private ContentPackage mContentPackageToDownload;

    // Listener
    OnArchiveListListener mListener;

    // States
    private boolean mReaderOpened;
    /**
     * False until the first onDownloadProgress call replaces the spinner with a horizontal
     * progress dialog; updateForStartDownload resets it, so each download gets a new progress
     * dialog.
     */
    private boolean mProgressDownloadStarted;

    // Delete mode (newspapers)
    private ActionMode mMode;
    /**
     * Packages to delete. Each long click replaces this with a one-element list, so the delete
     * action removes only the last long-clicked package, and onPostExecute empties it again.
     */
    private ArrayList<ContentPackage> contentPackagesToDelete;

    /**
     * Sends an analytics event with a fixed category and action, the given label and value 0; used
     * for the login, open and download steps.
     */
    public void fireTrackerEvent(final String message) {
        AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(getActivity().getApplicationContext());
        analyticsUtils.trackEvent("Archief", "Click", message, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the contract check, so a host without the interface fails here with a
            // clear message rather than later when a reader should open.
            mListener = (OnArchiveListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArchiveListListener");
        }
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");

        // Sets the action bar to standard navigation with the archive title as its shown title.
        getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.phone_menu_archive));
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is loaded once. Later state changes, such as deletions, only show up through
        // notifyDataSetChanged on these same objects.
        List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackages(getActivity());

        // We create the adapter
        TWArchiveListAdapter archiveAdapter = new TWArchiveListAdapter(getActivity());
        archiveAdapter.setData(contentPackages);
        setListAdapter(archiveAdapter);

        // Rows do not take focus, so taps reach onListItemClick.
        getListView().setItemsCanFocus(false);

        // Multi-select mode for deleting newspapers
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setLongClickable(true);
        // A long click selects a package for deletion instead of opening it.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "LONG CLICK!!");
                final ContentPackage cp =  (ContentPackage) getListView().getItemAtPosition(position);
                // Boolean.TRUE.equals treats a null downloaded flag as not downloaded, so only
                // downloaded packages can be selected. Returning true consumes the long click.
                if (Boolean.TRUE.equals(cp.getContentPackageDownloaded())) {
                    contentPackagesToDelete = new ArrayList<ContentPackage>();
                    contentPackagesToDelete.add(cp);
                    // An action mode that is already open is reused; only the list of packages to
                    // delete changes.
                    if (mMode == null) {
                        mMode = getSherlockActivity().startActionMode(new ModeCallback());
                    }
                }
                return true;
            }
        });
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e(TAG, "view created");
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Close the multi-select mode
        if (mMode != null) {
            mMode.finish();
        }

        // Open the newspaper
        ContentPackage contentPackage = (ContentPackage) l.getAdapter().getItem(position);
        if (contentPackage != null) {

            boolean isDownloadingCurrentContentPackage = false;
            // Checks whether the tapped package is the one the application reports as downloading.
            // For example, if package 42 is downloading and 42 is tapped, it is opened even though
            // its downloaded flag is not set yet.
            if (((TWApplication) getActivity().getApplicationContext()).isDownloading() && ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() == contentPackage.getContentPackageID()) {
                isDownloadingCurrentContentPackage = true;
            }

            if ((contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) || isDownloadingCurrentContentPackage) {
                // Cleared so that openContentPackage may open the reader through its
                // alternate-version branch as well.
                mReaderOpened = false;
                openContentPackage(contentPackage);
            } else {
                // Only one download may run at a time, so a different package is refused while
                // another is downloading.
                if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                    new TWToast(getActivity(), R.string.downloading_in_progress).show();
                } else {
                    // When this check passes, the publication list is fetched first and
                    // downloadOrOpenContentPackage runs from its success callback; otherwise that
                    // step runs at once.
                    if (TWAppManager.hasPhoneCheckTabletOptimizedAvailable(getActivity())) {
                        downloadPublicationListForContentPackage(contentPackage);
                    } else {
                        downloadOrOpenContentPackage(contentPackage);
                    }
                }
            }
        }
    }

    /**
     * This class wraps the callbacks used for the contextual mode
     */
    private final class ModeCallback implements ActionMode.Callback {
        /**
         * Fills the contextual bar from the menu that holds the delete action.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
            inflater.inflate(R.menu.contextual_actions, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was left unchanged.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset the item selection
            for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                // Unchecks every row so no selection stays visible after the mode ends.
                getListView().setItemChecked(i, false);
            }

            // mMode is cleared only for its own mode, so the next long click can start a new one.
            if (mode == mMode) {
                mMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the delete item triggers the background delete; every item then finishes the
            // mode.
            if (item.getItemId() == R.id.cab_action_delete) {
                deleteSelectedItems();
            }
            mode.finish();
            return true;
        }
    }

    /**
     * Fetches the package's publication list. On success it continues to
     * downloadOrOpenContentPackage; on failure it shows a fixed message unless the fragment is
     * detached.
     */
    private void downloadPublicationListForContentPackage(final ContentPackage contentPackage) {

        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet).show();
            return;
        }
        TWDownloadPublicationListHelper publiationListDownloadHelper = new TWDownloadPublicationListHelper(getActivity());
        publiationListDownloadHelper.setOnPublicationListDownloadHelperListener(new TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener() {
            @Override
            public void onPublicationListDownloaded() {
                Log.e(TAG, "onPublicationList Downloaded SUCCESS");
                downloadOrOpenContentPackage(contentPackage);
            }

            @Override
            public void onApiException(TWApiException exception) {
                // The callback can arrive after the fragment has left its activity, and the toast
                // needs a context.
                if(getActivity() == null) {
                    return;
                }
                Log.e(TAG, "onPublicationList Downloaded FAILED " + exception.getMessage());
                new TWToast(getActivity(), "Er is geen papieren krant voor deze dag beschikbaar voor smartphones").show();
            }
        });
        // The package ID is narrowed from long to int here, as in the other helper calls in this
        // class.
        publiationListDownloadHelper.downloadPublicationListForContentPackage((int) contentPackage.getContentPackageID());
    }

    /**
     * Download or open the specified ContentPackage. If the ContentPackage was already downloaded, it is opened. Otherwise, it will be downloaded.
     * ContentPackage can be null.
     *
     * @param contentPackage
     */
    public void downloadOrOpenContentPackage(final ContentPackage contentPackage) {

        // Callbacks can call this after the fragment has been detached, so a missing activity ends
        // the flow here.
        if(getActivity() == null) {
            return;
        }

        if (contentPackage == null) {
            return;
        }

        // store the new contentPackage (can be the same)
        mContentPackageToDownload = contentPackage;

        boolean isDownloadingCurrentContentPackage = false;
        if (((TWApplication) getActivity().getApplicationContext()).isDownloading() && ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() == contentPackage.getContentPackageID()) {
            isDownloadingCurrentContentPackage = true;
        }

        if ((contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) || isDownloadingCurrentContentPackage) {
            // Even a downloaded or downloading package opens only once its first pages are
            // reported available; until then the user is told the download is in progress.
            if(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackage.getContentPackageID(), getActivity())) {
                mReaderOpened = false;
                openContentPackage(contentPackage);
            } else {
                new TWToast(getActivity(), R.string.downloading_in_progress).show();
            }

        } else {
            // Check network connection
            if (!TWUtils.haveNetworkConnection(getActivity())) {
                new TWToast(getActivity(), R.string.no_internet).show();
                return;
            }


            // If the helper refuses the download, the login activity is started with request code
            // 1 and the package ID, and onActivityResult continues the flow from its result.
            if (TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, getActivity())) {
                // user logged in
                mReaderOpened = false;
                // Cleared so that the download listener may open the reader once enough has been
                // downloaded.
                prepareDownloadForContentpackage(contentPackage);
            } else {
                // user not logged in, open login screen
                fireTrackerEvent("Login");
                Intent intent = new Intent(getActivity(), TWPhoneLoginActivity.class);
                intent.putExtra(CONTENTPACKAGE_ID, mContentPackageToDownload.getContentPackageID());
                startActivityForResult(intent, 1);
            }

        }

    }

    /**
     * Opens the publication for the preferred reader version, or the other version with a notice.
     * If neither is viewable, it sets the package's downloaded flag to false in the database.
     */
    void openContentPackage(final ContentPackage contentPackage) {

        int contentPackageID = (int) contentPackage.getContentPackageID();

        // HANDLE OPENING OF CONTENTPACKAGE
        TWDownloadHelper.DownloadMode readerVersion = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
        // Looks up the package's main publication for the preferred reader version; null means
        // there is none for that version.
        ContentPackagePublication preferedPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, readerVersion, getActivity());

        boolean isDownloadingCurrentContentPackage = false;
        if (((TWApplication) getActivity().getApplicationContext()).isDownloading() && ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() == contentPackage.getContentPackageID()) {
            isDownloadingCurrentContentPackage = true;
        }

        // Check if selected mode is available
        if (preferedPublication != null && ContentPackageHelper.isPublicationViewable(preferedPublication, getActivity()) || isDownloadingCurrentContentPackage) {
            if (readerVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                fireTrackerEvent("Open-PDF");

            } else {
                fireTrackerEvent("Open-TO");
            }
            openReplicaFragmentForContentPackage(contentPackage);
            resetButtonStatus();
            mReaderOpened = true;
        } else {

            // Check alternate reader version
            TWDownloadHelper.DownloadMode altReaderVersion = readerVersion == TWDownloadHelper.DownloadMode.DownloadModePDF ? TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized : TWDownloadHelper.DownloadMode.DownloadModePDF;
            ContentPackagePublication altPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, altReaderVersion, getActivity());


            if (altPublication != null && ContentPackageHelper.isPublicationViewable(altPublication, getActivity())) {
                // Open alt reader with error message
                if (readerVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    // The notice names the preferred version that was missing before the other one
                    // is opened.
                    new TWToast(getActivity(), R.string.paper_version_not_available).show();

                } else {
                    new TWToast(getActivity(), R.string.digital_version_not_available).show();
                }
                if (altReaderVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    fireTrackerEvent("Open-PDF");

                } else {
                    fireTrackerEvent("Open-TO");
                }
                // Unlike the preferred-version branch, this one opens the reader only if
                // mReaderOpened is still false.
                if (!mReaderOpened) {
                    openReplicaFragmentForContentPackage(contentPackage);
                    resetButtonStatus();
                    mReaderOpened = true;
                }


            } else {
                //mark content package as not downloaded, as neither the PDF nor the TO version appears to exist
                Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");

                // Saving false makes the next tap on this package take the download path instead
                // of trying to open it again.
                contentPackage.setContentPackageDownloaded(false);

                TWApplication twApplication = (TWApplication) getActivity().getApplicationContext();
                ContentPackageDao contentPackageDao = twApplication.daoSession.getContentPackageDao();
                contentPackageDao.update(contentPackage);


            }
        }

    }

    /**
     * Checks the network and that no other download runs, shows the spinner, then asks
     * TWDownloadInitializerHelper to prepare. Its success callback starts the real download; its
     * failure callback shows the error and removes the spinner.
     */
    private void prepareDownloadForContentpackage(final ContentPackage contentPackage) {

        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet).show();
            return;
        }

        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            new TWToast(getActivity(), R.string.downloading_only1).show();
            return;
        }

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
                startDownloadForContentPackage(contentPackage);
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (getActivity() == null) {
                    return;
                }

                // Uses the exception's own message when there is one, and a generic
                // download-failed text otherwise.
                if (exception != null) {
                    new TWToast(getActivity(), exception.getMessage()).show();
                } else {
                    new TWToast(getActivity(), R.string.download_failed).show();
                }
                resetButtonStatus();
            }
        });
        // The listener is registered and the spinner shown before the request starts, so the
        // spinner is visible while the initializer works.
        updateForStartDownload();
        downloadInitializerHelper.prepareDownload();

    }

    /**
     * Registers this fragment's downloadListener on the application-wide TWDownloadHelper before
     * starting, so progress, failure and completion are handled here.
     */
    private void startDownloadForContentPackage(ContentPackage contentPackage) {

        if (contentPackage == null || getActivity() == null) {
            Log.e(TAG, "CANNOT START DOWNLOAD");
            return;
        }

        // On the initializer path a spinner already exists, so this call only resets
        // mProgressDownloadStarted.
        updateForStartDownload();

        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
        downloadHelper.setOnDownloadHelperListener(downloadListener);
        downloadHelper.startDownload(contentPackage);
    }


    /**
     * Does nothing when no dialog exists, so every success and failure path can call it.
     */
    public void resetButtonStatus() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Resets the progress flag and shows a non-cancelable spinner only if no dialog exists, so
     * repeated calls keep a single dialog.
     */
    public void updateForStartDownload() {
        mProgressDownloadStarted = false;
        Log.d(TAG, "progressDialog " + progressDialog);
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getSherlockActivity().getString(R.string.download_started));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The fragment is passed to the listener's constructor, and the failure and completion
     * callbacks cast getParent() back to this fragment type.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<TWArchiveListFragment> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWArchiveListFragment>(this) {

        @Override
        public void onDownloadProgress(float progress, int totalToDownload) {
            // On the first progress report the spinner is swapped for a horizontal dialog; later
            // reports only update that dialog.
            if (!mProgressDownloadStarted) {
                // Remove old progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Show new progress dialog
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getSherlockActivity().getString(R.string.downloading_newspaper));
                progressDialog.setCancelable(false);
                progressDialog.show();
                mProgressDownloadStarted = true;
            }

            if (progressDialog != null) {
                // Progress is truncated to an int, and the maximum is set to the reported total
                // each time. For example, progress 12.7 with a total of 40 shows 12 of 40.
                progressDialog.setProgress((int) progress);
                progressDialog.setMax(totalToDownload);
            }
            Log.d(TAG, "progress " + progress + " readerOpened " + mReaderOpened);

            // Once progress reaches 20 and no reader is open, the reader opens as soon as the
            // first pages are available while the download goes on behind it. mReaderOpened then
            // stops later reports from opening it again.
            if (progress >= 20 && !mReaderOpened) {
                // Open the reader once the first pages are available
                int contentPackageId = (int) mContentPackageToDownload.getContentPackageID();
                if(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackageId, getActivity())) {

                    openReplicaFragmentForContentPackage(mContentPackageToDownload);
                    resetButtonStatus();

                    mReaderOpened = true;
                }
            }
        }

        @Override
        public void onDownloadFailed(TWApiException exception) {

            // The toast needs an attached activity, but the dialog is reset in every case.
            if(getActivity() != null) {
                if (exception != null) {
                    new TWToast(((TWArchiveListFragment) getParent()).getActivity(), exception.getMessage()).show();
                } else {
                    new TWToast(((TWArchiveListFragment) getParent()).getActivity(), R.string.download_failed).show();
                }
            }
            resetButtonStatus();
        }

        @Override
        public void onDownloadCompleted() {

            // Download is completed
            Log.d(TAG, "activity " + getParent());
            // Runs only if progress never opened the reader. It dismisses the dialog and opens the
            // package loaded again by its ID, rather than the object held in the field.
            if (!mReaderOpened) {

                progressDialog.dismiss();
                progressDialog = null;


                int contentPackageId = (int) mContentPackageToDownload.getContentPackageID();

                if (mContentPackageToDownload != null) {
                    openContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, ((TWArchiveListFragment) getParent()).getActivity()));
                }
            }
        }

        // The per-format completions need no action here; onDownloadCompleted handles the end of
        // the download.
        @Override
        public void onToDownloadComplete() {

        }

        @Override
        public void onPdfDownloadComplete() {

        }
    };

    // Delete selected items
    private void deleteSelectedItems() {
        // The delete runs off the UI thread and reads contentPackagesToDelete when it runs.
        new DeleteNewspapersTask().execute((Void) null);
    }

    /**
     * Represents an asynchronous delete newspaper papers task used to remove the selected newspapers.
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set when a delete step throws TWApiException; onPostExecute shows its message.
         */
        TWApiException mException;
        /**
         * Captured on the UI thread in onPreExecute, so doInBackground uses a stored context
         * instead of calling getActivity from the worker thread.
         */
        Activity mActivity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity = getActivity();

            // Shows an indeterminate spinner with no title while the delete runs.
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getSherlockActivity().getString(R.string.deleting_newspaper), true);
            mDeleteDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                // For each package it works out the HTML, unzip and advertisement paths, clears
                // each publication's files and database rows, then deletes those paths and saves
                // the package as not downloaded.
                for (final ContentPackage cp : contentPackagesToDelete) {
                    // Delete html
                    boolean nightEdition = TWAppManager.isNightEdition(mActivity);
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID((int)cp.getContentPackageID(), mActivity, nightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID((int)cp.getContentPackageID(), mActivity, nightEdition);
                    File fileAdvertise = ContentPackageHelper.advertiseFilePathForContentPackageID((int)cp.getContentPackageID(), mActivity);


                    // Delete PDF
                    if (cp.getPublications() != null) {
                        for (final ContentPackagePublication cpp : cp.getPublications()) {
                            // Cleanup containing pdf-files
                            File publicationFilePath = PublicationHelper.publicationFilePathForPublicationID((int)cpp.getPublicationID(), mActivity);

                            // A publication's files are removed before its database rows.
                            TWUtils.deleteRecursive(publicationFilePath);
                            final TWApplication application = (TWApplication) mActivity.getApplicationContext();
                            // Remove all content from database
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    // Delete PublicationPage
                                    DeleteQuery<PublicationPage> pageDeleteQuery = application.daoSession
                                            .getPublicationPageDao().queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(cpp.getPublicationID())).buildDelete();
                                    // These deletes leave cached entities attached to the session;
                                    // the clear() call at the end of the transaction empties that
                                    // cache.
                                    pageDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Delete PublicationPageContent
                                    DeleteQuery<PublicationPageContent> pageContentDeleteQuery = application.daoSession
                                          .getPublicationPageContentDao().queryBuilder().where(PublicationPageContentDao.Properties.PublicationID.eq(cpp.getPublicationID())).buildDelete();
                                    pageContentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Delete ContentItem
                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(cpp.getPublicationID())).list();

                                    for(Content content : contentArray)
                                    {
                                        DeleteQuery<ContentItem> contentItemDeleteQuery = application.daoSession
                                              .getContentItemDao().queryBuilder().where(ContentItemDao.Properties.ContentID.eq(content.getContentID())).buildDelete();

                                        contentItemDeleteQuery.executeDeleteWithoutDetachingEntities();
                                    }
                                    // Delete Content
                                    DeleteQuery<Content> contentDeleteQuery = application.daoSession
                                          .getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(cpp.getPublicationID())).buildDelete();

                                    contentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Mark contentpackagepublication as not downloaded
                                    ContentPackagePublicationDao cppDao = application.daoSession.getContentPackagePublicationDao();
                                    // The publication is marked not downloaded in the same
                                    // transaction as its row deletions.
                                    cpp.setDownloaded(false);
                                    cppDao.update(cpp);

                                    application.daoSession.clear();
                                }
                            };
                            // runInTx runs all the deletes and the publication update as one
                            // database transaction.
                            application.daoSession.runInTx(r);
                        }
                    }
                    // Cleanup containing html-files
                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(fileAdvertise);

                    cp.setContentPackageDownloaded(false);

                    TWApplication twApplication = (TWApplication) mActivity.getApplicationContext();
                    ContentPackageDao contentPackageDao = twApplication.daoSession.getContentPackageDao();
                    // Saves the cleared flag, so a later tap takes the download path for this
                    // package.
                    contentPackageDao.update(cp);

                 }
            } catch (TWApiException e) {
                mException = e;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            mDeleteDialog.dismiss();

            // Empties the selection and redraws the list; the deleted packages are the same
            // objects the adapter holds, so their new flag shows at once.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            ((TWArchiveListAdapter)getListAdapter()).notifyDataSetChanged();

            // Only a captured TWApiException produces a message; a successful delete shows none.
            if (mException != null) {
                new TWToast(getActivity(), mException.getMessage()).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        // Request code 1 is the login started in downloadOrOpenContentPackage. Result 2 continues
        // through the download initializer. Result 3 records in the application that this package
        // is downloading and then starts the download directly, without the initializer.
        if (requestCode == 1) {
            if (resultCode == 2) { // user logged in but no download has started
                mReaderOpened = false;
                prepareDownloadForContentpackage(mContentPackageToDownload);
            } else if (resultCode == 3) { // user logged in and a download has started
                mReaderOpened = false;
                // set some information
                ((TWApplication) getActivity().getApplicationContext()).setDownloading(true);
                ((TWApplication) getActivity().getApplicationContext()).setContentPackageIdDownloading((int) mContentPackageToDownload.getContentPackageID());
                startDownloadForContentPackage(mContentPackageToDownload);
            }
        }

    }


    /*
    ARCHIEF POPUP ACTIONS
     */

    // Replica reader
    private void openReplicaFragmentForContentPackage(final ContentPackage contentPackage) {

        // The host activity opens the reader; nothing happens if no listener has been attached.
        if (mListener != null) {
            mListener.openReplicaReaderForContentPackage(contentPackage);
        }
    }

    // INTERFACE
    public interface OnArchiveListListener {
        /**
         * Called each time a package is ready to read, whether from a tap, from download progress
         * or at download completion.
         */
        public void openReplicaReaderForContentPackage(ContentPackage contentPackage);
    }

}
