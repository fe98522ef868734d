/*
 * Fetches advertising data from configured endpoints and reports the outcome through one listener,
 * which is used without a null check and so must be set with setOnAdvertiseHelperListener before
 * any fetch method runs. Splash, banner and live-news ads are fetched asynchronously and parsed
 * into Advertise objects; the splash image is downloaded only when the server's ad id differs from
 * the id kept in preferences. PDF interstitials are fetched with the blocking execute call, stored
 * as Advertise rows, and spliced into the publication's page table as extra "Ad" pages. TO
 * interstitials are written as files into per-ad directories, and the publication JSON file on
 * disk is rewritten with an added "Ad" page.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.model.TWAdvertise;
import com.ixtazo.twpublishing.api.model.TWTempAdvertise;
import com.ixtazo.twpublishing.api.parser.AdvertiseParser;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.AdvertiseDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.FileUtility;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to download and parse advertises (splash, top and bottom banner, interstitials)
 */
public class TWAdvertiseHelper {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "TWAdvertiseHelper";
    /**
     * Used for preferences, resources, file locations and the DAO session; the DAO paths cast
     * getApplicationContext() to TWApplication, so the app must run with that Application class.
     */
    private final Context mContext;
    /**
     * Single receiver for every result and error; a later call to the setter replaces it, and no
     * method checks it for null.
     */
    private onAdvertiseHelperListener listener;

    /**
     * Callback contract: onApiException carries failures and receives null when no splash URL is
     * configured; onAdvertiseResult receives either a parsed ad or null, where null means there is
     * no ad to show or that a batch has finished.
     */
    public abstract static class onAdvertiseHelperListener {

        /**
         * ApiException listener
         *
         * @param e an Exception object
         */
        public abstract void onApiException(TWApiException e);

        /**
         * AdvertiseResult listener
         *
         * @param advertise an Advertise object
         */
        public abstract void onAdvertiseResult(Advertise advertise);
    }

    /**
     * Only stores the context; no request starts until one of the fetch methods is called.
     */
    public TWAdvertiseHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Must be called before any fetch method, because every error path dereferences the listener.
     */
    public void setOnAdvertiseHelperListener(onAdvertiseHelperListener listener) {
        this.listener = listener;
    }

    /* Splash Advertise
    -------------------*/
    /*
     * get StartupAdvertise
     */
    public void getStartupAdvertise() {

        // Splash JSON endpoint for this device class, read from the app configuration.
        String url;

        // One try covers both the URL lookup and the async start, so a TWApiException from either
        // is reported as the same generic parsing error.
        try {
            // Tablets and phones have separate splash endpoints; the same device test later picks
            // the image URL.
            if (TWUtils.isHoneycombTablet(mContext)) {
                url = TWAppManager.getAdvertiseTabletSplash(mContext);
            } else {
                url = TWAppManager.getAdvertisePhoneSplash(mContext);
            }

            // A null or empty URL means no splash is configured, and the listener receives
            // onApiException(null) rather than an exception object.
            if (url != null && url.length() != 0) {
                RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                    @Override
                    public void onQuerySuccess(JSONObject json) {
                        try {
                            // A null result means the server has no current splash, so the stored
                            // image and preferences are cleared and a null result is reported.
                            final Advertise advertise = AdvertiseParser.parseSplashAdvertiseWithJson(json, mContext);
                            if (advertise != null) {
                                downloadSplashAdvertiseImage(advertise);
                            } else {
                                removeSplashAdvertise();
                            }
                        } catch (TWApiException e) {
                            // On a parse error the parser's own removal routine runs instead of
                            // removeSplashAdvertise, and the exception is forwarded unchanged.
                            AdvertiseParser.removeSplashAdvertise(mContext);
                            listener.onApiException(e);
                        }
                    }

                    @Override
                    public void onQueryFailure() {
                        // A failed query also clears the splash, so an unreachable server leaves
                        // no stale ad on screen.
                        AdvertiseParser.removeSplashAdvertise(mContext);
                        listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                    }
                };

                // The request is async; the listener methods above run once the JSON arrives or
                // the query fails.
                TWApiClient twApiClient = new TWApiClient(mContext);
                twApiClient.executeAsync(url, JSONObject.class, queryListener, false);
            } else {
                listener.onApiException(null);
            }
        } catch (TWApiException e) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }

    /**
     * download splash advertise image
     *
     * @param advertise an Advertise object
     */
    private void downloadSplashAdvertiseImage(final Advertise advertise) {

        // Either reports the ad at once, when its image is already on disk, or downloads the image
        // first and reports after success.
        Log.d(TAG, "downloadSplashAdvertiseImage");
        // The long id is narrowed to int so it can be compared with the int preference.
        int advertiseId = (int) advertise.getAdvertiseID();
        int advertiseIdLocal = TWPreferencesHelper.getIntvalue(mContext, "splashAdvertiseId");
        // Equal ids mean this ad's image was already downloaded. For example, server id 42 with
        // stored 42 skips the network, while stored 0 (after removal) triggers a download.
        if (advertiseId == advertiseIdLocal) {
            Log.d(TAG, "we have the latest advertise");
            listener.onAdvertiseResult(advertise);
        } else {
            String url;

            // Tablets choose the landscape or portrait image from the orientation at download
            // time; phones always use portrait.
            if (TWUtils.isHoneycombTablet(mContext)) {
                // if we are on landscape get landscape URL else portrait
                Configuration configuration = mContext.getResources().getConfiguration();
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    url = advertise.getUrlLandscape();
                } else {
                    url = advertise.getUrlPortrait();
                }
            } else {
                url = advertise.getUrlPortrait();
            }

            // Every splash ad uses this same file location.
            final File advertiseImage = FileLocationHelper.splashAdvertiseImage(mContext);
            Log.d(TAG, "download splash " + advertiseImage);
            Log.e(TAG, "download advertise url " + url);
            try {
                RecurrentAndroidQuery.RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
                    @Override
                    public void onQuerySuccess(File res) {
                        System.out.println("_SUCCESS1");

                        // Duration and id are saved only after a successful download, so a failed
                        // download keeps the old id and the next call retries.
                        int duration = advertise.getDuration();
                        Log.d(TAG, "advertiseDuration " + duration);
                        TWPreferencesHelper.saveIntValue(mContext, duration, "splashAdvertiseDuration");
                        TWPreferencesHelper.saveIntValue(mContext, (int) advertise.getAdvertiseID(), "splashAdvertiseId");
                        Log.d(TAG, "advertise downloaded");
                        listener.onAdvertiseResult(advertise);
                    }

                    @Override
                    public void onQueryFailure() {
                        Log.d(TAG, "advertise download failed");
                        // Download failure is reported, and the stored id is left unchanged.
                        listener.onApiException(new TWApiException("advertise download failed"));
                    }
                };

                TWApiClient apiObject = new TWApiClient(mContext);
                apiObject.executeDownload(url, advertiseImage, queryListener, "image/");
            } catch (TWApiException e) {
                Log.d(TAG, "advertise download failed");
                listener.onApiException(new TWApiException("advertise download failed"));
            }
        }
    }

    /**
     * remove splash advertise
     */
    private void removeSplashAdvertise() {
        // Deletes the image if present, then zeroes duration and id, so the next non-zero server
        // id counts as new and is downloaded.
        Log.d(TAG, "removeSplashAdvertise");
        File advertiseImage = FileLocationHelper.splashAdvertiseImage(mContext);
        if (advertiseImage.exists()) {
            advertiseImage.delete();
        }
        TWPreferencesHelper.saveIntValue(mContext, 0, "splashAdvertiseDuration");
        TWPreferencesHelper.saveIntValue(mContext, 0, "splashAdvertiseId");
        // Null tells the listener that no splash should be shown.
        listener.onAdvertiseResult(null);
    }

    /* Live News Advertise
    -----------------------*/

    /**
     * get advertise for live News
     */
    public void getLiveNewsAdvertise() {

        // Live-news ads use a fixed constant URL that does not depend on device type.
        String url;

        try {
            url = TWApiClient.ADVERTIE_LIVENEWS_URL;
            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject json) {
                    try {
                        // The parsed ad is passed straight to the listener, and parse errors are
                        // forwarded.
                        Advertise advertise = AdvertiseParser.parseAdvertiseForBodyXhtml(json, mContext);
                        listener.onAdvertiseResult(advertise);
                    } catch (TWApiException e) {
                        e.printStackTrace();
                        listener.onApiException(e);
                    }
                }

                @Override
                public void onQueryFailure() {
                    // Query failure is reported with the same generic message used by the other
                    // fetches.
                    listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                }
            };

            TWApiClient twApiClient = new TWApiClient(mContext);
            twApiClient.executeAsync(url, JSONObject.class, queryListener, false);
        } catch (TWApiException e) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }

    /* News Detail Advertise
     -----------------------*/
    /**
     * download advertise for news detail
     *
     * @param position string for Top or Bottom news position
     */
    public void downloadAdvertiseForNewsDetail(String position) {

        // Banner endpoint chosen from position and device type.
        String url;

        try {
            // Only the exact string "bottom" selects the bottom banner, and any other value gets
            // the top banner. A null position throws NullPointerException here, before the try can
            // report anything.
            if (position.equals("bottom")) {
                if (TWUtils.isHoneycombTablet(mContext)) {
                    url = TWAppManager.getAdvertiseTabletBannerBottom(mContext);
                } else {
                    url = TWAppManager.getAdvertisePhoneBannerBottom(mContext);
                }
            } else {
                if (TWUtils.isHoneycombTablet(mContext)) {
                    url = TWAppManager.getAdvertisetabletBannerTop(mContext);
                } else {
                    url = TWAppManager.getAdvertisePhoneBannerTop(mContext);
                }
            }

            // Handles the reply the same way as the live-news fetch.
            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject json) {
                    try {
                        Advertise advertise = AdvertiseParser.parseAdvertiseForBodyXhtml(json, mContext);
                        listener.onAdvertiseResult(advertise);
                    } catch (TWApiException e) {
                        e.printStackTrace();
                        listener.onApiException(e);
                    }
                }

                @Override
                public void onQueryFailure() {
                    listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                }
            };

            TWApiClient twApiClient = new TWApiClient(mContext);
            twApiClient.executeAsync(url, JSONObject.class, queryListener, false);
        } catch (TWApiException e) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }

    /* PDF Interstitial
     ---------------------*/
    boolean isEven(double num) {
        // True only for whole even values: 4.0 gives true, while 3.0 and 2.5 give false.
        return num % 2 == 0;
    }

    /**
     * @param jsonObject     an JSon Object to parse
     * @param contentPackage an ContentPackage object
     * @return an Advertise object
     */
    private Advertise parseAdvertiseObject(final JSONObject jsonObject, final ContentPackage contentPackage) {
        // Requires a "page" key. Without it the listener gets an error and null is returned. With
        // it, images are queued, an Advertise row is stored and a PublicationPage row is inserted.
        try {
            if (jsonObject.has("page")) {

                // A missing "id" throws JSONException, which the outer catch reports through the
                // listener.
                final int advertiseID = jsonObject.getInt("id");
                // optInt yields 0 when "page" is not a number, and 0 falls back to page 2.
                int page = jsonObject.optInt("page");
                if (page == 0) {
                    page = 2;
                }

                // The page lookup and the later insertion both use the package's main PDF
                // publication.
                ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage((int) contentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, mContext);

                TWApplication app = (TWApplication) mContext.getApplicationContext();
                PublicationPageDao publicationPageDao = app.daoSession.getPublicationPageDao();

                // Looks up the existing page row with the requested number, which must exist so
                // its position type can be read.
                PublicationPage pubPage = publicationPageDao.queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID()), PublicationPageDao.Properties.PageNumber.eq(page)).limit(1).unique();
                // Without a page row or a position type the advertise is dropped. Nothing is
                // downloaded, stored or inserted, and this method makes no listener call.
                if (pubPage == null || pubPage.getPagePositionType() == null) {
                    return null;
                }
                // When the target page is a right-hand page, the ad moves one slot later. For
                // example, page 4 marked "right" gives insertion at page 5.
                if (pubPage.getPagePositionType().equalsIgnoreCase("right")) {
                    page++;
                }

                // Each ad gets its own directory under the package; mkdir creates only the last
                // level, so the parent must already exist.
                File advertiseDir = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage.getContentPackageID(), advertiseID, mContext);
                if (!advertiseDir.exists()) {
                    advertiseDir.mkdir();
                }

                String src;
                try {
                    // optString returns an empty string when "src" is absent, and the download is
                    // still issued with it.
                    src = jsonObject.optString("src");

                    // The download callbacks only log; the row insert below does not wait for
                    // either image.
                    RecurrentAndroidQuery.RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
                        @Override
                        public void onQuerySuccess(File res) {
                        }

                        @Override
                        public void onQueryFailure() {
                            Log.d(TAG, "Failed");
                        }
                    };

                    TWApiClient apiObject = new TWApiClient(mContext);
                    // The default image is stored as advertise_<id>.jpg, and the portrait image
                    // below as advertise_<id>_p.jpg in the same directory.
                    apiObject.executeDownload(src, new File(advertiseDir, "advertise_" + advertiseID + ".jpg"), queryListener, "image/");


                } catch (TWApiException e) {
                    Log.d(TAG, "Failed");
                }

                String src_portrait;
                try {
                    src_portrait = jsonObject.optString("src_portrait");


                    RecurrentAndroidQuery.RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
                        @Override
                        public void onQuerySuccess(File res) {
                        }

                        @Override
                        public void onQueryFailure() {
                            Log.d(TAG, "Failed");
                        }
                    };

                    TWApiClient apiObject = new TWApiClient(mContext);
                    apiObject.executeDownload(src_portrait, new File(advertiseDir, "advertise_" + advertiseID + "_p.jpg"), queryListener, "image/");


                } catch (TWApiException e) {
                    Log.d(TAG, "Failed");
                }

                // Built from JSON once the downloads are queued; a missing "bodyXhtml" or "url"
                // throws JSONException, which skips both the row insert and the page insert.
                AdvertiseDao advertiseDao = app.daoSession.getAdvertiseDao();
                Advertise advertise = new Advertise(Long.valueOf(advertiseID));
                advertise.setBodyXhtml(jsonObject.getString("bodyXhtml"));
                advertise.setUrl(jsonObject.getString("url"));
                if (jsonObject.has("bodyXhtml_portrait")) {
                    advertise.setBodyXhtmlPortrait(jsonObject.getString("bodyXhtml_portrait"));
                }

                if (jsonObject.has("tracker")) {
                    advertise.setTrackerUrl(jsonObject.getString("tracker"));
                }

                if (jsonObject.has("campaign_name")) {
                    advertise.setCampaignName(jsonObject.getString("campaign_name"));
                }

                // Type is set to "html" only when isHTML is present and true; otherwise it is left
                // unset.
                if (jsonObject.has("isHTML")) {
                    if (jsonObject.getBoolean("isHTML")) {
                        advertise.setType("html");
                    }
                }


                // The row is keyed by the ad id, so fetching the same ad again replaces the stored
                // row.
                advertiseDao.insertOrReplace(advertise);

                // Shifts later pages and adds the "Ad" page at the resolved page number.
                insertPdfAdvertise(page, advertiseID, (int) publication.getPublicationID());
                return advertise;
            } else {
                listener.onApiException(new TWApiException("no page in advertise", false));
            }
        } catch (JSONException execption) {
            execption.printStackTrace();
            listener.onApiException(new TWApiException(execption.getMessage(), false));
        }
        return null;
    }

    /**
     * @param contentPackage an ContentPackage object
     */
    public void downloadPdfInterstitialAdvertises(ContentPackage contentPackage) {
        // Handles a feed that returns a JSON array of PDF interstitials and splices each one into
        // the page table in page order.
        String url;
        // Subscription suffix. "digital" and "paper" are matched ignoring case, and any other
        // value or a missing preference gives "none", so "Digital" yields "abotype;digital/".
        String aboTypeParameter = "abotype;none/";
        if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType") != null) {
            if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase("digital")) {
                aboTypeParameter = "abotype;digital/";
            } else if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase("paper")) {
                aboTypeParameter = "abotype;paper/";
            }
        }
        if (TWUtils.isHoneycombTablet(mContext)) {
            url = TWAppManager.getAdvertiseTabletPdfInterstital(mContext);
        } else {
            url = TWAppManager.getAdvertisePhonePdfInterstital(mContext);
        }

        // For one specific app id the subscription suffix is left off the URL.
        if (!TWAppManager.getAppId(mContext).equals("wanifra")) {
            url = url + aboTypeParameter;
        }

        Log.e(TAG, "advertise pdf interstitial " + url);
        JSONArray jsonArray = null;

        try {
            TWApiClient apiObject = new TWApiClient(mContext);
            // execute returns the parsed array directly; on TWApiException the array stays null
            // and is reported below as the null-JSON error.
            jsonArray = apiObject.execute(url, JSONArray.class);
        } catch (TWApiException ex) {
            ex.printStackTrace();
        }


        try {
            // An empty array is reported the same way as a null one.
            if (jsonArray != null && jsonArray.length() > 0) {
                // sort the advertisements by page

                ArrayList<TWTempAdvertise> ads = new ArrayList<TWTempAdvertise>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    TWTempAdvertise ad = new TWTempAdvertise(jsonObject);
                    ads.add(ad);
                }

                // Sorts ascending by page; Collections.sort is stable, so ads with equal pages
                // keep their feed order.
                Collections.sort(ads, new Comparator<TWTempAdvertise>() {
                    @Override
                    public int compare(TWTempAdvertise advertise, TWTempAdvertise advertise2) {
                        Integer i1 = new Integer(advertise.getPage());
                        Integer i2 = new Integer(advertise2.getPage());
                        return i1.compareTo(i2);
                    }
                });


                // Each insert shifts every later page by one, so each subsequent ad's page number
                // applies to the list as already shifted by earlier inserts.
                for (int i = 0; i < ads.size(); i++) {
                    TWTempAdvertise advertise = ads.get(i);
                    Log.d(TAG, "advertise "+advertise.getPage());
                    // The return value is ignored; per-ad problems reach the listener from inside
                    // parseAdvertiseObject, and no final result callback is sent.
                    parseAdvertiseObject(advertise.getJsonObject(), contentPackage);
                }
            } else {
                listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
            }
        } catch (JSONException e) {
            listener.onApiException(new TWApiException("json error: " + e.getMessage(), false));
        }
    }

    /**
     * @param contentPackage an ContentPackage object
     */
    public void downloadPdfInterstitialAdvertise(ContentPackage contentPackage) {
        // Handles a feed that returns a single JSON object, using the same URL and suffix rules as
        // the array version.
        String url;

        String aboTypeParameter = "abotype;none/";
        if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType") != null) {
            if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase("digital")) {
                aboTypeParameter = "abotype;digital/";
            } else if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase("paper")) {
                aboTypeParameter = "abotype;paper/";
            }
        }

        if (TWUtils.isHoneycombTablet(mContext)) {
            url = TWAppManager.getAdvertiseTabletPdfInterstital(mContext);
        } else {
            url = TWAppManager.getAdvertisePhonePdfInterstital(mContext);
        }

        if (!TWAppManager.getAppId(mContext).equals("wanifra")) {
            url = url + aboTypeParameter;
        }

        Log.e(TAG, "advertise pdf interstitial " + url);
        JSONObject jsonObject = null;

        try {
            TWApiClient apiObject = new TWApiClient(mContext);
            // Errors are swallowed and leave jsonObject null, which produces the null-JSON error
            // below.
            jsonObject = apiObject.execute(url, JSONObject.class);
        } catch (TWApiException ex) {

        }

        if (jsonObject != null) {
            // When an ad is stored the listener receives a null result as a completion signal;
            // when parseAdvertiseObject returns null, this method sends no further callback.
            Advertise advertise = parseAdvertiseObject(jsonObject, contentPackage);
            if (advertise != null) {
                listener.onAdvertiseResult(null);
            }
        } else {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }

    /* TO Interstitial
     --------------------*/

    /**
     * @param contentPackage an ContentPackage object
     */
    public void downloadToInterstitialAdvertise(ContentPackage contentPackage) {
        // The user id, the yyyyMMdd publication date, the TO page count and the subscription type
        // together form the request path.
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");
        String formattedDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyyMMdd");
        int numberOfPages = 0;
        try {
            boolean isNightEdition = TWAppManager.isNightEdition(mContext);
            // If the page lookup throws, the count stays 0 and the request still goes out.
            numberOfPages = ContentPackageHelper.publicationPagesForTOContentPackageID((int) contentPackage.getContentPackageID(), mContext, isNightEdition).size();
        } catch (TWApiException ex) {
            ex.printStackTrace();
        }
        // Unlike the PDF variant, this also maps "GOOGLE" (ignoring case) to "google"; any other
        // value gives "none".
        String aboTypeParameter = "none";
        if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType") != null) {
            if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase("digital")) {
                aboTypeParameter = "digital";
            } else if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase("paper")) {
                aboTypeParameter = "paper";
            } else if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase("GOOGLE")) {
                aboTypeParameter = "google";
            }
        }

        String url = TWApiClient.ADVERTISE_TO_INTERSTITIAL_URL;
        if (url != null && !url.isEmpty()) {
            if (!TWAppManager.getAppId(mContext).equals("wanifra")) {
                // Produces, for example, base + "17/<yyyyMMdd>/32/digital" for user 17, 32 pages
                // and a digital subscription; the app id excluded here gets the bare base URL.
                url = url + userId + "/" + formattedDate + "/" + numberOfPages + "" + "/" + aboTypeParameter;
            }

            JSONArray jsonArray = null;
            try {

                TWApiClient apiObject = new TWApiClient(mContext);
                // Exceptions are swallowed, and a null array is reported below as an empty result.
                jsonArray = apiObject.execute(url, JSONArray.class);
            } catch (TWApiException ex) {

            }

            if (jsonArray != null) {

                try {
                    // For each entry with a page, files are written into that ad's directory and
                    // the publication JSON file gets an extra "Ad" page.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("page")) {
                            int id = jsonObject.getInt("id");

                            File advertiseDir = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage.getContentPackageID(), id, mContext);
                            if (!advertiseDir.exists()) {
                                advertiseDir.mkdir();
                            }

                            try {
                                // getString throws JSONException when "src" is missing; only
                                // TWApiException is caught here, so the outer catch ends the whole
                                // loop and the final result callback is skipped.
                                String src = jsonObject.getString("src");

                                RecurrentAndroidQuery.RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
                                    @Override
                                    public void onQuerySuccess(File res) {
                                    }

                                    @Override
                                    public void onQueryFailure() {
                                        Log.d(TAG, "Failed");
                                    }
                                };
                                TWApiClient apiObject = new TWApiClient(mContext);
                                // The image is saved as image.jpg in the ad directory, and the
                                // callback only logs failures.
                                apiObject.executeDownload(src, new File(advertiseDir, "image.jpg"), queryListener, "image/");

                            } catch (TWApiException e) {
                                Log.d(TAG, "Failed");
                            }

                            String bodyXhtml = null;
                            if (jsonObject.has("bodyXhtml")) {
                                bodyXhtml = jsonObject.getString("bodyXhtml");
                            }

                            File interstitialHtml = new File(advertiseDir, "index.html");
                            // index.html receives the body markup.
                            FileUtility.writeFileToSDCard(bodyXhtml, interstitialHtml);
                            // check html5
                            String html5 = null;
                            if (jsonObject.has("html5")) {
                                html5 = jsonObject.getString("html5");
                            }
                            // Optional parts (index5.html, tracker, tracker2, url) are written
                            // only when present and non-empty.
                            if (html5 != null && html5.length() > 0) {
                                File interstitialHtml5 = new File(advertiseDir, "index5.html");
                                FileUtility.writeFileToSDCard(html5, interstitialHtml5);
                            }

                            // check tracker
                            String tracker = null;
                            if (jsonObject.has("tracker")) {
                                tracker = jsonObject.getString("tracker");
                            }
                            if (tracker != null && tracker.length() > 0) {
                                File interstitialTracker = new File(advertiseDir, "tracker");
                                FileUtility.writeFileToSDCard(tracker, interstitialTracker);
                            }

                            // check tracker2
                            String tracker2 = null;
                            if (jsonObject.has("trackingUrl")) {
                                tracker2 = jsonObject.getString("trackingUrl");
                            }
                            if (tracker2 != null && tracker2.length() > 0) {
                                File interstitialTracker2 = new File(advertiseDir, "tracker2");
                                FileUtility.writeFileToSDCard(tracker2, interstitialTracker2);
                            }

                            // check Url
                            String urlTag = null;
                            if (jsonObject.has("url")) {
                                urlTag = jsonObject.getString("url");
                            }
                            if (urlTag != null && urlTag.length() > 0) {
                                File interstitialUrl = new File(advertiseDir, "url");
                                FileUtility.writeFileToSDCard(urlTag, interstitialUrl);
                            }


                            boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                            // The publication file depends on the night-edition flag; when it is
                            // null, an error is reported and the loop moves on to the next entry.
                            File pubFile = ContentPackageHelper.publicationFileForContentPackageId((int) contentPackage.getContentPackageID(), mContext, isNightEdition);

                            if (pubFile != null) {
                                int page = jsonObject.getInt("page");
                                // Rewrites the publication JSON file on disk to add this ad as a
                                // page.
                                insertAdvertise(page, jsonObject.getInt("id"), pubFile);
                            } else {
                                listener.onApiException(new TWApiException("no valid publication json file"));
                            }
                        } else {
                            // An entry without a page is reported, but the loop continues.
                            listener.onApiException(new TWApiException("no page in advertise"));
                        }
                    }
                    // Sent once after the loop, even when some entries raised errors along the
                    // way.
                    listener.onAdvertiseResult(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onApiException(new TWApiException(e.getMessage()));
                }
            } else {
                listener.onApiException(new TWApiException("AdvertiseHelper - empty JSON result returned", false));
            }
        } else {
            listener.onApiException(new TWApiException("no advertise setup"));
        }
    }

    /**
     * @param contentPackage an ContentPackage object
     */
    public void downloadAdvertiseForTONightEdition(ContentPackage contentPackage) {
        // Night-edition ads use the bare base URL with no user, date or subscription parameters.
        String url = TWApiClient.ADVERTISE_TO_INTERSTITIAL_URL;
        if (url != null && !url.isEmpty()) {
            JSONArray jsonArray = null;
            try {


                TWApiClient apiObject = new TWApiClient(mContext);
                jsonArray = apiObject.execute(url, JSONArray.class);
            } catch (TWApiException ex) {

            }

            try {
                ArrayList<TWAdvertise> advertises = new ArrayList<TWAdvertise>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("page")) {
                            // Wraps the entry; the wrapper supplies the portrait image filename
                            // and is what gets serialized.
                            TWAdvertise adverisie = new TWAdvertise(jsonObject);

                            File advDir = TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext, (int) contentPackage.getContentPackageID());

                            //src_portrait
                            String src = jsonObject.getString("src_portrait");
                            if (src != null) {
                                try {

                                    RecurrentAndroidQuery.RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
                                        @Override
                                        public void onQuerySuccess(File res) {
                                            Log.d(TAG, "advertise downloaded");
                                        }

                                        @Override
                                        public void onQueryFailure() {
                                            Log.w(TAG, "Failed ");
                                        }
                                    };

                                    TWApiClient apiObject = new TWApiClient(mContext);
                                    // The portrait image goes into the package content directory
                                    // under the wrapper's filename.
                                    apiObject.executeDownload(src, new File(advDir, adverisie.getImagePortraitFilename()), queryListener, "image/");


                                } catch (TWApiException e) {
                                    Log.w(TAG, "Failed ");
                                }

                                // Only entries that reach this point appear in interstitial.json.
                                advertises.add(adverisie);
                            }

                        }
                    }
                    File advDir = TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext, (int) contentPackage.getContentPackageID());

                    Gson gson = new Gson();
                    // Gson serializes the wrapper list; a non-null but empty feed writes an empty
                    // JSON array. On success no listener callback is made.
                    String json = gson.toJson(advertises);
                    File advertiseJson = new File(advDir, "interstitial.json");
                    FileUtility.writeFileToSDCard(json, advertiseJson);

                } else {
                    // Reached only when the fetch failed or returned null.
                    listener.onApiException(new TWApiException("AdvertiseHelper - empty JSON result returned", false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            listener.onApiException(new TWApiException("no advertise setup"));
        }
    }

    /* utilities
    --------------*/
    private void insertPdfAdvertise(int page, int advertiseId, int publicationID) {
        // Shifts every page numbered at or above the target up by one, then inserts the ad page.
        // For example, with pages 1 to 10 and target 5, old pages 5 to 10 become 6 to 11 and the
        // ad becomes page 5.
        Log.e(TAG, "ADVERTISE - insertPdfAdvertise  " + page + ", advertiseId " + advertiseId + ",publicationId: " + publicationID);
        TWApplication app = (TWApplication) mContext.getApplicationContext();
        PublicationPageDao publicationPageDao = app.daoSession.getPublicationPageDao();

        // Matches pages with a number greater than or equal to the target within this publication
        // only.
        List<PublicationPage> pages = publicationPageDao.queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(publicationID), PublicationPageDao.Properties.PageNumber.ge(page)).list();
        for (PublicationPage pubPage : pages) {
            pubPage.setPageNumber(pubPage.getPageNumber() + 1);
            publicationPageDao.update(pubPage);
        }

        PublicationPage publicationPage = new PublicationPage();
        // The row id is the sum of publication id and ad id, for example 100 + 7 = 107.
        int uniqueId = publicationID + advertiseId;
        publicationPage.setPublicationPageID(uniqueId);
        publicationPage.setPublicationID(Long.valueOf(publicationID));
        publicationPage.setPageNumber(page);
        // The label holds the ad id as text, and the PDF flag is set because the ad page needs no
        // PDF download.
        publicationPage.setPageLabel("" + advertiseId);
        publicationPage.setPageCategory("Ad");
        publicationPage.setPDFDownloaded(true);
        // insertOrReplace means a row that already has the same id is overwritten.
        publicationPageDao.insertOrReplace(publicationPage);
    }

    /**
     * Reads the publication JSON file, shifts pages at or above the target, inserts an "Ad" page,
     * and writes a reduced JSON back to the same file.
     */
    private void insertAdvertise(int page, int id, File file) {
        FileInputStream fis = null;
        BufferedReader ins = null;
        try {
            fis = new FileInputStream(file);
            ins = new BufferedReader(new InputStreamReader(fis));
            String line = new String();
            StringBuffer buffer = new StringBuffer();
            // Lines are joined without separators, which does not change how the JSON parses.
            while ((line = ins.readLine()) != null) {
                buffer.append(line);
            }
            JSONObject json = new JSONObject(buffer.toString());
            // use the default implementation to compose the pages
            DownloadHelperParser helperParser = new DownloadHelperParser(mContext);
            // The shared parser turns the file into PublicationPage objects in list order.
            ArrayList<PublicationPage> pages = helperParser.publicationPagesForContentpackageId(json);
            // shift the remaining pages
            for (PublicationPage publicationPage : pages) {
                if (publicationPage.getPageNumber() >= page) {
                    publicationPage.setPageNumber(publicationPage.getPageNumber() + 1);
                }
            }
            // insert the new one
            PublicationPage publicationPage = new PublicationPage();
            publicationPage.setPageCategory("Ad");
            publicationPage.setPageNumber(page);
            publicationPage.setPublicationPageID(id);
            // Insertion at index page - 1 assumes pages are listed in order from page 1; for
            // example, page 3 goes to index 2. An index beyond the list size throws, and the broad
            // catch reports it.
            pages.add(page - 1, publicationPage);

            // compose json
            JSONObject newPublication = new JSONObject();
            newPublication.put("PublicationId", json.get("PublicationId"));
            JSONArray publicationPages = new JSONArray();
            for (int i = 0; i < pages.size(); i++) {
                JSONObject pagePublication = new JSONObject();
                pagePublication.put("PageCategory", pages.get(i).getPageCategory());
                pagePublication.put("PageNumber", pages.get(i).getPageNumber());
                pagePublication.put("PublicationPageId", pages.get(i).getPublicationPageID());
                publicationPages.put(pagePublication);
            }
            newPublication.put("PublicationPages", publicationPages);

            try {
                // The file is deleted first, so opening it in append mode writes the new JSON into
                // an empty file.
                file.delete();
                BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                writer.write(newPublication.toString());
                writer.close();
            } catch (IOException ex) {
                listener.onApiException(new TWApiException(ex.getMessage()));
            }

        } catch (Exception ex) {
            listener.onApiException(new TWApiException("AdvertiseHelper - " + ex.getMessage()));
        } finally {
            // Closes the reader and then the stream, reporting any close failure through the
            // listener.
            try {
                if (ins != null) {
                    ins.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                listener.onApiException(new TWApiException("AdvertiseHelper  - " + ex.getMessage()));
            }
        }
    }
}
