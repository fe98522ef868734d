/*
 * Fetches the list of content packages for a download token and the stored user id, then syncs it
 * into the local ContentPackage table. Both download methods build the GetContentPackageList URL,
 * run it through TWApiClient expecting a JSONArray, and pass the result to
 * contentpackageListFinished. That method first sets the quality of every stored package for the
 * token to "0" in one transaction. It then updates or inserts one row per JSON entry, and
 * updateContentpackage sets quality "1" on each. Packages missing from the feed therefore stay at
 * "0". It ends by saving the time of the last update.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * package content Downloader Parser
 */
public class TWContentPackageDownloaderParser {

    @SuppressWarnings("unused")
    private static final String TAG = TWContentPackageDownloaderParser.class.getSimpleName();

    private final Context mContext;

    public TWContentPackageDownloaderParser(Context context) {
        mContext = context;
    }

    /**
     * The flag selects which stored token is sent. Here the trailing path segment is 30, and in
     * the live news call it is 1.
     */
    public boolean downloadContentpackageList(boolean secondaryDownloadToken) throws TWApiException {

        try {

            int userId = TWPreferencesHelper.getIntvalue(mContext.getApplicationContext(), "UD_USER_ID");

            String mDownloadToken;
            if (secondaryDownloadToken) {
                mDownloadToken = TWPreferencesHelper.getSecondaryDownloadToken(mContext);
            } else {
                mDownloadToken = TWPreferencesHelper.getDownloadToken(mContext);
            }
            String apiUrl = TWApiClient.getApiUrl(mContext) +
                    "Data/DataService.svc/GetContentPackageList/" + mDownloadToken + "/" + userId + "/30";
            TWApiClient mApiClient = new TWApiClient(mContext);
            JSONArray jsonArray = mApiClient.execute(apiUrl, JSONArray.class);
            // contentpackageListFinished returns true whenever it completes, so false comes only
            // from a JSONException caught below. API and database failures escape as
            // TWApiException.
            return contentpackageListFinished(jsonArray, mDownloadToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Works like the non-secondary path of downloadContentpackageList, but uses the live news
     * token and sends 1 as the final path segment.
     */
    public boolean downloadLiveNewsContentpackageList() throws TWApiException {
        boolean success = false;
        try {
            int userId = TWPreferencesHelper.getIntvalue(mContext.getApplicationContext(), "UD_USER_ID");
            String mDownloadToken = TWPreferencesHelper.getLiveNewsDownloadToken(mContext);
            String apiUrl = TWApiClient.getApiUrl(mContext) +
                    "Data/DataService.svc/GetContentPackageList/" + mDownloadToken + "/" + userId + "/1";
            TWApiClient mApiClient = new TWApiClient(mContext);
            JSONArray jsonArray = mApiClient.execute(apiUrl, JSONArray.class);
            success = contentpackageListFinished(jsonArray, mDownloadToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The token is written to every row touched, and it also scopes the quality reset. Calling
     * this with a different token leaves other tokens' packages unchanged.
     */
    public boolean contentpackageListFinished(JSONArray jsonArray, String mDownloadToken) throws TWApiException, JSONException {

        @SuppressWarnings("unused")
		ContentPackage mContentPackage, mNewContentPackage;

        TWApplication twApplication = (TWApplication) mContext.getApplicationContext();
        final ContentPackageDao contentPackageDao = twApplication.daoSession.getContentPackageDao();

        long contentPackageID;

        // A null array skips the whole sync, but the last-update date is still saved and true is
        // returned.
        if (jsonArray != null) {
            // Start by setting the quality of all content packagews of this download token to ZERO
            final List<ContentPackage> contentPackages = twApplication.daoSession.getContentPackageDao().queryBuilder().where(ContentPackageDao.Properties.DownloadToken.eq(mDownloadToken)).orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate).list();

            // The reset must run before the loop, because updateContentpackage sets "1" on each
            // package it sees. Reversing the order would zero every package.
            Runnable internalRun = new Runnable() {
                @Override
                public void run() {
                    for (ContentPackage cp : contentPackages) {
                        cp.setQuality("0");
                        contentPackageDao.update(cp);
                    }
                }
            };
            twApplication.daoSession.runInTx(internalRun);
            // Then, for each content package in the List, load if from the database OR add if if needed).
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonContentPackage = jsonArray.getJSONObject(i);
                // The id is parsed before the try block. A non-numeric value therefore propagates
                // as NumberFormatException instead of being wrapped in TWApiException.
                contentPackageID = Long.valueOf(jsonContentPackage.getString("ContentPackageId"));
                try {
                    if (contentPackageDao.load(contentPackageID) != null) {
                        mContentPackage = contentPackageDao.load(contentPackageID);
                        // Update
                        mNewContentPackage = updateContentpackage(mContentPackage, jsonContentPackage);
                        mNewContentPackage.setDownloadToken(mDownloadToken);
                        contentPackageDao.update(mNewContentPackage);
                    } else {
                        // For a new row, the downloaded flag starts at false. Existing rows keep
                        // their current flag because only the fields from the feed are
                        // overwritten.
                        mContentPackage = new ContentPackage(contentPackageID);
                        //Create
                        mNewContentPackage = updateContentpackage(mContentPackage, jsonContentPackage);
                        mNewContentPackage.setDownloadToken(mDownloadToken);
                        mNewContentPackage.setContentPackageDownloaded(false);
                        contentPackageDao.insert(mNewContentPackage);
                    }
                } catch (IllegalArgumentException badValueException) {
                    throw new TWApiException(badValueException.getMessage());
                } catch (SQLiteConstraintException constraintException) {
                    throw new TWApiException(constraintException.getMessage());
                }
            }
        }

        TWPreferencesHelper.saveLastContentPackageUpdate(new Date(), mContext);

        return true;
    }

    private ContentPackage updateContentpackage(ContentPackage contentPackage, JSONObject jsonContentPackage) throws JSONException {

        // The thumbnail id is applied only when the key is present and not JSON null. Otherwise
        // the stored value is kept.
        if (jsonContentPackage.has("ThumbnailId")) {
            if (!jsonContentPackage.isNull("ThumbnailId")) {
                contentPackage.setThumbnailPublicationPageID(Integer.valueOf(jsonContentPackage.getString("ThumbnailId")));
            }
        }

        //The content package is updated if it has been found in the json feed
        contentPackage.setQuality("1");

        contentPackage.setContentPackageName(jsonContentPackage.getString("ContentPackageName"));
        contentPackage.setContentPackageFormat(jsonContentPackage.getString("ContentPackageFormat"));
        contentPackage.setContentPackageStatus(jsonContentPackage.getString("Status"));

        JSONArray jsonstoreProducts = jsonContentPackage.getJSONArray("StoreProducts");

        // Each product whose Channel equals the app's channel id overwrites the reference and
        // price. If several match, the last one wins; if none match, the previous values remain.
        for (int iProd = 0; iProd < jsonstoreProducts.length(); iProd++) {
            JSONObject jsonProduct = jsonstoreProducts.getJSONObject(iProd);

            if (jsonProduct.getInt("Channel") == TWAppManager.getChannelId(mContext)) {
                contentPackage.setContentPackageiTunesID(jsonProduct.getString("ProductReference"));
                contentPackage.setContentPackagePrice(jsonProduct.getString("Price"));
            }
        }

        String publicationDate = jsonContentPackage.getString("PublicationDate");
        String expirationDate = jsonContentPackage.getString("ContentPackageExpirationDate");

        // The pattern has no zone, so times are read in the device's default time zone. parse
        // reads only the leading match, so extra trailing text such as fractional seconds is
        // ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // If the publication date fails to parse, the expiration date is not set either. Both keep
        // their earlier values, and the method still returns normally.
        try {
            contentPackage.setContentPackagePublicationDate(sdf.parse(publicationDate));
            contentPackage.setContentPackageExpirationDate(sdf.parse(expirationDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return contentPackage;

    }

}
