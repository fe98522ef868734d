/*
 * Archives downloaded content packages. Each entry point fills the shared contentPackagesToDelete
 * list, then starts a background task that deletes files and database rows. The task reads that
 * list on a worker thread, and onPostExecute replaces it with an empty list, so each call
 * overwrites whatever the previous one chose. mIsAutoArchiving decides whether
 * DeleteNewspapersTask notifies the listener when it ends. Two entry points, when a listener is
 * set, mark packages as not downloaded and notify before deletion starts. The "upgrade_to_102"
 * preference is set true after a run or when nothing matches.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Class used to archive one or more ContentPackage and delete all its related content
 */
public class ArchiveHelper {

    private static final String TAG = "ArchiveHelper";

    /**
     * Used to reference downloaded newspaper to delete
     */
    private List<ContentPackage> contentPackagesToDelete;

    /**
     * Context needed to get the ContentPackage data
     */
    private final Context mContext;

    /**
     * When true, the delete task does not notify the listener once it has finished
     */
    private boolean mIsAutoArchiving;

    /**
     * Simple listener used to receive an update once a ContentPackage archiving has finished.
     */
    private onArchiveHelperListener listener;

    /**
     * Subclass this to learn when archiving is done; depending on the entry point, onArchived
     * fires before deletion, after it, or both.
     */
    public abstract static class onArchiveHelperListener {
        public abstract void onArchived();
    }

    public void setOnArchiveHelperListener(onArchiveHelperListener listener) {
        this.listener = listener;
    }

    public static final String PAYMENT_FREE = "Free";
    public static final String PAYMENT_SUBSCRIPTION = "Subscription";

    public ArchiveHelper(Context context) {
        mContext = context;
    }

    /**
     * Deletes one package through DeleteNewspapersTask; a null package does nothing.
     * mIsAutoArchiving keeps whatever the last call set (false on a new helper), and that decides
     * whether the task notifies the listener.
     */
    public void archiveContentPackage(ContentPackage contentPackage) {
        if (contentPackage != null) {
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            contentPackagesToDelete.add(contentPackage);

            if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
                new DeleteNewspapersTask().execute((Void) null);
            }

        }
    }

    /**
     * Archives all downloaded content packages of the live news download token.
     */
    public void archiveLiveNewsContentPackages() {
        // false makes DeleteNewspapersTask call the listener when it finishes, so with a listener
        // and a non-empty list onArchived fires twice: once below and once from the task.
        mIsAutoArchiving = false;
        // Get a handle of the application to retrieve the DB Managers
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        // Retrieve the content package manager
        final ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        // Selects packages that are flagged as downloaded and carry the live news download token.
        contentPackagesToDelete = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true), ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getLiveNewsDownloadToken(mContext))).list();

        // Packages are flagged as not downloaded and the listener is told before any file is
        // removed. Without a listener, the flag is cleared only by the task, package by package.
        if (listener != null) {
            for (ContentPackage contentPackage : contentPackagesToDelete) {
                contentPackage.setContentPackageDownloaded(false);
                contentPackageDao.update(contentPackage);
            }

            listener.onArchived();
        }

        // With an empty list no task runs, so the upgrade flag is set here instead of in
        // onPostExecute.
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            new DeleteNewspapersTask().execute((Void) null);

        } else {
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {
                TWPreferencesHelper.saveBooleanValue(mContext, true, "upgrade_to_102");
            }
        }
    }

    /**
     * Method used to perform an automatic archive of the content packages that fall outside the archive setting.
     */
    public void archiveContentPackages() {
        // true stops DeleteNewspapersTask from notifying, leaving the single call below as the
        // only notification.
        mIsAutoArchiving = true;

        // Used as a day count when hasArchiveInDays is true; otherwise it is passed on as the keep
        // setting for each download token.
        int archiveContentpackages = TWPreferencesHelper.getArchiveIntValue(mContext, "pref_archive");
        // Keep nothing on the "ds" app until the upgrade flag has been set
        if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102") && TWAppManager.getAppId(mContext).equals("ds")) {
            archiveContentpackages = 0;
        }
        Log.e(TAG, "archiveContentpackages " + archiveContentpackages);

        TWApplication application = (TWApplication) mContext.getApplicationContext();

        // Retrieve the content package manager
        final ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        if (TWAppManager.hasArchiveInDays(mContext)) {
            // Set dates
            final Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Moves the date back that many days. A setting of 7 selects packages dated on or
            // before seven days ago, and 0 selects every package dated up to now.
            cal.add(Calendar.DAY_OF_WEEK, -archiveContentpackages);
            final Date newDate = cal.getTime();
            // This branch considers only the primary download token; the other branch covers the
            // secondary token as well.
            contentPackagesToDelete = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true), ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(mContext)), ContentPackageDao.Properties.ContentPackagePublicationDate.le(newDate)).list();

        } else {
            // Starts from an empty list so that the results for the two tokens can be combined.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            // Handle both the primary and the secondary download token
            contentPackagesToDelete.addAll(getContentPackaagesToDeleteForDownloadToken(TWPreferencesHelper.getDownloadToken(mContext), archiveContentpackages));
            contentPackagesToDelete.addAll(getContentPackaagesToDeleteForDownloadToken(TWPreferencesHelper.getSecondaryDownloadToken(mContext), archiveContentpackages));
        }

        // Applies the same early flagging as the live news path. The task itself will not notify,
        // because mIsAutoArchiving is true.
        if (listener != null) {
            for (ContentPackage contentPackage : contentPackagesToDelete) {
                Log.e(TAG, "cp to delete " + contentPackage.getContentPackagePublicationDate());
                contentPackage.setContentPackageDownloaded(false);
                contentPackageDao.update(contentPackage);
            }

            listener.onArchived();
        }

        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            new DeleteNewspapersTask().execute((Void) null);

        } else {
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {
                TWPreferencesHelper.saveBooleanValue(mContext, true, "upgrade_to_102");
            }
        }

    }

    /**
     * Deletes the files of every downloaded package of the main download token. It also removes
     * all publication rows whose PublicationTitleFormat is "TabletOptimized". The packages
     * themselves stay flagged as downloaded in the database.
     */
    public void archiveTabletOptimizedPublications() {

        // Get a handle of the application to retrieve the DB Managers
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        // Retrieve the content package manager
        final ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        contentPackagesToDelete = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true), ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(mContext))).list();

        Log.d(TAG, "contentPackagesToDelete  " + contentPackagesToDelete);

        // When nothing matches, the listener is notified right away; otherwise the task notifies
        // it when it ends.
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {

            new DeleteTabletOptimizedPublicationsTask().execute((Void) null);

        } else {
            if (listener != null) {
                listener.onArchived();
            }
        }

    }

    /**
     * Returns the downloaded packages of one token that are not in the keep list. It starts from a
     * copy of all packages, then drops keepers (matched by ContentPackageID) and packages not
     * downloaded. For example, packages 1, 2 and 3, with 2 kept and 3 not downloaded, leave only
     * 1.
     */
    private ArrayList<ContentPackage> getContentPackaagesToDeleteForDownloadToken(String downloadToken, int archiveContentPackages) {
        List<ContentPackage> allContentpackages = ContentPackageHelper.getAllContentPackagesForDownloadToken(mContext, downloadToken);
        List<ContentPackage> contentPackagesToKeep = ContentPackageHelper.getAllContentPackagesToKeepForDownloadToken(mContext, downloadToken, archiveContentPackages);

        int totalNumberOfContentpackages = allContentpackages.size();
        ArrayList<ContentPackage> contentPackagesToDelete = new ArrayList<ContentPackage>();
        contentPackagesToDelete.addAll(allContentpackages);

        // build list of CP to delete
        for (int i = 0; i < totalNumberOfContentpackages; i++) {
            ContentPackage cpToLoop = allContentpackages.get(i);
            for (int j = 0; j < contentPackagesToKeep.size(); j++) {
                ContentPackage cpToKeep = contentPackagesToKeep.get(j);
                if (cpToKeep.getContentPackageID() == cpToLoop.getContentPackageID()) {
                    // Removal happens on the copy, so the index loop over allContentpackages does
                    // not shift.
                    contentPackagesToDelete.remove(cpToLoop);
                }
            }

            // Dropped whether or not it is kept, so only downloaded packages are returned.
            if (cpToLoop.getContentPackageDownloaded() == false) {
                contentPackagesToDelete.remove(cpToLoop);
            }
        }

        Log.e(TAG, "contentPackagesToDelete " + contentPackagesToDelete);
        return contentPackagesToDelete;
    }

    /**
     * AsyncTask used to delete the archived ContentPackages and all their related publications
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set on failure; a SQLiteException is wrapped into a TWApiException with the same
         * message.
         */
        TWApiException mException;

        public DeleteNewspapersTask() {
            super();
        }

        @Override
        protected void onPreExecute() {

            Log.e(TAG, "ArchiveHelper - onPreExceute");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Reads the shared list on the worker thread; the entry point filled it before calling
            // execute.
            Log.e(TAG, "ArchiveHelper - doInBackground " + contentPackagesToDelete.size());

            try {
                for (ContentPackage contentPackage : contentPackagesToDelete) {
                    // Read again for each package; the night edition flag selects which zip and
                    // HTML paths are removed.
                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    int cpId = (int) contentPackage.getContentPackageID();
                    final File filePath = ContentPackageHelper.unzipFilePathForContentPackageID((int) contentPackage.getContentPackageID(), mContext, isNightEdition);
                    final File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID((int) contentPackage.getContentPackageID(), mContext, isNightEdition);
                    final File fileAdvertise = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage.getContentPackageID(), mContext);

                    final TWApplication application = (TWApplication) mContext.getApplicationContext();

                    if (contentPackage.getPublications() != null) {
                        for (final ContentPackagePublication publication : contentPackage.getPublications()) {

                            File publicationFilePath = PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), mContext);

                            TWUtils.deleteRecursive(publicationFilePath);

                            // Each publication's rows are deleted inside one transaction, so an
                            // exception rolls back that publication's deletes as a whole.
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    // Deletes by PublicationID directly in SQL, without detaching
                                    // entities cached in the session; the clear at the end of the
                                    // transaction drops those entities.
                                    DeleteQuery<PublicationPage> deletePublicationPage = application.daoSession.getPublicationPageDao().queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    deletePublicationPage.executeDeleteWithoutDetachingEntities();
                                    DeleteQuery<PublicationPageContent> deletePublicationPageContent = application.daoSession.getPublicationPageContentDao().queryBuilder().where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    deletePublicationPageContent.executeDeleteWithoutDetachingEntities();
                                    DeleteQuery<PublicationPageContentItem> deletePublicationPageContentItems = application.daoSession.getPublicationPageContentItemDao().queryBuilder().where(PublicationPageContentItemDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    deletePublicationPageContentItems.executeDeleteWithoutDetachingEntities();
                                    DeleteQuery<ContentItemMapping> deleteContentItemMapping = application.daoSession.getContentItemMappingDao().queryBuilder().where(ContentItemMappingDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    deleteContentItemMapping.executeDeleteWithoutDetachingEntities();

                                    // Contents are listed before they are deleted, because their
                                    // items are found through ContentID. Deleting the contents
                                    // first would leave their items beyond reach of this query.
                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).list();
                                    for (Content content : contentArray) {
                                        DeleteQuery<ContentItem> deleteContentItem = application.daoSession.getContentItemDao().queryBuilder().where(ContentItemDao.Properties.ContentID.eq(content.getContentID())).buildDelete();
                                        deleteContentItem.executeDeleteWithoutDetachingEntities();
                                    }
                                    DeleteQuery<Content> deleteContent = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    deleteContent.executeDeleteWithoutDetachingEntities();

                                    // Update publication database items
                                    final ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
                                    // The publication row is flagged as not downloaded here, and
                                    // later deleted by ContentPackageID once all publications of
                                    // the package are handled.
                                    publication.setDownloaded(false);
                                    publicationDao.update(publication);

                                    // Clears the session's cached entities, so later loads read
                                    // the rows as they now stand in the database.
                                    application.daoSession.clear();
                                }

                            };

                            application.daoSession.runInTx(r);

                        }
                    }

                    // The zip, unzipped HTML and advertise files are removed after the publication
                    // loop; if that loop throws, these files stay.
                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(fileAdvertise);

                    // Delete HTML5 TO for the given content package
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext, cpId));

                    // Removes every publication row of this package, including the ones just
                    // updated in the loop.
                    DeleteQuery<ContentPackagePublication> deleteContentPackagePubQ = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackage.getContentPackageID())).buildDelete();
                    deleteContentPackagePubQ.executeDeleteWithoutDetachingEntities();

                    // Update downloaded contentPackage list
                    contentPackage.setContentPackageDownloaded(false);
                    // Flags the package itself as not downloaded; the early loop in the entry
                    // point may already have done this.
                    application.daoSession.getContentPackageDao().update(contentPackage);
                }

            } catch (TWApiException e) {
                // Returning false skips all remaining packages in the list.
                mException = e;
                return false;
            } catch (SQLiteException e) {
                mException = new TWApiException(e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            Log.e(TAG, "ArchiveHelper - onPostExecute");
            // Resets the shared list, so a later read sees none of this run's packages.
            contentPackagesToDelete = new ArrayList<ContentPackage>();

            // Set after every run, whatever its result.
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {
                TWPreferencesHelper.saveBooleanValue(mContext, true, "upgrade_to_102");
            }

            // Only runs with mIsAutoArchiving false notify here; archiveContentPackages already
            // notified before starting the task.
            if (listener != null && mIsAutoArchiving == false) {
                listener.onArchived();
            }
        }
    }

    /**
     * AsyncTask used to delete all the tablet optimized Content packages archives
     */
    private class DeleteTabletOptimizedPublicationsTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // Removes the files of every selected package first, then deletes the tablet optimized
            // publication rows in one transaction.
            try {
                for (ContentPackage contentPackage : contentPackagesToDelete) {
                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    int cpId = (int) contentPackage.getContentPackageID();
                    final File filePath = ContentPackageHelper.unzipFilePathForContentPackageID(cpId, mContext, isNightEdition);
                    final File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(cpId, mContext, isNightEdition);

                    // Delete zip file
                    TWUtils.deleteRecursive(filePath);
                    // Delete unziped file folder
                    TWUtils.deleteRecursive(fileUnzip);
                    // Delete HTML5 TO for the given content package
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext, cpId));
                }

                final TWApplication application = (TWApplication) mContext.getApplicationContext();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Remove the tablet optimized publications from the database
                        DeleteQuery<ContentPackagePublication> deleteContentPackagePubQ = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq("TabletOptimized")).buildDelete();
                        // Matches on title format across all packages, not only the selected ones;
                        // cached entities stay attached until the clear below.
                        deleteContentPackagePubQ.executeDeleteWithoutDetachingEntities();

                        application.daoSession.clear();
                    }

                };

                application.daoSession.runInTx(r);
            } catch (TWApiException e) {
                // Failures are only logged; the listener is still notified in onPostExecute.
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;

            } catch (SQLiteException e) {
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // Resets the shared list; the listener fires whatever the result.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            if (listener != null) {
                listener.onArchived();
            }
        }
    }
}
