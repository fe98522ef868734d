/*
 * Shows a dialog grid of the content packages for one download token. Tapping a cell opens that
 * package; a multi-choice action mode lets the user select several packages and delete their
 * downloaded data. update() loads the packages through ContentPackageHelper into a
 * CustomArchiveGridAdapter. ModeCheckedListener collects the checked packages in
 * contentPackagesToDelete, and the delete menu item hands that list to DeleteNewspapersTask. The
 * task removes publication files and database rows in the background, flags each package as not
 * downloaded, then calls the onArchiveListener once per package. That listener is called without a
 * null check, so setArchiveDialogListener must run before any tap or deletion.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.CustomArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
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
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DSAArchiveDialogFragment extends DialogFragment {

    protected static final String TAG = "DSAArchiveDialogFragment";
    /**
     * Argument key for the dialog title. When arguments exist, its value replaces the default
     * title, even if the key is absent and the value is null.
     */
    public static final java.lang.String ARCHIVE_TITLE = "archive_title";
    /**
     * Read from the "DOWNLOAD_TOKEN" argument. It stays null when there are no arguments and is
     * passed unchanged to ContentPackageHelper.
     */
    private String mDownloadToken;

    private ActionMode mActionMode;
    /**
     * Holds the packages checked in the current selection. It is replaced by a new list when the
     * action mode ends and again after a deletion.
     */
    ArrayList<ContentPackage> contentPackagesToDelete;
    private onArchiveListener mListener;
    /**
     * Opened in the task's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog mDeleteDialog;

    /**
     * Sends an event with category "Archive", action "Click", the given label and a value of 0. It
     * needs an attached activity.
     */
    public void fireTrackerEvent(String actionName) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click", actionName, 0);
    }

    public void setArchiveDialogListener(onArchiveListener listener) {
        mListener = listener;
    }

    public interface onArchiveListener {
        /**
         * Event called when a content package was deleted
         *
         * @param contentPackageId
         */
        public void onContentPackageDeleted(int contentPackageId);

        /**
         * Event called when a content package needs to be opened
         *
         * @param contentPackageId
         */
        public void onContentPackageSelected(int contentPackageId);
    }

    private GridView gridview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.layout_archive_dialog, container);
        String title = getResources().getString(R.string.archive);

        // With arguments present, the title always comes from ARCHIVE_TITLE, so a missing key
        // gives a null title rather than the default.
        if (getArguments() != null) {
            mDownloadToken = getArguments().getString("DOWNLOAD_TOKEN");
            title = getArguments().getString(ARCHIVE_TITLE);
        }

        getDialog().setTitle(title);
        gridview = (GridView) root.findViewById(R.id.gridview);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // While an action mode is held, a tap toggles the cell's checked look. Otherwise
                // the tapped package's id is sent to the listener so it can be opened.
                if (mActionMode != null) {
                    ((CheckableCellLayout) v).toggle();
                    ((CheckableCellLayout) v).invalidate();
                } else {
                    ContentPackage cp = ((CustomArchiveGridAdapter) gridview.getAdapter()).getItem(position);
                    mListener.onContentPackageSelected((int) cp.getContentPackageID());
                }

            }
        });
        // mode multi-selection
        gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        // In MULTIPLE_MODAL mode a long press starts the action mode, and ModeCheckedListener then
        // receives every check change.
        gridview.setMultiChoiceModeListener(new ModeCheckedListener());

        // Created here so the list exists before the first check event.
        contentPackagesToDelete = new ArrayList<ContentPackage>();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        update();
    }

    /**
     * Update the grid archive
     */
    public void update() {
        // Each call builds a new adapter from a fresh database load. An IllegalArgumentException
        // from the load is only printed, and the grid keeps its previous adapter.
        try {
            Log.e(TAG, "update archive for downloadtoken " + mDownloadToken);

            List<ContentPackage> list = ContentPackageHelper.getAllContentPackagesForDownloadToken(getActivity(), mDownloadToken);

            CustomArchiveGridAdapter gridAdapter = new CustomArchiveGridAdapter(getActivity(), list);
            gridview.setAdapter(gridAdapter);
            ((CustomArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the package id; it does not download or open anything.
     */
    public void downloadOrOpenContentPackage(ContentPackage cp, int position) {
        Log.e(TAG, "download " + cp.getContentPackageID());

    }

    public class ModeCheckedListener implements AbsListView.MultiChoiceModeListener {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode starts a fresh list, so a later selection never carries packages
            // over from an earlier one.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // modify the context menu
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_archive_menu, menu);
            mode.setTitle(R.string.archive_delete_title);
            mode.setSubtitle(R.string.archive_delete_subtitle);
            // Returning true lets the action mode start with the inflated delete menu.
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            // Only menu_delete is handled: it deletes, returns true and closes the mode. Any other
            // item returns false.
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    fireTrackerEvent("Remove");
                    // deleteSelectedItems constructs the task, whose field initializer captures
                    // the current list, before mode.finish() triggers onDestroyActionMode and
                    // replaces contentPackagesToDelete. Calling these in the other order would
                    // give the task an empty list.
                    deleteSelectedItems();
                    result = true;
                    mode.finish();
                    break;

                default:
                    break;
            }
            return result;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // Show the selection count and keep track of the packages to delete
            int selectCount = gridview.getCheckedItemCount();
            // The subtitle resource is a format string filled with the checked count; with three
            // cells checked, the argument is 3.
            mode.setSubtitle(String.format(getResources().getString(R.string.archive_delete_subtitle), selectCount));

            if (contentPackagesToDelete == null) {
                contentPackagesToDelete = new ArrayList<ContentPackage>();
            }

            ContentPackage cp = ((CustomArchiveGridAdapter) gridview.getAdapter()).getItem(position);

            // A package is added or removed only if it is not the one being downloaded, or if no
            // download is running. For example, while package 12 is downloading, checking its cell
            // marks it but never queues it for deletion. Removal depends on ContentPackage
            // equality through List.remove(Object).
            if (cp.getContentPackageID() != ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading()
                    || ((TWApplication) getActivity().getApplicationContext()).isDownloading() == false) {

                if (checked)
                    contentPackagesToDelete.add(cp);
                else
                    contentPackagesToDelete.remove(cp);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false signals that the menu was not changed.
            return false;
        }

    }

    /**
     * Delete selected archive items
     */
    private void deleteSelectedItems() {

        // The single null argument is never read by doInBackground.
        new DeleteNewspapersTask().execute((Void) null);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Log.e(TAG, "on cancel");
    }

    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        TWApiException mException;
        /**
         * The activity and the selection list are captured when the task is constructed, so the
         * background work keeps using them even if the fragment's fields change later.
         */
        private final FragmentActivity mActivity = getActivity();
        private final List<ContentPackage> mPackages = contentPackagesToDelete;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // ProgressDialog.show creates and displays an indeterminate dialog with an empty
            // title.
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_newspaper), true);
            mDeleteDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                // Each package is handled in order. First come each publication's files and its
                // database rows, then the package's HTML5 directory, then its publication rows,
                // and finally the package is flagged as not downloaded.
                for (final ContentPackage cp : mPackages) {
                    int cpID = (int) cp.getContentPackageID();

                    // delete all the publications one by one for the content package
                    if (cp.getPublications() != null) {
                        for (final ContentPackagePublication publication : cp.getPublications()) {

                            // The publication's directory is resolved from its ID and deleted
                            // recursively before its database rows are removed.
                            File path = PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), mActivity);
                            TWUtils.deleteRecursive(path);

                            final TWApplication application = (TWApplication) mActivity.getApplicationContext();

                            // Passed to runInTx, so the deletes and the update for one publication
                            // commit together or are rolled back together.
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    // Rows are removed in this order: pages, page contents, then
                                    // the content items of each content, then the contents
                                    // themselves. Items are deleted first because they are found
                                    // through the content rows' IDs; deleting the contents first
                                    // would leave nothing to look the items up by.
                                    DeleteQuery<PublicationPage> deleteQuery = application.daoSession.getPublicationPageDao().queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq((publication.getPublicationID()))).buildDelete();
                                    deleteQuery.executeDeleteWithoutDetachingEntities();


                                    DeleteQuery<PublicationPageContent> deletePageContentQuery = application.daoSession.getPublicationPageContentDao().queryBuilder().where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    deletePageContentQuery.executeDeleteWithoutDetachingEntities();

                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq((publication.getPublicationID()))).list();
                                    for (Content content : contentArray) {
                                        DeleteQuery<ContentItem> deleteContentItemQuery = application.daoSession.getContentItemDao().queryBuilder().where(ContentItemDao.Properties.ContentID.eq((content.getContentID()))).buildDelete();
                                        deleteContentItemQuery.executeDeleteWithoutDetachingEntities();
                                    }

                                    DeleteQuery<Content> deleteContentQuery = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq((publication.getPublicationID()))).buildDelete();
                                    deleteContentQuery.executeDeleteWithoutDetachingEntities();

                                    ContentPackagePublicationDao dao = application.daoSession.getContentPackagePublicationDao();
                                    // The publication row is flagged as not downloaded and saved
                                    // inside the same transaction.
                                    publication.setDownloaded(false);
                                    dao.update(publication);

                                    // executeDeleteWithoutDetachingEntities leaves the deleted
                                    // entities in the session's identity cache, so clear() drops
                                    // them before later reads.
                                    application.daoSession.clear();
                                }
                            };

                            application.daoSession.runInTx(r);

                        }
                    }


                    // delete the files
                    TWApplication application = (TWApplication) mActivity.getApplicationContext();

                    // delete the regular files

                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mActivity, cpID));

                    // delete the publications
                    DeleteQuery<ContentPackagePublication> deleteQuery = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq((cp.getContentPackageID()))).buildDelete();
                    // Removes every ContentPackagePublication row whose ContentPackageID matches
                    // this package, including the rows just flagged above.
                    deleteQuery.executeDeleteWithoutDetachingEntities();

                    // The package row itself is kept and only flagged as not downloaded, then
                    // saved.
                    cp.setContentPackageDownloaded(false);

                    ContentPackageDao dao = application.daoSession.getContentPackageDao();
                    dao.update(cp);

                }
            } catch (TWApiException e) {
                // A TWApiException stops the loop. Packages already processed stay deleted, the
                // rest are skipped, and false is returned.
                mException = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed whatever the result.
            mDeleteDialog.dismiss();

            // notify the listener for each deleted item
            for (ContentPackage cp : mPackages) {
                // Every captured package is reported, including those skipped after a failure,
                // because this loop does not check the result.
                mListener.onContentPackageDeleted((int) cp.getContentPackageID());
            }
            // The selection is reset and the current adapter is told to redraw its data.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            ((CustomArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();

            // On failure, the exception's message is shown as a toast after the listener calls.
            if (mException != null) {
                new TWToast(getActivity(), mException.getMessage()).show();
            }
        }

    }

}
