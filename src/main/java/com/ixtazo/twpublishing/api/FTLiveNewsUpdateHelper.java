/*
 * Checks for the newest live-news content package and downloads it if needed, as a chain of
 * asynchronous steps in which each callback starts the next step. With a network connection it
 * fetches the live-news package list. If the latest package is not yet downloaded, it fetches that
 * package's teaser list, then archives the existing live-news packages, then starts the download
 * through the shared TWDownloadHelper. Each branch shown in this class that stops the chain, and
 * the download's completion or failure, reports back through onLiveNewsCheckFinished.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

public class FTLiveNewsUpdateHelper {

    protected static final String TAG = FTLiveNewsUpdateHelper.class.getSimpleName();
    private final Context mContext;
    private onLiveNewsUpdateHelperListener listener;

    /**
     * Ends the check on download failure or completion. Progress and the per-stage callbacks are
     * ignored, so the caller only learns that the check is over, not whether it succeeded.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<FTLiveNewsUpdateHelper> downloadListener = new TWDownloadHelper.onDownloadHelperListener<FTLiveNewsUpdateHelper>(this) {
        @Override
        public void onDownloadProgress(float progress, int totalToDownload) {

        }

        @Override
        public void onDownloadFailed(TWApiException e) {
            // listener is called without a null check here and in every other callback, so it must
            // be set before checkLatestLiveNews is called.
            listener.onLiveNewsCheckFinished();
        }

        @Override
        public void onDownloadCompleted() {
            listener.onLiveNewsCheckFinished();
        }

        @Override
        public void onToDownloadComplete() {

        }

        @Override
        public void onPdfDownloadComplete() {

        }
    };


    public FTLiveNewsUpdateHelper(Context context) {
        this.mContext = context;
    }

    public void setOnLiveNewsUpdateHelperListener(onLiveNewsUpdateHelperListener listener) {
        this.listener = listener;
    }


    /**
     * Entry point that starts the chain. Set the listener first.
     */
    public void checkLatestLiveNews() {
        downloadLiveNewsContentPackageList();
    }

    private void downloadTeaserList() {

        // Reached only after the list callback found a non-null latest package that was not yet
        // downloaded.
        ContentPackage latestCp = ContentPackageHelper.latestLiveNewsContentPackage(mContext);

        TWTeaserListHelper helper = new TWTeaserListHelper(mContext);

        helper.setOnTeaserListHelperListener(new TWTeaserListHelper.onTeaserListHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "teaser completed");
                downloadLatestLiveNewsContentPackage();
            }

            @Override
            public void onApiException(TWApiException e) {
                listener.onLiveNewsCheckFinished();
            }
        });
        // The package ID is narrowed to int for the teaser request, so IDs above Integer.MAX_VALUE
        // would not survive the cast.
        helper.downloadTeaserListForContentPackageId((int) latestCp.getContentPackageID());

    }

    private void downloadLiveNewsContentPackageList() {
        if (TWUtils.haveNetworkConnection(mContext)) {
            TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(mContext);
            helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                @Override
                public void onContentPackageListFinished() {

                    Log.e(TAG, "live news CP list finished!");

                    // Looked up after the list download finishes, so it reflects the package list
                    // that was just fetched.
                    ContentPackage latestCp = ContentPackageHelper.latestLiveNewsContentPackage(mContext);
                    if (latestCp != null) {
                        Log.e(TAG, "Live CP " + latestCp.getContentPackageDownloaded());
                        // Only a package not yet marked downloaded moves on to the teaser step. An
                        // already downloaded package ends the check at once.
                        if (!latestCp.getContentPackageDownloaded()) {
                             downloadTeaserList();
                        } else {
                            Log.e(TAG, "we have latest live news CP");
                            listener.onLiveNewsCheckFinished();
                        }

                    } else {
                        listener.onLiveNewsCheckFinished();
                    }
                }

                @Override
                public void onApiException(TWApiException e) {
                    e.printStackTrace();
                    listener.onLiveNewsCheckFinished();
                }
            });
            helper.downloadLiveNewsContentPackageList();
        } else {
            listener.onLiveNewsCheckFinished();
        }

    }

    private ContentPackage getLatestCP() {
        return ContentPackageHelper.latestLiveNewsContentPackage(mContext);
    }

    private void downloadLatestLiveNewsContentPackage() {

        // Looked up again after the teaser download and dereferenced without a null check, relying
        // on the same package still being the latest.
        final ContentPackage latestCp = getLatestCP();
        if (!latestCp.getContentPackageDownloaded()) {

            // Existing live-news packages are archived first. The download only starts from
            // onArchived, so it never overlaps the archiving.
            ArchiveHelper helper = new ArchiveHelper(mContext);
            helper.setOnArchiveHelperListener(new ArchiveHelper.onArchiveHelperListener() {
                @Override
                public void onArchived() {
                    Log.e(TAG, "archive finished");
                    startDownloadCP();
                }
            });
            helper.archiveLiveNewsContentPackages();

        } else {
            Log.e(TAG, "we have the latest CP");
            listener.onLiveNewsCheckFinished();
        }
    }

    private void startDownloadCP() {
        ContentPackage latestCp = getLatestCP();
        // TWDownloadHelper is a shared instance, so setting this listener replaces any listener
        // another caller set on it.
        TWDownloadHelper twDownloadHelper = TWDownloadHelper.getInstance(mContext);
        twDownloadHelper.setOnDownloadHelperListener(downloadListener);
        // Both flags are set on the shared helper before startDownload so that this package is
        // handled as a live-news download.
        twDownloadHelper.setDownloadNightEdition(true);
        twDownloadHelper.setIsLiveNewsPackage(true);
        twDownloadHelper.startDownload(latestCp);
    }


    /**
     * Callers subclass this and get one callback when the check ends, whatever the outcome.
     */
    public static abstract class onLiveNewsUpdateHelperListener {

        public abstract void onLiveNewsCheckFinished();
    }
}
