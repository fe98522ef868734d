/*
 * Opens a server session for this device and turns the reply into stored preferences and local
 * frontlist rows. openNewSession gathers app, device and user details, sends them to the
 * OpenSession service through TWApiClient, and passes the reply to openNewSessionFinished. That
 * method returns false on a server error code or when it saves a new API URL. Otherwise it saves
 * session, user, credit, update and channel-product data, plus frontlist ids per download token,
 * then returns true. insertFrontlistInDatabase replaces the stored "image/front" items and the
 * frontlist image folder only when the incoming list differs.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.api.model.TWChannelProducts;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.helper.HomeImagesHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state but the context, and builds a new TWApiClient on each openNewSession call, so one
 * instance can be reused for repeated session openings.
 */
public class TWSessionHelperParser {

    private static final String TAG = "TWSessionHelperParser";
    /**
     * The application context reached through this is cast to TWApplication for screen size and
     * the DAO session, so any other application class fails with a ClassCastException.
     */
    private final Context mContext;

    public TWSessionHelperParser(Context context) {
        mContext = context;

    }

    /**
     * Returns false when the package info or the request JSON cannot be built. Otherwise it
     * returns whatever openNewSessionFinished decides, and reply parse failures reach the caller
     * as TWApiException.
     */
    public boolean openNewSession() throws TWApiException {

        try {

            TWApiClient twApiClient = new TWApiClient(mContext);
            // A NameNotFoundException here skips the request entirely and ends in the final return
            // false.
            String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            String OsVersion = Build.VERSION.RELEASE;
            String deviceReference = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            int screenWidth = ((TWApplication) mContext.getApplicationContext()).getDeviceWidth();
            int screenHeight = ((TWApplication) mContext.getApplicationContext()).getDeviceHeight();

            JSONObject arguments = new JSONObject();
            arguments.put("Version", version);
            arguments.put("OsVersion", OsVersion);
            // Sends the user id that openNewSessionFinished saved under "UD_USER_ID" on an earlier
            // successful session, so the server sees the same user across sessions.
            arguments.put("UserId", TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID"));
            arguments.put("DeviceReference", deviceReference);
            String deviceId = TWUtils.deviceIdentifier(mContext);
            arguments.put("Device", deviceId);
            arguments.put("ScreenSize", screenWidth + "x" + screenHeight);
            arguments.put("UserAgent", Build.MANUFACTURER + " " + Build.MODEL);
            arguments.put("Brand", Build.MANUFACTURER);
            arguments.put("Model", Build.MODEL);
            arguments.put("ConfigurationType", "Production");

            // The base URL comes from TWApiClient.getApiUrl, which is why a changed "ApiUrl" saved
            // by openNewSessionFinished matters for later calls.
            JSONObject json = twApiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/OpenSession", arguments);

            return this.openNewSessionFinished(json);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any missing or mistyped key read with a throwing getter raises JSONException, which is
     * logged and rethrown as TWApiException. Keys read with an isNull check first are optional.
     */
    private boolean openNewSessionFinished(JSONObject json) throws TWApiException {

        Log.d(TAG, "openNewSessionFinished " + json);
        try {
            // A null reply is treated as success and returns true without touching any preference.
            if (json != null) {

                // a non-null ReturnCode means the session could not be opened
                if (json.get("ReturnCode") != JSONObject.NULL) {
                    return false;
                } else {

                    JSONObject appData = json.getJSONObject("AppData");
                    JSONObject sessionInfo = json.getJSONObject("SessionInfo");
                    JSONObject appConfigData = json.getJSONObject("AppConfigData");
                    JSONObject userData = json.getJSONObject("UserData");
                    JSONObject productData = json.getJSONObject("ProductData");

                    // these values we get from the same json: "UserData"
                    String regio = null;

                    // Scans only the "UserProfiles" key of UserData. The first profile whose Key
                    // is "Regio" sets regio, and if none matches, regio stays null and is saved as
                    // null later.
                    Iterator<?> keys = userData.keys();

                    while (keys.hasNext()) {
                        String currentKey = keys.next().toString();

                        if (currentKey.equals("UserProfiles")) {

                            JSONArray userProfiles = userData.getJSONArray(currentKey);

                            for (int i = 0; i < userProfiles.length(); i++) {
                                JSONObject currentObject = userProfiles.getJSONObject(i);

                                if ("Regio".equals(currentObject.getString("Key"))) {
                                    regio = currentObject.getString("Value");
                                    break;
                                }
                            }
                        }
                    }

                    // SAVE THE NEW APIURL IF APPLICABLE
                    JSONObject defaultUrls = appConfigData.getJSONObject("DefaultUrls");
                    // When the server names an API URL that differs from the current one, ignoring
                    // case, it is stored and false is returned before any session, user or credit
                    // value is saved.
                    if (defaultUrls != null) {
                        String newApiUrl = defaultUrls.getString("ApiUrl");
                        String currentApiUrl = TWApiClient.getApiUrl(mContext);

                        Log.d(TAG, "newApiUrl " + newApiUrl + " currentAPiUrl " + currentApiUrl);

                        if ((newApiUrl != null) && (newApiUrl.length() > 0) && (!newApiUrl.toLowerCase().equalsIgnoreCase(currentApiUrl))) {
                            // store the new API url
                            TWPreferencesHelper.saveStringValue(mContext, newApiUrl, "UD_APIURL");
                            return false;
                        }
                    }

                    // Session and user ids are only held here and are written to preferences near
                    // the end, after the frontlist work has succeeded.
                    int sessionID = sessionInfo.getInt("SessionId");
                    int userID = sessionInfo.getInt("UserId");

                    boolean technical = userData.getBoolean("Technical");

                    // userCredits
                    JSONArray userCredits = userData.getJSONArray("UserCredits");

                    int nbrFreeDownloads = 0;
                    int nbrFreeCredits = 0;

                    // Maps credit entries by type: 1 gives free downloads and 2 gives credits, and
                    // other types are ignored. For
                    // [{CreditTypeId:1,Credits:3},{CreditTypeId:2,Credits:10}] it yields 3 and 10.
                    // A repeated type keeps the last value, and a missing type stays 0.
                    for (int i = 0; i < userCredits.length(); i++) {
                        JSONObject currentObject = userCredits.getJSONObject(i);
                        int creditTypeID = currentObject.getInt("CreditTypeId");
                        int credits = currentObject.getInt("Credits");

                        switch (creditTypeID) {
                            case 1:
                                nbrFreeDownloads = credits;
                                break;

                            case 2:
                                nbrFreeCredits = credits;
                                break;
                        }
                    }

                    boolean forceUpdate = appData.getBoolean("ForceUpdate");
                    boolean suggestUpdate = appData.getBoolean("AskForUpdate");

                    JSONArray channelProducts = productData.getJSONArray("ChannelSubscriptionProducts");

                    if (channelProducts != null) {

                        // A JSONException while building any channel product is caught here, so no
                        // "channelProducts" preference is written but the session still completes.
                        try {
                            Gson gson = new Gson();
                            TWChannelProducts channelProductsObj = new TWChannelProducts();
                            ArrayList<TWChannelProduct> twChannelProducts = new ArrayList<TWChannelProduct>();

                            // data contained in channelProducts
                            for (int i = 0; i < channelProducts.length(); i++) {
                                TWChannelProduct twChannelProduct = new TWChannelProduct(channelProducts.getJSONObject(i));
                                twChannelProducts.add(twChannelProduct);
                            }
                            channelProductsObj.setChannelProducts(twChannelProducts);
                            // The products are wrapped in a TWChannelProducts and serialized by
                            // Gson into one string preference.
                            String channelsArrayString = gson.toJson(channelProductsObj);

                            TWPreferencesHelper.saveStringValue(mContext, channelsArrayString, "channelProducts");

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }

                    JSONArray publicationTitles = appConfigData.getJSONArray("PublicationTitles");

                    // Only the first publication title's frontlist is written to the database. The
                    // loop below still stores per-token ids for every title.
                    if (publicationTitles.length() > 0) {
                        JSONObject publicationTitle = publicationTitles.getJSONObject(0);

                        JSONObject lastContentPackage = publicationTitle.getJSONObject("LastContentPackage");
                        // isNull guards against a JSON null FrontList, which getJSONObject would
                        // reject with a JSONException.
                        if ((!lastContentPackage.isNull("FrontList")) && (lastContentPackage.get("FrontList") != null)) {
                            JSONArray pbFrontLists = lastContentPackage.getJSONObject("FrontList").getJSONArray("ContentItems");
                            if (pbFrontLists != null && pbFrontLists.length() > 0) {
                                insertFrontlistInDatabase(pbFrontLists);
                            }
                        }

                        // Each title's values are stored under a key made from a fixed prefix plus
                        // its DownloadToken. For example, token "abc" gives
                        // "FrontListCPIDForDTokenabc".
                        for (int i = 0; i < publicationTitles.length(); i++) {

                            JSONObject currentObject = publicationTitles.getJSONObject(i);

                            JSONObject contentPackageObject = currentObject.getJSONObject("LastContentPackage");
                            String downloadToken = currentObject.getString("DownloadToken");

                            if (contentPackageObject.getClass().equals(JSONObject.class)) {

                                int contentPackageId = contentPackageObject.getInt("ContentPackageId");

                                // store the frontlist content package id for this download token
                                if (contentPackageId != 0) {
                                    String preferenceString = "FrontListCPIDForDToken" + downloadToken;
                                    TWPreferencesHelper.saveIntValue(mContext, contentPackageId, preferenceString);
                                }

                                int thumbnailId = contentPackageObject.getInt("ThumbnailId");

                                // store the frontlist thumbnail id for this download token
                                if (contentPackageId != 0) {
                                    String preferenceString = "FrontListThumbIDForDToken" + downloadToken;
                                    TWPreferencesHelper.saveIntValue(mContext, thumbnailId, preferenceString);
                                }

                                boolean isFrontlistNull = contentPackageObject.isNull("FrontList");

                                if (!isFrontlistNull) {
                                    JSONObject frontList = contentPackageObject.getJSONObject("FrontList");

                                    if (frontList != null) {
                                        int publicationId = 0;
                                        JSONArray publications = frontList.getJSONArray("Publications");

                                        // Only the first publication's id is kept. An empty list
                                        // leaves it at 0, and then nothing is stored.
                                        if (publications != null && publications.length() > 0) {
                                            publicationId = publications.getJSONObject(0).getInt("PublicationId");

                                        }

                                        // store the frontlist publication id for this download token
                                        if (publicationId != 0) {
                                            String preferenceString = "FrontListPBIDForDToken" + downloadToken;
                                            TWPreferencesHelper.saveIntValue(mContext, publicationId, preferenceString);

                                        }

                                    }

                                }

                                boolean publishTimeIsNull = contentPackageObject.isNull("PublishTime");

                                if (!publishTimeIsNull) {
                                    // The server date string is parsed by JsonDateToDate and saved
                                    // as epoch milliseconds.
                                    Date lastPackageDate = JsonDateToDate(contentPackageObject.getString("PublishTime"));

                                    // store the frontlist publish date for this download token
                                    String preferenceString = "FrontListPBDateForDToken" + downloadToken;
                                    TWPreferencesHelper.saveLongValue(mContext, lastPackageDate.getTime(), preferenceString);

                                }

                            }

                        }
                    }

                    // save the preferences
                    TWPreferencesHelper.saveStringValue(mContext.getApplicationContext(), regio, "UD_REGIO_NAME");
                    // All values are saved after the parsing above has succeeded. A JSONException
                    // earlier therefore leaves the previous session and user values unchanged.
                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), userID, "UD_USER_ID");
                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), sessionID, "UD_SESSION_ID");
                    TWPreferencesHelper.saveBooleanValue(mContext.getApplicationContext(), technical, "UD_USER_TECHNICAL");
                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), nbrFreeDownloads, "UD_NUMBER_FREE_DOWNLOADS");
                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), nbrFreeCredits, "UD_NUMBER_CREDITS");
                    TWPreferencesHelper.saveBooleanValue(mContext.getApplicationContext(), forceUpdate, "UD_FORCE_UPDATE");
                    TWPreferencesHelper.saveBooleanValue(mContext.getApplicationContext(), suggestUpdate, "UD_SUGGEST_UPDATE");

                    // Records the time of this successful session through TWPreferencesHelper.
                    TWPreferencesHelper.saveLastSessionUpdateDate(new Date(), mContext);

                    return true;

                }

            } else {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Parse errors in the reply become TWApiException, unlike JSONException while building
            // the request, which openNewSession turns into false.
            throw new TWApiException(e.getMessage());
        }
    }

    /**
     * Expects the "/Date(millis+offset)/" form. The six-character prefix is skipped and exactly 13
     * digits are read as epoch milliseconds, and the offset is ignored.
     */
    private static Date JsonDateToDate(String aJsonDate) {
        //"/Date(1354525200000+0100)/" we only need the 13 digits after "/Date("
        String time = aJsonDate.substring(6, 19);
        // A string shorter than 19 characters throws StringIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException. Neither is a JSONException, so neither is caught
        // in openNewSessionFinished.
        long l = Long.valueOf(time);
        return new Date(l);
    }


    // all inserts are done in one transaction
    private void insertFrontlistInDatabase(final JSONArray array) {


        // The caller already skips empty arrays, so this return matters only for other callers and
        // means an empty list never clears the stored frontlist.
        if (array.length() == 0) return;
        final TWApplication application = (TWApplication) mContext.getApplicationContext();

        final ContentItemDao contentItemDao = application.daoSession.getContentItemDao();
        boolean frontlistChanged = true;
        // get all frontlist images in the database
        List<ContentItem> currentFrontListArray =
                contentItemDao.queryBuilder().where(ContentItemDao.Properties.ContentType.eq("image/front")).list();

        // With equal counts the ids are compared by position. Stored [5,7] against incoming [7,5]
        // counts as changed, and a single mismatch stops the scan.
        if (array.length() == currentFrontListArray.size()) {
            // we need to check if the ContentItems inside are the same
            // if they're not the same, we have a new frontlist
            // if they are the same, we already have a frontlist
            // we have to compare all the ID's
            frontlistChanged = false;
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    int id = obj.getInt("ContentItemId");

                    if (id != currentFrontListArray.get(i).getContentItemId()) {
                        frontlistChanged = true;
                        break;
                    }


                } catch (JSONException e) {
                    // An element whose id cannot be read is logged and treated as matching, so on
                    // its own it does not trigger a replacement.
                    e.printStackTrace();
                }
            }
        } else {
            // there is more or less items inside
            frontlistChanged = true;
        }
        if (frontlistChanged) {


            // delete existing frontlist
            try {
                // Old frontlist rows are deleted one by one here, outside the transaction used for
                // the inserts below.
                for (int i = 0; i < currentFrontListArray.size(); i++) {

                    ContentItem contentItem = currentFrontListArray.get(i);
                    contentItemDao.delete(contentItem);
                }
            } catch (SQLiteException e) {

                new TWApiException(e.getMessage());
            }
            //Delete all frontList images
            File imagesDir = HomeImagesHelper.frontListImageDirectory(mContext);
            try {
                TWUtils.deleteRecursive(imagesDir);
            } catch (TWApiException e) {
                e.printStackTrace();
            }
            // insert new frontlist
            Runnable readFrontList = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject contentItem = array.getJSONObject(i);
                            int conId = contentItem.getInt("ContentItemId");
                            String type = contentItem.getString("ContentType");

                            // replace an existing item with the same id
                            if (contentItemDao.load((long) conId) != null) {
                                contentItemDao.delete(contentItemDao.load((long) conId));
                            }

                            ContentItem frontListItem = new ContentItem(conId);


                            frontListItem.setContentType(type);
                            // Each new row gets its id and content type from the JSON and a fixed
                            // content id of 0.
                            frontListItem.setContentID(0L);
                            contentItemDao.insert(frontListItem);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // runInTx runs the Runnable within a single database transaction on the DAO session.
            application.daoSession.runInTx(readFrontList);
        }
    }

}
