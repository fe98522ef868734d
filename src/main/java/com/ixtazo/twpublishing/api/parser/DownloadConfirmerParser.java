/*
 * Reports the final state of a download to the server's Confirm_Download service and applies the
 * local effects of a successful answer. Those effects are an analytics event, one less free
 * download and, for a confirmed download, the package marked as downloaded in the database. Unlike
 * the other download parsers, it turns JSON errors into a false return instead of an exception.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadConfirmerParser {

    private static final String TAG = "DownloadConfirmerParser";

    private final Context mContext;

    public DownloadConfirmerParser(Context context) {
        mContext = context;
    }

    /**
     * Returns false only for a null response or a JSONException. The status sent is also the
     * analytics action and decides whether the package is marked downloaded.
     */
    public boolean confirmDownload(String status, int downloadId) throws TWApiException {
        boolean result = true;

        TWApiClient apiClient = new TWApiClient(mContext);
        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            jsonPostObject.put("DownloadId", downloadId);
            jsonPostObject.put("DownloadStatus", status);

            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Confirm_Download", jsonPostObject);

            if (jsonResult == null) {
                return false;
            }
            Log.e(TAG, "jsonResult " + jsonResult);
            if (jsonResult instanceof JSONObject) {
                // A response without a success status still counts as confirmed
                if (jsonResult.getString("Status").equalsIgnoreCase("success") || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    String resultStatus = jsonResult.getString("Status");

                    AnalyticsUtils.getInstance(mContext).trackEvent("Download", status, "", 0);

                    if (resultStatus.equalsIgnoreCase("refused")) {
                        TWLoginHelper.logoutUser(mContext);
                        throw new TWApiException("download refused");
                    }

                    // The free-download counter never drops below zero: 3 becomes 2 and is saved,
                    // while 0 is left as it is.
                    int freeDownloads = TWPreferencesHelper.getIntvalue(mContext, "UD_NUMBER_FREE_DOWNLOADS");
                    if (freeDownloads > 0) {
                        freeDownloads--;
                        TWPreferencesHelper.saveIntValue(mContext, freeDownloads, "UD_NUMBER_FREE_DOWNLOADS");
                    }
                    // Only the exact, case-sensitive status "confirmed" marks the package. Its id
                    // comes from the response, not from the caller.
                    if (status.equals("confirmed")) {
                        int contentPackageID = jsonResult.getInt("ContentPackageID");
                        markContentPackageDownloaded(contentPackageID);
                    }

                }
            }
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Loads the package row by id and sets its downloaded flag. An id with no row, or a null
     * Context, changes nothing.
     */
    private void markContentPackageDownloaded(int contentPackageID) {
        if (mContext != null) {
            TWApplication application = (TWApplication) mContext.getApplicationContext();
            ContentPackageDao contentpackageDao = application.daoSession.getContentPackageDao();
            ContentPackage mContentPackage = contentpackageDao.load((long) contentPackageID);
            if (mContentPackage != null) {
                mContentPackage.setContentPackageDownloaded(true);
                contentpackageDao.update(mContentPackage);
            }
        }
    }
}
