/*
 * Makes sure each front-list image recorded in the database is cached as a file, then tells a
 * listener when all of them are in place. downloadHomeImages counts the matching items, counts
 * each file already on disk at once and starts a download for each missing one. Every successful
 * download adds to the same counter, and the listener's onDownloadHomeImagesComplete fires
 * whenever the counter reaches the total. Because of this, setOnHomeImagesHelperListener must be
 * called first. A failed download reports onApiException and does not advance the counter.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.List;

public class HomeImagesHelper {

    private static final String TAG = "HomeImagesHelper";

    public static final String PAYMENT_FREE = "Free";
    public static final String PAYMENT_SUBSCRIPTION = "Subscription";

    /**
     * Shared by the cached-file check and the download callbacks, and reset at the start of each
     * run.
     */
    private int frontListImageCounter;
    private int numberOfFrontlistImages;
    private final Context mContext;

    private onHomeImagesHelperListener listener;

    public HomeImagesHelper(Context context) {
        mContext = context;
    }

    public void setOnHomeImagesHelperListener(onHomeImagesHelperListener listener) {
        this.listener = listener;
    }

    public static File frontListImageDirectory(Context context) {
        File dir = FileLocationHelper.twipeBaseDirectory(context);
        File filePath = new File(dir, "FrontListImageCache");
        return filePath;
    }

    public static File frontListImageForContentItemId(int contentItemId, Context context) {
        File dir = frontListImageDirectory(context);
        // Example: item 42 maps to <base>/FrontListImageCache/frontimage_42.jpg.
        File filePath = new File(dir, "frontimage_" + contentItemId + ".jpg");
        return filePath;
    }

    public void downloadHomeImages() {
        // Nothing happens, and no callback fires, unless TWUtils.isHoneycombTablet returns true.
        if (TWUtils.isHoneycombTablet(mContext)) {
            TWApplication application = (TWApplication) mContext.getApplicationContext();
            ContentItemDao contentItemDao = application.daoSession.getContentItemDao();
            frontListImageCounter = 0;
            List<ContentItem> currentFrontListArray = contentItemDao.queryBuilder().where(ContentItemDao.Properties.ContentType.eq("image/front")).list();
            // The total is set before the loop, so early cache hits are compared against the full
            // count. With no matching rows the loop never runs and no callback fires.
            numberOfFrontlistImages = currentFrontListArray.size();
            for (ContentItem item : currentFrontListArray) {
                File filePath = frontListImageDirectory(mContext);
                if (!filePath.exists()) {
                    filePath.mkdir();
                }

                // The cast narrows the long id to an int for the file name and the download URL.
                File imagePath = frontListImageForContentItemId((int) item.getContentItemId(), mContext);
                if (imagePath != null && imagePath.exists()) {
                    frontListImageCounter++;
                    downloadFrontlistImagesFinished();
                } else {
                    downloadImage((int) item.getContentItemId());
                }
            }
        }
    }

    private void downloadFrontlistImagesFinished() {
        if (frontListImageCounter == numberOfFrontlistImages) {
            listener.onDownloadHomeImagesComplete();
        }
    }

    private void downloadImage(int contentItemId) {

        // Requests a 1024 by 768 image; item 42 gives <api url>Image/1024/768/42.
        String imageURL = TWApiClient.getApiUrl(mContext) + "Image/" + 1024 + "/" + 768 + "/" + contentItemId;
        File imagePath = frontListImageForContentItemId(contentItemId, mContext);

        try {
            RecurrentAndroidQuery.RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
                @Override
                public void onQuerySuccess(File response) {
                    // Only successful downloads count toward completion.
                    frontListImageCounter++;
                    downloadFrontlistImagesFinished();
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "Failed: ");
                    listener.onApiException(new TWApiException("download mislukt van image"));
                }
            };
            TWApiClient apiClient = new TWApiClient(mContext);
            apiClient.executeDownload(imageURL, imagePath, queryListener, "image/");

        } catch (TWApiException tae) {
            // A download that fails to start takes the same onApiException path as a failed
            // transfer.
            Log.d(TAG, "advertise download failed");
            listener.onApiException(new TWApiException("advertise download failed"));
        }
    }

    public static abstract class onHomeImagesHelperListener {

        public abstract void onDownloadHomeImagesComplete();

        public abstract void onApiException(TWApiException e);
    }
}
