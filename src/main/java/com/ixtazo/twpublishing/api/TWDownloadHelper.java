/*
 * Downloads a content package's publications as tablet-optimized (TO) zips, as PDF pages, or both,
 * and reports progress, completion and failure to one registered listener. startDownload first
 * fetches the publication list on a background task, then picks a DownloadMode from what is
 * available, the device type and the preferred reader version. It then chains the TO and PDF tasks
 * so that each completion handler either starts the other half or finishes the download. Each
 * started download is kept as a TWDownloadData record in a serialized list stored in preferences,
 * first with state "aborted", and its outcome is confirmed to the server; records left in the list
 * are resent on the next start. State lives in instance fields that the tasks, worker threads and
 * callbacks all read and write.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.model.TWDownloadData;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.api.parser.publication.Page;
import com.ixtazo.twpublishing.api.parser.publication.PublicationTDM;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.DebugHelper;
import com.ixtazo.twpublishing.utils.FileUtility;
import com.ixtazo.twpublishing.utils.ObjectSerializer;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Unzipper;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TWDownloadHelper {

    private final static String TAG = "TWDownloadHelper";

    /**
     * Callback target for download events. The parent is held through a WeakReference so this
     * helper does not keep it reachable, and getParent returns null once the parent has been
     * collected.
     */
    public static abstract class onDownloadHelperListener<T> {
        WeakReference<T> activity;

        public onDownloadHelperListener(T activity) {
            this.activity = new WeakReference<T>(activity);
        }

        public T getParent() {
            return activity.get();
        }

        /**
         * Receives values from 0 to 100, with maxProgress always 100 when sent by
         * updateDownloadProgress.
         */
        public abstract void onDownloadProgress(float progress, int maxProgress);

        /**
         * Called after a TO task succeeds, both for a home TO and for a package's main TO
         * publication. onPdfDownloadComplete follows the last PDF page, and onDownloadCompleted
         * comes only after a confirmation succeeds or after a live news package is marked
         * downloaded.
         */
        public abstract void onToDownloadComplete();

        public abstract void onPdfDownloadComplete();

        public abstract void onDownloadCompleted();

        /**
         * When called from downloadFailed it gets a new exception carrying the generic
         * download_failed string rather than the cause. A failed home TO passes the task's own
         * exception instead, which is null if a non-API exception ended the task.
         */
        public abstract void onDownloadFailed(final TWApiException exception);
    }

    public enum DownloadMode {
        DownloadModeTabletOptimized,
        DownloadModePDF,
        DownloadModeTabletOptimizedAndPDF;

        /**
         * Maps 0, 1 and 2 to the constants in declaration order, for example 1 gives
         * DownloadModePDF; any other integer returns null.
         */
        public static DownloadMode fromInteger(int x) {
            DownloadMode mode;
            switch (x) {
                case 0:
                    mode = DownloadModeTabletOptimized;
                    break;
                case 1:
                    mode = DownloadModePDF;
                    break;
                case 2:
                    mode = DownloadModeTabletOptimizedAndPDF;
                    break;
                default:
                    mode = null;
            }
            return mode;
        }
    }

    /**
     * Created lazily by getInstance. The constructor is public, so other instances can also exist
     * alongside this one.
     */
    private static TWDownloadHelper instance;

    /**
     * Package id that the tasks, DAO lookups and file paths use. startDownload,
     * startDownloadPublication and downloadHomeTO each overwrite it.
     */
    private int mContentPackageIdToDownload;

    private onDownloadHelperListener<?> listener;

    /**
     * Both availability flags are filled by DownloadPublicationListTask and reset only in
     * startDownload.
     */
    private boolean mToPublicationsAvailable;
    private boolean mPdfPublicationsAvailable;
    private final Context mContext;

    /**
     * Selects the night-edition zip, unzip and TDM paths and the night advertise variant.
     * downloadComplete clears it only for live news packages.
     */
    private boolean downloadNightEdition;
    /**
     * When true, downloadComplete marks the package downloaded in the DAO directly and skips the
     * server confirmation.
     */
    private boolean isLiveNewsPackage;

    /**
     * Page count set by the parser's onDownloadStarted; together with mDownloadDone it gives PDF
     * progress as done divided by this count.
     */
    private int mNumberOfPagesToDownload;
    private int mDownloadDone;
    /**
     * Last overall percentage sent to the listener, after halving in combined mode;
     * getCurrentDownloadProgress returns it.
     */
    private int currentProgress;

    /**
     * Set once either the TO half or the PDF half completes. It moves progress into the upper half
     * in combined mode, and it turns a later failure into a completed download with a warning
     * toast.
     */
    public boolean toOrPdfDownloaded;
    /**
     * True only for downloadHomeTO. It skips the advertise download and takes the home-TO branches
     * in DownloadTOTask.onPostExecute.
     */
    private boolean mDownloadingHomeTO;

    private DownloadMode mDownloadMode;
    private ContentPackage mContentPackage;
    /**
     * The single publication for startDownloadPublication; only the optional-publication PDF path
     * reads it.
     */
    private ContentPackagePublication mPublciationToDownload;

    /**
     * Record for the current download. It is also an element of mSavedConfirmations, so its state
     * changes are persisted by saveDownloadData, and it is removed after a successful
     * confirmation.
     */
    private TWDownloadData mActiveDownloadData;
    private ArrayList<TWDownloadData> mSavedConfirmations;

    /*Sizes and progress of the reader (HTML) zip and the content zip, downloaded in parallel*/
    private long mReaderSize = -1, mReaderProgress = -1;
    /**
     * -1 means not yet known. updateCurrentProgress publishes nothing until both sizes are set,
     * and DownloadTOTask resets all four to -1 after both threads join.
     */
    private long mContentSize = -1, mContentProgress = -1;


    /**
     * Keeps the given context for the life of the object. Through getInstance, the context from
     * the first caller is the one kept.
     */
    public TWDownloadHelper(Context context) {
        mContext = context;
    }

    /**
     * Reloads the list stored under "saved_confirmations". An IOException or a missing value
     * leaves an empty list. It must run before addNewDownloadDataAndSave, which adds to this list.
     * The resend it triggers covers only records from earlier runs, because the new active record
     * is added afterwards.
     */
    private void initSavedConfirmations() {
        try {
            mSavedConfirmations = (ArrayList<TWDownloadData>) ObjectSerializer.deserialize(TWPreferencesHelper.getStringValue(mContext, "saved_confirmations"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mSavedConfirmations == null) {
            mSavedConfirmations = new ArrayList<TWDownloadData>();
        }
        Log.d(TAG, "CONFIRM - savedConfirmations " + mSavedConfirmations);

        launchAllConfirmations();
    }

    /**
     * Starts a separate confirmer for each saved record, sending the record's own id and state. On
     * success the record is removed and the list re-saved. On an API error the call goes to
     * downloadFailed, which also marks the current active record failed and reports a failed
     * download to the listener.
     */
    private void launchAllConfirmations() {
        if (mSavedConfirmations == null || mSavedConfirmations.size() <= 0) {
            Log.d(TAG, "CONFIRM - all confirms are send!");
            return;
        }

        Log.d(TAG, "CONFIRM - need to send " + mSavedConfirmations.size());
        for (final TWDownloadData data : mSavedConfirmations) {
            Log.d(TAG, "CONFIRM - send confirm for " + data.getDownloadId() + " with status " + data.getDownloadState());

            TWDownloadConfirmerHelper helper = new TWDownloadConfirmerHelper(mContext);
            helper.setOnDownloadConfirmerHelperListener(new TWDownloadConfirmerHelper.onDownloadConfirmerHelperListener() {
                @Override
                public void onConfirmDidSucceed() {
                    Log.d(TAG, "CONFIRM - remove confirm for " + data.getDownloadId() + " with status " + data.getDownloadState());
                    mSavedConfirmations.remove(data);
                    saveDownloadData();
                }

                @Override
                public void onApiException(TWApiException exception) {
                    downloadFailed(exception);
                }
            });
            helper.confirmDownloadWithDownloadIdAndState(data.getDownloadId(), data.getDownloadState());
        }
    }

    /**
     * Lazy creation with no locking; later calls ignore their context argument.
     */
    public static TWDownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TWDownloadHelper(context);
        }
        return instance;
    }

    public void setOnDownloadHelperListener(onDownloadHelperListener<?> listener) {
        this.listener = listener;
    }

    /**
     * Resets the per-download flags, marks the application as downloading, and loads and resends
     * old confirmations. It then records the new download as "aborted" before the publication list
     * is fetched in the background. mDownloadMode is not set here; the list task chooses it when
     * it finishes.
     */
    public void startDownload(ContentPackage contentPackage) {
        Log.d(TAG, "download is initialized!");
        mContentPackageIdToDownload = (int) contentPackage.getContentPackageID();
        mContentPackage = contentPackage;

        currentProgress = 0;
        toOrPdfDownloaded = false;
        mPdfPublicationsAvailable = false;
        mToPublicationsAvailable = false;
        mDownloadingHomeTO = false;

        ((TWApplication) mContext.getApplicationContext()).setDownloading(true);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(mContentPackageIdToDownload);

        initSavedConfirmations();
        addNewDownloadDataAndSave();

        // The task's onPostExecute picks the mode and starts the actual downloads.
        new DownloadPublicationListTask().execute(mContentPackageIdToDownload);

    }

    /**
     * Downloads the publication that was passed in.
     */
    public void startDownloadPublication(ContentPackagePublication mPublication) {
        // Downloads one publication without fetching the package's publication list, so the
        // availability flags keep their earlier values. The mode comes only from the publication's
        // title format.
        mPublciationToDownload = mPublication;
        mContentPackageIdToDownload = (int) mPublication.getContentPackageID();
        mDownloadingHomeTO = false;

        currentProgress = 0;
        toOrPdfDownloaded = false;

        ((TWApplication) mContext.getApplicationContext()).setDownloading(true);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(mContentPackageIdToDownload);

        initSavedConfirmations();
        addNewDownloadDataAndSave();

        // The format is compared case-insensitively with the label ContentPackageHelper gives for
        // the PDF mode; a match takes the optional-publication PDF path, and anything else is
        // treated as TO.
        if (mPublication.getPublicationTitleFormat().equalsIgnoreCase(ContentPackageHelper.stringForDownloadMode(DownloadMode.DownloadModePDF, mContext))) {
            mDownloadMode = DownloadMode.DownloadModePDF;
            new DownloadOptionalPublicationTask().execute((int) mPublication.getPublicationID());
        } else {
            mDownloadMode = DownloadMode.DownloadModeTabletOptimized;
            // The package is reloaded only on the TO path, where the completion checks and
            // advertise downloads read mContentPackage; the PDF path keeps whatever package was
            // set before.
            mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageIdToDownload, mContext);
            startDownloadTOZipFiles(mContentPackageIdToDownload);
        }
    }


    public boolean isDownloadNightEdition() {
        return downloadNightEdition;
    }

    public void setDownloadNightEdition(boolean downloadNightEdition) {
        this.downloadNightEdition = downloadNightEdition;
    }

    public void setIsLiveNewsPackage(boolean isLiveNews) {
        this.isLiveNewsPackage = isLiveNews;
    }

    public boolean isLiveNewsPackage() {
        return isLiveNewsPackage;
    }


    /**
     * Dispatch reads the field mDownloadMode. Each caller assigns that field and then passes the
     * same value as downloadMode, so the two agree.
     */
    private void downloadPackageWithID(int contentPackageId, DownloadMode downloadMode) {
        switch (mDownloadMode) {

            case DownloadModePDF:
                new DownloadPDFTask().execute(mContentPackageIdToDownload);
                break;

            case DownloadModeTabletOptimized:
                startDownloadTOZipFiles(contentPackageId);
                break;

            case DownloadModeTabletOptimizedAndPDF:
                /*In case the publications are both available and the replica is preferred, download starts with PDF*/
                if (TWPreferencesHelper.getPreferedReaderVersion(mContext) == DownloadMode.DownloadModePDF)
                    new DownloadPDFTask().execute(mContentPackageIdToDownload);
                else
                    startDownloadTOZipFiles(contentPackageId);
                break;
            default:
                break;

        }
    }


    public boolean toPublicationsAvailable() {
        return mToPublicationsAvailable;
    }

    public boolean replicaPublicationsAvailable() {
        return mPdfPublicationsAvailable;
    }


    /**
     * Needs a main TO publication in the local data. Without one the download fails at once,
     * before any network request for zips.
     */
    private void startDownloadTOZipFiles(int contentPackageId) {
        //Search if there is a TO publication
        ContentPackagePublication mMainPublication
                = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, DownloadMode.DownloadModeTabletOptimized, mContext);

        /*DOWNLOAD TO MAIN PUBLICATION*/
        if (mMainPublication != null)
            new DownloadTOTask().execute(contentPackageId, (int) mMainPublication.getPublicationID());
        else {
            Log.d(TAG, "no TO publication to download");
            downloadFailed(new TWApiException("no nextgen publication to download"));
        }
    }

    /**
     * In combined mode this is half of the chain: if the main PDF publication is already
     * downloaded the download is confirmed, otherwise the PDF task starts. In PDF mode it does
     * nothing.
     */
    private void tabletOptimizedDownloadComplete() {
        toOrPdfDownloaded = true;

        switch (mDownloadMode) {
            case DownloadModePDF:
                break;

            case DownloadModeTabletOptimized:
                downloadComplete("confirmed");
                break;

            case DownloadModeTabletOptimizedAndPDF:
                if (ContentPackageHelper.mainPdfPublicationDownloaded(mContentPackage, mContext))
                    downloadComplete("confirmed");
                else
                    new DownloadPDFTask().execute(mContentPackageIdToDownload);
                break;
        }
    }

    /**
     * The PDF counterpart of tabletOptimizedDownloadComplete. In combined mode it confirms if the
     * main TO publication is downloaded, otherwise it starts the TO zips, so the two halves run
     * one after the other in either order.
     */
    private void pdfDownloadComplete() {
        toOrPdfDownloaded = true;

        switch (mDownloadMode) {
            case DownloadModePDF:
                downloadComplete("confirmed");
                break;
            case DownloadModeTabletOptimized:
                break;
            case DownloadModeTabletOptimizedAndPDF:
                if (ContentPackageHelper.mainTOPublicationDownloaded(mContentPackage, mContext))
                    downloadComplete("confirmed");
                else
                    startDownloadTOZipFiles(mContentPackageIdToDownload);
                break;
        }

    }

    /**
     * Starts the PDF advertise download in parallel, then has the parser fetch the package's PDF
     * pages with per-file callbacks. A TWApiException thrown synchronously by the parser call is
     * routed to downloadFailed like an asynchronous failure.
     */
    private void startPdfDownload() {
        try {
            new DownloadPdfAdvertiseTask().execute();

            DownloadHelperParser parser = new DownloadHelperParser(mContext);
            parser.setOnDownloadHelperParserListener(new DownloadHelperParser.onDownloadHelperParserListener() {

                @Override
                public void onPDFFileDownloadComplete() {
                    mDownloadDone++;

                    // Float division avoids integer truncation. For example, 3 of 12 pages gives
                    // 0.25 and progress 25, which combined mode halves to 12 while the TO half is
                    // still pending.
                    float result = ((float) mDownloadDone) / ((float) mNumberOfPagesToDownload);
                    int progress = (int) (100 * result);

                    updateDownloadProgress(progress);
                }

                @Override
                public void onDownloadFailed(final TWApiException exception) {
                    downloadFailed(exception);
                    DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in PDF Publication");
                }

                @Override
                public void onDownloadStarted(int numberOfPages) {
                    mNumberOfPagesToDownload = numberOfPages;
                }

                @Override
                public void onDownloadFinished() {
                    pdfDownloadFinished();
                }

                // pdfDownloadComplete runs first, so toOrPdfDownloaded is set and the next step is
                // chained or confirmed before the listener hears that the PDF is done.
                private void pdfDownloadFinished() {
                    pdfDownloadComplete();
                    listener.onPdfDownloadComplete();
                }
            });

            // Reset before the parser starts, because each file callback increments this counter.
            mDownloadDone = 0;
            parser.downloadPdFFilesForContentPackage(mContentPackageIdToDownload);


        } catch (TWApiException e) {
            e.printStackTrace();
            downloadFailed(e);
        }
    }

    /**
     * Same page counting as startPdfDownload, but with no advertise download and only
     * mPublciationToDownload fetched. Here the listener is told about the PDF before
     * pdfDownloadComplete confirms, since mDownloadMode is PDF on this path.
     */
    private void startPdfDownloadForOptionalPublication() {
        try {
            DownloadHelperParser parser = new DownloadHelperParser(mContext);
            parser.setOnDownloadHelperParserListener(new DownloadHelperParser.onDownloadHelperParserListener() {

                @Override
                public void onPDFFileDownloadComplete() {
                    mDownloadDone++;

                    float result = ((float) mDownloadDone) / ((float) mNumberOfPagesToDownload);
                    int progress = (int) (100 * result);

                    updateDownloadProgress(progress);
                }

                @Override
                public void onDownloadFailed(final TWApiException exception) {
                    downloadFailed(exception);
                    DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in optionalPublication");
                }

                @Override
                public void onDownloadStarted(int numberOfPages) {
                    mNumberOfPagesToDownload = numberOfPages;
                }

                @Override
                public void onDownloadFinished() {
                    pdfDownloadFinished();
                }

                private void pdfDownloadFinished() {
                    listener.onPdfDownloadComplete();
                    pdfDownloadComplete();
                }
            });

            mDownloadDone = 0;
            parser.downloadOptionalPublication(mPublciationToDownload);

        } catch (TWApiException e) {
            e.printStackTrace();
            downloadFailed(e);
        }
    }

    /**
     * Runs only the TO task for the given publication. It creates no confirmation record, leaves
     * the application's downloading flags alone and does not choose a mode. Its completion marks
     * the home TO publication downloaded and notifies the listener, without the completion chain.
     */
    public void downloadHomeTO(int contentPackageId, int publicationId) {
        mContentPackageIdToDownload = contentPackageId;
        mDownloadingHomeTO = true;
        new DownloadTOTask().execute(contentPackageId, publicationId);
    }

    /**
     * Every caller in this class passes "confirmed". Live news packages are marked downloaded
     * locally and finish without a server call.
     */
    private void downloadComplete(String status) {
        if (isLiveNewsPackage) {
            isLiveNewsPackage = false;
            downloadNightEdition = false;

            TWApplication application = ((TWApplication) mContext.getApplicationContext());
            ContentPackageDao contentpackageDao = application.daoSession.getContentPackageDao();
            // Loads by the package id widened to long; the DAO row must exist, since the result is
            // used directly.
            ContentPackage contentPackage = contentpackageDao.load((long) mContentPackageIdToDownload);
            contentPackage.setContentPackageDownloaded(true);
            contentpackageDao.update(contentPackage);

            onConfirmFinished();
        } else {
            // The record is persisted as "confirmed" before the server call, so if the call never
            // succeeds the next start resends this state. It is removed only in the success
            // callback.
            mActiveDownloadData.setDownloadState("confirmed");
            saveDownloadData();

            TWDownloadConfirmerHelper helper = new TWDownloadConfirmerHelper(mContext);
            helper.setOnDownloadConfirmerHelperListener(new TWDownloadConfirmerHelper.onDownloadConfirmerHelperListener() {
                @Override
                public void onConfirmDidSucceed() {
                    onConfirmFinished();
                    removeActiveDownloadDataAndSave();
                }

                @Override
                public void onApiException(TWApiException exception) {
                    downloadFailed(exception);
                }
            });
            // The confirmation id is read again from preferences, the same source
            // addNewDownloadDataAndSave used for the record.
            int downloadId = Integer.valueOf(TWPreferencesHelper.getDownloadID(mContext));
            helper.confirmDownloadWithDownloadIdAndState(downloadId, status);
        }
    }

    /*After a confirm was performed successfully*/
    private void onConfirmFinished() {
        ((TWApplication) mContext.getApplicationContext()).setDownloading(false);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(0);

        // The application flags are cleared first, so the listener already sees that no download
        // is in progress.
        listener.onDownloadCompleted();
    }

    /*If the download has failed at any stage, this is called*/
    private void downloadFailed(TWApiException e) {
        // The record is saved as "failed" before any network call, so the failure is reported on a
        // later start if it can't be sent now. Only a successful send removes the record; an API
        // error leaves it in the list.
        if (mActiveDownloadData != null) {
            mActiveDownloadData.setDownloadState("failed");
            saveDownloadData();
        }

        // Without a connection no send is tried, and the persisted "failed" record waits for the
        // next initSavedConfirmations.
        if (TWUtils.haveNetworkConnection(mContext)) {
            TWDownloadConfirmerHelper helper = new TWDownloadConfirmerHelper(mContext);
            helper.setOnDownloadConfirmerHelperListener(new TWDownloadConfirmerHelper.onDownloadConfirmerHelperListener() {
                @Override
                public void onConfirmDidSucceed() {
                    removeActiveDownloadDataAndSave();
                }

                @Override
                public void onApiException(TWApiException exception) {
                }
            });
            int downloadId = Integer.valueOf(TWPreferencesHelper.getDownloadID(mContext));
            helper.confirmDownloadWithDownloadIdAndState(downloadId, "failed");
        }

        ((TWApplication) mContext.getApplicationContext()).setDownloading(false);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(0);
        // The cause is only logged; the listener always gets a new exception built from the
        // download_failed string.
        if (e != null) {
            Log.e(TAG, "exception: " + e.getMessage());
        }
        listener.onDownloadFailed(new TWApiException(mContext.getString(R.string.download_failed), false));
    }

    /**
     * In combined mode the first half maps to 0–50 and the second to 50–100. For example, 60 gives
     * 30 before either half is done and 80 after. Integer division drops the remainder, so 15
     * gives 7.
     */
    private void updateDownloadProgress(int progress) {
        if (mDownloadMode == DownloadMode.DownloadModeTabletOptimizedAndPDF && !toOrPdfDownloaded) {
            currentProgress = (progress / 2);
        } else if (mDownloadMode == DownloadMode.DownloadModeTabletOptimizedAndPDF && toOrPdfDownloaded) {
            currentProgress = (progress / 2) + 50;
        } else {
            currentProgress = progress;
        }

        if (listener != null) {
            listener.onDownloadProgress(currentProgress, 100);
        }
    }


    /**
     * True once the TO or the PDF half has finished; reset at each start.
     */
    public boolean partiallyDownloaded() {
        return toOrPdfDownloaded;
    }

    public int getCurrentDownloadProgress() {
        return currentProgress;
    }


    /**
     * Fetches information for one publication in the background, then starts its PDF pages on the
     * main thread. On failure, if nothing has finished yet the download fails. Otherwise the user
     * sees the paper-failed toast and the download is still confirmed.
     */
    private class DownloadOptionalPublicationTask extends AsyncTask<Object, Void, Boolean> {
        TWApiException mException;
        private int mPublicationId;

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean b;
            try {
                mPublicationId = (Integer) params[0];

                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                parser.downloadInformationForOptionalPublication(mPublicationId);
                b = true;
            } catch (TWApiException e) {
                mException = e;
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && mException == null) {
                startPdfDownloadForOptionalPublication();
            } else {
                if (!toOrPdfDownloaded) {
                    downloadFailed(mException);
                } else {
                    TWToast toast = new TWToast(mContext, R.string.download_paper_failed);
                    toast.show();
                    downloadComplete("confirmed");
                }
            }
        }
    }

    /**
     * The parser's boolean result decides success. A false result with no exception leads to
     * downloadFailed with a null cause.
     */
    private class DownloadPublicationListTask extends AsyncTask<Object, Void, Boolean> {
        TWApiException mException;

        private int mContentPackageId;

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean b;
            try {
                mContentPackageId = (Integer) params[0];

                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                b = parser.downloadPublicationListForContentPackage(mContentPackageId);
            } catch (TWApiException e) {
                mException = e;
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && mException == null) {
                /*The next bit examine if pdfBased or to-based publications are available,
                then choose to download based on this information and based on the user configuration*/

                mPdfPublicationsAvailable = ContentPackageHelper.pdfPublicationsAvailable(mContentPackage, mContext);
                mToPublicationsAvailable = ContentPackageHelper.toPublicationAvailable(mContentPackage, mContext);


                Log.d(TAG, "publications available --> PDF " + mPdfPublicationsAvailable + " TO " + mToPublicationsAvailable);

                // Tablets and night editions choose from availability: with both kinds available,
                // the preferred reader is used when the app allows only that version, otherwise
                // combined mode. For example, both available, restricted and PDF preferred gives
                // DownloadModePDF. With no publications the download fails.
                if (TWUtils.isHoneycombTablet(mContext) || downloadNightEdition) {

                    if (mPdfPublicationsAvailable && mToPublicationsAvailable) {
                        if (TWAppManager.canOnlyDownloadPreferredReaderVersion(mContext)) {
                            if (TWPreferencesHelper.getPreferedReaderVersion(mContext) == DownloadMode.DownloadModePDF) {
                                mDownloadMode = DownloadMode.DownloadModePDF;
                            } else {
                                mDownloadMode = DownloadMode.DownloadModeTabletOptimized;
                            }
                        } else {
                            mDownloadMode = DownloadMode.DownloadModeTabletOptimizedAndPDF;
                        }

                        Log.e(TAG, "start download with mode " + mDownloadMode);
                        downloadPackageWithID(mContentPackageIdToDownload, mDownloadMode);

                    } else if (mToPublicationsAvailable) {
                        mDownloadMode = DownloadMode.DownloadModeTabletOptimized;
                        downloadPackageWithID(mContentPackageIdToDownload, mDownloadMode);
                    } else if (mPdfPublicationsAvailable) {
                        mDownloadMode = DownloadMode.DownloadModePDF;
                        downloadPackageWithID(mContentPackageIdToDownload, mDownloadMode);
                    } else {
                        Log.w(TAG, "no publications available");
                        downloadFailed(new TWApiException("no publications available"));
                        DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in DownloadPublicationList");
                    }

                } else {
                    //smartphone means always pdf
                    mDownloadMode = DownloadMode.DownloadModePDF;
                    // On this path PDF is chosen without checking mPdfPublicationsAvailable.
                    downloadPackageWithID(mContentPackageIdToDownload, mDownloadMode);
                }
            } else {
                downloadFailed(mException);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads PDF interstitial advertises on the background thread. Results are ignored and
     * errors only logged, so advertises never affect the download outcome.
     */
    private class DownloadPdfAdvertiseTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {

            TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(mContext);
            advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onAdvertiseResult(Advertise advertise) {
                }

                @Override
                public void onApiException(TWApiException exception) {
                    Log.w(TAG, "advertise: " + exception.getMessage());
                }
            });

            // TWAppManager decides between fetching several interstitials and fetching one.
            if (TWAppManager.multiplePdfAdvertises(mContext)) {
                advertiseHelper.downloadPdfInterstitialAdvertises(mContentPackage);
            } else {
                advertiseHelper.downloadPdfInterstitialAdvertise(mContentPackage);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Prepares the required PDF publications in the background. On success startPdfDownload runs
     * on the main thread to fetch the pages; on failure the download fails and a technical report
     * is sent.
     */
    private class DownloadPDFTask extends AsyncTask<Object, Void, Boolean> {
        TWApiException mException;

        private int mContentPackageId;

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean b;
            try {
                mContentPackageId = (Integer) params[0];

                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                b = parser.downloadAllRequiredPdfPublicationsForContentPackage(mContentPackageId);
            } catch (TWApiException e) {
                mException = e;
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result && mException == null) {
                startPdfDownload();
            } else {
                downloadFailed(mException);
                DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in DownloadPDFTask");
            }
        }
    }



    /**
     * Takes the package id and publication id as params[0] and params[1]. It fetches the package
     * information first, then downloads and unzips the reader and content zips in parallel. After
     * that it deletes the zips, validates the publication JSON, strips puzzle pages and, except
     * for a home TO, downloads advertises.
     */
    private class DownloadTOTask extends AsyncTask<Integer, Integer, Boolean> {
        private TWApiException mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                final int contentPackageId = params[0];
                final int publicationId = params[1];

                /*IMPORTANT
                * first download information from contentpackage api call,
                * after that create and execute tasks to download files in parallel / separately*/
                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                // The boolean result is ignored here; only a thrown TWApiException stops the task.
                parser.downloadPublicationListForContentPackage(contentPackageId);


                //execute to download the zip files for the content and HTML files
                final Thread t1 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            downloadHTMLFilesZip(contentPackageId);
                            unzipTOHtmlFile(contentPackageId);
                        } catch (TWApiException e) {
                            mException = e;
                        }
                    }
                });

                final Thread t2 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            downloadPublicationZip(contentPackageId, publicationId);
                            unzipTOPublicationFile(contentPackageId);
                        } catch (TWApiException e) {
                            mException = e;
                        }
                    }
                });

                // Both joins must finish before the checks below, which read the unzipped files
                // and mException.
                t1.start();
                t2.start();
                t1.join();
                t2.join();


                //now cleanup the variables
                mContentSize = -1;
                // Resetting to -1 lets the next download record new sizes, because onObtainedSize
                // stores a size only while the field is -1.
                mReaderSize = -1;
                mContentProgress = -1;
                mReaderProgress = -1;

                Log.d(TAG, "__finished both");

                // Checked after the reset, so the progress fields are cleared on failure too.
                if (mException != null) {
                    return false;
                }

                //if both TO are properly downloaded and unzipped, we can now safely remove zip files
                removeDownloadedZipFiles();

                //check the valid publication Json
                if (checkValidPublicationJson() == true) {
                    //remove the puzzle page template if it exists
                    removePuzzleTemplateFromPublicationTDM();

                    //download the advertise, unless only the home TO is being downloaded
                    if (!mDownloadingHomeTO) {
                        // Advertises are fetched only after the publication JSON has been
                        // validated.
                        downloadAdvertise();
                    }
                } else {
                    return false;
                }

            } catch (TWApiException e) {
                mException = e;
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }


        /*---------------*/
        /*Download, unzip, remove zip files*/

        private void updateCurrentProgress(long reader, long content) {
            // Called from both worker threads; a zero argument leaves that side's progress
            // unchanged. Progress is total bytes done over total size. For example, reader 2 of 4
            // MB and content 3 of 16 MB gives 5 of 20, which is 25.
            if (reader > 0)
                mReaderProgress = reader;
            if (content > 0)
                mContentProgress = content;

            if (mReaderSize < 0 || mContentSize < 0)
                return;

            double result = ((double) mReaderProgress + mContentProgress)
                    / ((double) mReaderSize + mContentSize);

            int progress = (int) (100 * result);
            // publishProgress hands the value to onProgressUpdate on the main thread.
            publishProgress(progress);
        }

        private void downloadPublicationZip(int contentPackageId, int publicationId) throws TWApiException {
            Log.d(TAG, "start download CONTENT zip for CP " + contentPackageId + " and publicationId " + publicationId);

            RecurrentAndroidQuery.RecurrentProgressListener listener = new RecurrentAndroidQuery.RecurrentProgressListener() {
                @Override
                public void onProgressChanged(long progress) {
                    updateCurrentProgress(0, progress);
                }

                @Override
                public void onObtainedSize(long size) {
                    // Only the first reported size is kept until the post-join reset.
                    if (mContentSize == -1)
                        mContentSize = size;
                }
            };

            TWApiClient apiClient = new TWApiClient(mContext);
            String url = apiClient.getTOPublicationZipForContentPackageId(contentPackageId, publicationId);

            // The night-edition flag picks the path, and unzipTOPublicationFile and
            // removeDownloadedZipFiles derive the same path the same way.
            File file = ContentPackageHelper.zipFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition);
            new TWApiClient(mContext).executeDownloadHttp(url, file, listener, "application/zip");
        }

        private void downloadHTMLFilesZip(int contentPackageId) throws TWApiException {
            Log.d(TAG, "start download HTML zip");
            RecurrentAndroidQuery.RecurrentProgressListener listener = new RecurrentAndroidQuery.RecurrentProgressListener() {
                @Override
                public void onProgressChanged(long progress) {
                    updateCurrentProgress(progress, 0);
                }

                @Override
                public void onObtainedSize(long size) {
                    if (mReaderSize == -1)
                        mReaderSize = size;
                }
            };

            TWApiClient apiClient = new TWApiClient(mContext);
            String url = apiClient.getTOHtmlZipForContentPackageId(contentPackageId);
            Log.e(TAG, "htmlZip URL " + url);

            File file = ContentPackageHelper.zipHTMLFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition);
            apiClient.executeDownloadHttp(url, file, listener, "application/zip");
        }

        /**
         * Unpacks the content zip into the package's unzip folder. An error is rethrown as a new
         * TWApiException carrying only the message.
         */
        private void unzipTOPublicationFile(int contentPackageId) throws TWApiException {
            /*unzip content in the correct folder*/

            Log.d(TAG, "start unzip to CONTENT");

            try {
                String unzipLocation = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();
                String filePath = ContentPackageHelper.zipFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();

                Unzipper unzipper = new Unzipper(filePath, unzipLocation);
                unzipper.unzip();

                Log.d(TAG, "end unzip to CONTENT");
            } catch (TWApiException e) {
                throw new TWApiException(e.getMessage());
            }
        }

        /**
         * Same as unzipTOPublicationFile, but for the reader HTML zip and its folder.
         */
        private void unzipTOHtmlFile(int contentPackageId) throws TWApiException {
            /*unzip the HTML files in the correct folder*/

            Log.d(TAG, "start unzip to HTML");

            try {
                String unzipLocation = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();
                String filePath = ContentPackageHelper.zipHTMLFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();

                Unzipper unzipper = new Unzipper(filePath, unzipLocation);
                unzipper.unzip();

                Log.d(TAG, "end unzip to HTML");
            } catch (TWApiException e) {
                throw new TWApiException(e.getMessage());
            }
        }

        /**
         * Paths come from mContentPackageIdToDownload, which every starter of this task sets to
         * the same id it passes in. Delete results are ignored.
         */
        private void removeDownloadedZipFiles() {
            Log.d(TAG, "remove zip files");
            File file = ContentPackageHelper.zipFilePathForContentPackageID(mContentPackageIdToDownload, mContext, downloadNightEdition);
            if (file.exists())
                file.delete();

            File fileZip = ContentPackageHelper.zipHTMLFilePathForContentPackageID(mContentPackageIdToDownload, mContext, downloadNightEdition);
            if (fileZip.exists())
                fileZip.delete();
        }

        /*Removes the pages using the "Puzzles" template from the publication TDM file*/
        private void removePuzzleTemplateFromPublicationTDM() throws TWApiException {
            // Parses the TDM JSON with Gson and removes pages whose template name is exactly
            // "Puzzles". The loop walks the original list and removes from a copy, so the list
            // being iterated is never modified.
            File tdmFile = ContentPackageHelper.publicationTDMFileForContentPackageId(mContentPackageIdToDownload, mContext, downloadNightEdition);
            if (tdmFile != null && tdmFile.exists()) {
                Gson gson = new Gson();

                String publicationTDMContents = TWUtils.contentsFromFile(tdmFile);
                PublicationTDM publicationTDM = gson.fromJson(publicationTDMContents, PublicationTDM.class);
                ArrayList<Page> newPages = new ArrayList<>(publicationTDM.getPages());
                boolean pageRemoved = false;

                for (Page page : publicationTDM.getPages()) {
                    Log.d(TAG, "page " + page);
                    if (page.getPageTemplate().getName().equals("Puzzles")) {
                        pageRemoved = true;
                        newPages.remove(page);
                    }
                }
                Log.d(TAG, "pageRemoved " + pageRemoved);

                // The file is rewritten only if at least one page was removed. It is deleted first
                // and then written with the re-serialized JSON, and the write result is only
                // logged.
                if (pageRemoved) {
                    publicationTDM.setPages(newPages);
                    String json = gson.toJson(publicationTDM);
                    tdmFile.delete();

                    //create new file to write to
                    boolean fileWrite = FileUtility.writeFileToSDCard(json, tdmFile);
                    Log.d(TAG, "fileWrite " + fileWrite);
                }
            }
        }

        /*Requires exactly one publication json file containing at least one page*/
        private boolean checkValidPublicationJson() throws TWApiException {
            // Needs exactly one file whose name starts with "publication-" in the unzip folder,
            // and that file must yield at least one page. Zero or two matches, or a missing folder
            // where listFiles returns null, throw. The method therefore returns true whenever it
            // returns.
            Log.e(TAG, "mContentPackageIdToDownload " + mContentPackageIdToDownload);
            File f = ContentPackageHelper.unzipFilePathForContentPackageID(mContentPackageIdToDownload, mContext, downloadNightEdition);


            File[] files = f.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("publication-");
                }
            });

            if (files == null || (files != null && files.length != 1)) {
                throw new TWApiException("no valid json publication file found!!");
            } else if (files.length == 1) {
                ArrayList<PublicationPage> pages = ContentPackageHelper.publicationPagesForTOContentPackageID(mContentPackageIdToDownload, mContext, downloadNightEdition);
                if (pages == null || pages.size() <= 0) {
                    throw new TWApiException("no pages in the json publication file!");
                }
            }
            return true;
        }

        /**
         * Runs on the task's background thread; results are ignored and errors only logged. The
         * night-edition flag picks the advertise variant.
         */
        private void downloadAdvertise() {
            TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(mContext);
            advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onAdvertiseResult(Advertise advertise) {

                }

                @Override
                public void onApiException(TWApiException exception) {
                    Log.e(TAG, "Advertise TO empty or ERROR");
                }
            });

            if (isDownloadNightEdition()) {
                advertiseHelper.downloadAdvertiseForTONightEdition(mContentPackage);
            } else {
                advertiseHelper.downloadToInterstitialAdvertise(mContentPackage);
            }
        }

        /*---------------*/

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread and passes the combined zip percentage through the same
            // halving as PDF progress.
            updateDownloadProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // On success, a home TO marks the home publication downloaded if it exists. Otherwise
            // the main publication for the current mode is marked downloaded, and
            // tabletOptimizedDownloadComplete continues the chain. That publication must exist,
            // since it is used without a check.
            if (mException == null && result) {
                if (mDownloadingHomeTO) {
                    ContentPackagePublication homeToPublication = ContentPackageHelper.homeToPublicationForContentPackage(mContentPackageIdToDownload, mContext);
                    if (homeToPublication != null) {
                        //Save downloaded
                        TWApplication application = ((TWApplication) mContext.getApplicationContext());
                        ContentPackagePublicationDao contentpackagePublicationDao = application.daoSession.getContentPackagePublicationDao();

                        homeToPublication.setDownloaded(true);
                        contentpackagePublicationDao.update(homeToPublication);
                    }
                    listener.onToDownloadComplete();
                } else {
                    //Update the publication to set downloaded is true
                    ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageIdToDownload, mDownloadMode, mContext);
                    TWApplication application = ((TWApplication) mContext.getApplicationContext());
                    ContentPackagePublicationDao contentpackagePublicationDao = application.daoSession.getContentPackagePublicationDao();
                    publication.setDownloaded(true);
                    contentpackagePublicationDao.update(publication);

                    if (listener != null) listener.onToDownloadComplete();
                    tabletOptimizedDownloadComplete();
                }

            } else if (mDownloadingHomeTO) {
                // A failed home TO touches neither confirmations nor application flags; the
                // listener gets the task's exception directly.
                listener.onDownloadFailed(mException);
            } else {
                // If nothing has finished yet, combined mode falls back to the PDF task and the
                // other modes fail. If the PDF half is already done, the download is confirmed and
                // a toast reports that the digital part failed.
                if (!toOrPdfDownloaded) {
                    if (mDownloadMode == DownloadMode.DownloadModeTabletOptimizedAndPDF) {
                        new DownloadPDFTask().execute(mContentPackageIdToDownload);
                    } else {
                        downloadFailed(mException);
                        DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in DownloadTOTask");
                    }
                } else {
                    downloadComplete("confirmed");
                    TWToast toast = new TWToast(mContext, R.string.download_digital_failed);
                    toast.show();
                }
            }
        }
    }

    /*DOWNLOADDATA HELPERS*/
    private void addNewDownloadDataAndSave() {
        Log.d(TAG, "CONFIRM - addNewDownloadDataAndSave");

        // The new record starts as "aborted", so a download that never reaches completion or
        // failure handling is still reported as aborted by the next start's resend.
        // mSavedConfirmations must already be loaded.
        mActiveDownloadData = new TWDownloadData(Integer.valueOf(TWPreferencesHelper.getDownloadID(mContext)), "aborted");
        mSavedConfirmations.add(mActiveDownloadData);
        saveDownloadData();
    }

    private void removeActiveDownloadDataAndSave() {
        Log.d(TAG, "CONFIRM - removeActiveDownloadDataAndSave");

        // Removes the same object that addNewDownloadDataAndSave added in this run.
        mSavedConfirmations.remove(mActiveDownloadData);
        saveDownloadData();
    }

    /**
     * Writes the whole list as one serialized string under "saved_confirmations". An IOException
     * is only printed, and the previously stored value stays.
     */
    private void saveDownloadData() {
        Log.d(TAG, "CONFIRM - saveDownloadData");

        Log.d(TAG, "CONFIRM - savedConfirmations - " + mSavedConfirmations.size());
        try {
            TWPreferencesHelper.saveStringValue(mContext, ObjectSerializer.serialize(mSavedConfirmations), "saved_confirmations");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the package is free, the user is logged in, or any free downloads or credits
     * remain. Free means a null price or the string "0" only, so "0.00" counts as paid. For
     * example, price "1.99", logged out, 0 downloads and 2 credits gives true.
     */
    public static boolean isAbleToDownloadContentPackage(ContentPackage contentPackage, Context context) {

        boolean validUser = TWLoginHelper.isLoggedIn(context);
        int freeDownloads = TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_FREE_DOWNLOADS");
        int freeCredits = TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_CREDITS");
        String cpPrice = contentPackage.getContentPackagePrice();
        boolean free = (cpPrice == null || (cpPrice != null && cpPrice.equalsIgnoreCase("0")));

        return (free || validUser || (freeDownloads > 0) || (freeCredits > 0));
    }

}
