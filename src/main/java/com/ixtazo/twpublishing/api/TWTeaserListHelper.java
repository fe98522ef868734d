/*
 * Downloads the teaser list for a content package, saves it as JSON, and fetches one thumbnail per
 * teaser page before telling the listener it is done. downloadTeaserListForContentPackageId calls
 * the Retrofit teaserList service with the session and user IDs stored in preferences. On success
 * it writes the list to the package's teaser file, sets mImagesToDownload to the page count, and
 * starts one image download per page. Every image outcome calls teaserImageDownloaded, which
 * counts down and fires onCompleted at zero. An empty list or a failed request calls onCompleted
 * at once.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.retrofit.TwipeRetroClient;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserList;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserPage;
import com.ixtazo.twpublishing.utils.FileUtility;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Set of helper actions for retrieving teaser lists
 */
public class TWTeaserListHelper {


    private static final String TAG = TWTeaserListHelper.class.getSimpleName();
    private onTeaserListHelperListener listener;
    /**
     * Number of teaser images still pending for the current list. It must be set before any image
     * download starts, because images already on disk count down synchronously.
     */
    private int mImagesToDownload;

    private final Context mContext;

    public TWTeaserListHelper(Context _context) {
        mContext = _context;
    }

    public void setOnTeaserListHelperListener(onTeaserListHelperListener listener) {
        this.listener = listener;
    }


    public void downloadTeaserListForContentPackageId(final int _contentPackageID) {
        // The session and user IDs are read at call time and sent with the package ID to the
        // teaserList service.
        int sessionId = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");
        TwipeRetroClient client = new TwipeRetroClient(mContext);
        client.twipeService.teaserList(_contentPackageID, sessionId, userId, new Callback<TeaserList>() {
            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "teaser error " + error);
                // A failed list request still reports onCompleted, not onApiException, so callers
                // cannot tell it apart from an empty list.
                TWTeaserListHelper.this.listener.onCompleted();
            }

            @Override
            public void success(TeaserList teaserList, Response response) {
                Log.e(TAG, "teaser success " + teaserList);
                Gson gson = new Gson();
                // The list is written to disk before any image is requested, so it is saved even
                // if some images later fail.
                FileUtility.writeFileToSDCard(gson.toJson(teaserList), ContentPackageHelper.teaserListFileForContentPackageId(_contentPackageID, mContext));
                if (teaserList.getTeaserPages() != null && teaserList.getTeaserPages().size() > 0) {
                    // Set before the loop because cached images call teaserImageDownloaded
                    // immediately. For example, with 3 pages all cached, the counter goes 3, 2, 1,
                    // 0, and onCompleted fires on the last one.
                    mImagesToDownload = teaserList.getTeaserPages().size();
                    for (TeaserPage tp : teaserList.getTeaserPages()) {
                        downloadTeaserPageImage(tp.getArticleImageID(), _contentPackageID);
                    }
                } else {
                    TWTeaserListHelper.this.listener.onCompleted();
                }
            }
        });
    }

    /**
     * Each path through this method ends in teaserImageDownloaded: directly when the file already
     * exists or a TWApiException is caught, otherwise through the client's onFileDownload or
     * onFileFailed callback. A failed image therefore still lets the countdown reach zero.
     */
    public void downloadTeaserPageImage(final int _imageID, int _contentPackageID) {
        try {
            File target = TWDownloadFileManager.getTeaserListThumbnailPathWithID(_imageID, mContext);
            Log.d("TWTeaserListHelper", "target " + target.getAbsolutePath());
            boolean exists = target.exists();
            if (!exists) {
                TWApiClient apiClient = new TWApiClient(mContext);
                apiClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {
                    @Override
                    public void onFileFailed() {
                        Log.d("TWTeaserListHelper", "file failed " + _imageID);
                        teaserImageDownloaded();
                    }

                    @Override
                    public void onFileDownload() {
                        Log.d("TWTeaserListHelper", "file downloaded " + _imageID);
                        teaserImageDownloaded();
                    }
                });
                List<NameValuePair> nvp = new ArrayList<>();
                // Requests a 300 by 300 thumbnail, identified by the image ID sent as
                // PublicationPageId, from the "image/" endpoint.
                nvp.add(new BasicNameValuePair("Width", "300"));
                nvp.add(new BasicNameValuePair("Height", "300"));
                nvp.add(new BasicNameValuePair("PublicationPageId", String.valueOf(_imageID)));
                apiClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "image/", nvp, true, target, "image/");
            } else {
                teaserImageDownloaded();
            }
        } catch (TWApiException e) {
            Log.e(TAG, "teaser image error " + _imageID, e);
            teaserImageDownloaded();
        }
    }

    /**
     * onCompleted fires only when the counter reaches exactly zero and a listener is set. It does
     * not fire for any later decrement past zero.
     */
    private void teaserImageDownloaded() {
        mImagesToDownload--;
        if (mImagesToDownload == 0 && listener != null)
        listener.onCompleted();
    }

    public static abstract class onTeaserListHelperListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);

    }

}
