/*
 * Builds request URLs and JSON or XML calls for a publishing web service and passes them to
 * RecurrentAndroidQuery to run blocking, in the background, or as file downloads. The constructor
 * seeds the stored base URL under "UD_APIURL", and getApiUrl reads it back later. Every call adds
 * the installed app's version name and the session and user ids from preferences, either into a
 * JSON body or as trailing path segments. Path-style GET calls go through getRequestUri, which
 * joins only parameter values, so the order in which params are added sets the URL layout.
 * downloadAndSaveFile reports back through the listener given to setOnApiClientListener.
 */
package com.ixtazo.twpublishing.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for sending requests to the publishing API.
 */
public class TWApiClient {

    public static final String TAG = "TWApiClient";

    /**
     * Static and overwritten by every constructor call, so all instances and static readers see
     * the values from the most recently created client.
     */
    public static String ADVERTIE_LIVENEWS_URL = null;
    public static String ADVERTISE_TO_INTERSTITIAL_URL = null;
    /**
     * Used by every request builder for resources, package info and preference access.
     */
    private final Context context;
    /**
     * Receives only the outcome of downloadAndSaveFile and stays null until setOnApiClientListener
     * is called.
     */
    private onApiClientListener listener;

    public TWApiClient(Context context) {
        this.context = context;
        // The resource URL is written only when no base URL is stored yet, so a value saved
        // earlier under "UD_APIURL" survives later constructions.
        if (TWPreferencesHelper.getStringValue(this.context, "UD_APIURL") == null) {
            String value = context.getResources().getString(R.string.api_url);
            TWPreferencesHelper.saveStringValue(this.context, value, "UD_APIURL");
        }
        ADVERTIE_LIVENEWS_URL = context.getResources().getString(R.string.advertise_livenews_url);
        // Devices that TWUtils.isHoneycombTablet accepts get the tablet interstitial URL, and all
        // others get the phone one.
        if (TWUtils.isHoneycombTablet(context))
        {
            ADVERTISE_TO_INTERSTITIAL_URL = context.getResources().getString(R.string.advertise_to_interstitial_url);
        } else {
            ADVERTISE_TO_INTERSTITIAL_URL = context.getResources().getString(R.string.advertise_phone_to_interstitial_url);
        }
    }

    public void setOnApiClientListener(onApiClientListener listener) {
        this.listener = listener;
    }


    /**
     * Endpoint paths relative to the stored base URL, concatenated directly after it; those ending
     * in a slash are followed by path segments, and one entry is a complete URL on its own.
     */
    public static class Functions {
        public static final String GET_PROFILES_BY_TYPE = "Session/SessionService.svc/json/GetProfilesByType";
        public static final String CONFIRM_DOWNLOAD = "Session/SessionService.svc/json/Confirm_Download";
        public static final String REQUEST_DOWNLOAD = "Session/SessionService.svc/json/Request_Download";
        public static final String OPEN_NEW_SESSION = "Session/SessionService.svc/json/OpenSession";
        public static final String STORE_USER_PROFILES = "Session/SessionService.svc/json/StoreUserProfiles";
        public static final String UPDATE_USER = "Session/SessionService.svc/json/UpdateUser";
        public static final String PUBLICATION_PAGES = "GetPublicationPages/";
        public static final String PUBLICATION_PAGE_CONTENT = "GetPublicationPageContent/";
        public static final String PUBLICATION_PAGE_CONTENT_ITEMS = "GetPublicationContentItems/";
        public static final String PUBLICATION_PAGE_EXTRA_CONTENT_ITEMS = "GetPublicationPageContentItem/";
        public static final String PUBLICATION_CONTENTITEM_IMAGE = "image/";
        public static final String PUBLICATION_PREVIEW = "preview/";
        public static final String PUBLICATION_PDF = "pdf/";
        public static final String REQUEST_SUBSCRIPTION = "Session/SessionService.svc/json/Request_Subscription";
        public static final String REQUEST_ORDER = "Session/SessionService.svc/json/Request_Order";
        public static final String VALIDATE_SUBSCRIPTION = "Session/SessionService.svc/json/Validate_Subscription";
        public static final String CONTENTPACKAGE_PUBLICATIONS = "GetContentPackagePublications/";
        public static final String CONTENTPACKAGE_LIST = "Data/DataService.svc/GetContentPackageList/";
        public static final String TO_PUBLICATION_ZIP = "PublicationZip/";
        public static final String TO_HTML_ZIP = "HTMLZip/";
        public static final String PROFILE_REGIO = "Data/DataService.svc/GetProfileValues/Regio";
        public static final String SHARING_TEMPLATES = "Data/DataService.svc/GetSharingTemplate/";
        public static final String TEASER_LIST = "Data/DataService.svc/GetTeaserList";
        public static final String REPORTING_LOG_ERROR = "Reporting/Errorhandling.svc/LogError";
        public static final String SEND_PASSWORD = "SendPassword.xhtml?";
        public static final String NOTIFICATION_QUEUE_URL = "http://queue.newsapp.example/MessageService/web/NotificationReceived/";
        public static final String REPORT_OPEN_NEWSPAPER = "reportOpenNewspaper.xhtml?";
    }

    public static class ContentTypes {
        public static final String CONTENT_TYPE_ZIP = "application/zip";
        public static final String CONTENT_TYPE_IMAGE = "image/";
    }

    /**
     * Key names used in JSON post bodies, as getDefaultJsonPostObject does with session, user,
     * token, version and device.
     */
    public static class Fields {
        public static final String SESSION_ID = "SessionId";
        public static final String USER_ID = "UserId";
        public static final String ORDER_ID = "OrderId";
        public static final String ITUNES_PRODUCT_ID = "iTunesproductid";
        public static final String SUBSCRIPTION_TYPE = "SubscriptionType";
        public static final String SUBSCRIPTION_ID = "SubscriptionId";
        public static final String SUBSCRIPTION_EMAIL = "Email";
        public static final String SUBSCRIPTION_PASSWORD = "Password";
        public static final String DEVICE = "Device";
        public static final String VERSION = "Version";
        public static final String DOWNLOAD_PAYMENTREFERENCE = "PaymentReference";
        public static final String DOWNLOAD_STATUS = "DownloadStatus";
        public static final String DOWNLOAD_ID = "DownloadId";
        public static final String DOWNLOAD_PUBLICATION_ID = "PublicationId";
        public static final String DOWNLOAD_CONTENTPACKAGE_ID = "ContentPackageId";
        public static final String DOWNLOAD_PAYMENTMETHOD = "PaymentMethod";
        public static final String DOWNLOAD_PAYMENTCONFIRMATION_REFERENCE = "PaymentConfirmationReference";
        public static final String DOWNLOAD_PUBLICATION_PAGE_ID = "PublicationPageId";
        public static final String DOWNLOAD_TOKEN = "DownloadToken";
        public static final String DOWNLOAD_CONTENT_ITEM_ID = "ContentItemId";
        public static final String DOWNLOAD_PUBLICATION_IMAGE_HEIGHT = "Height";
        public static final String DOWNLOAD_PUBLICATION_IMAGE_WIDTH = "Width";
    }

    /**
     * Returns whatever the constructor or a later save put under "UD_APIURL"; the constructor
     * treats null as "not stored yet".
     */
    public static String getApiUrl(Context context) {
        return TWPreferencesHelper.getStringValue(context, "UD_APIURL");
    }

    /**
     * Builds the common JSON body for POST calls from the stored session id, user id and download
     * token, plus the app's version name and the device identifier. A missing package entry or a
     * JSON failure is rethrown as TWApiException, whose constructor reports it silently.
     */
    public JSONObject getDefaultJsonPostObject() throws TWApiException {
        JSONObject postObject = new JSONObject();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            postObject.put(Fields.SESSION_ID, TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID"));
            postObject.put(Fields.USER_ID, TWPreferencesHelper.getIntvalue(context, "UD_USER_ID"));
            postObject.put(Fields.DOWNLOAD_TOKEN, TWPreferencesHelper.getDownloadToken(context));
            postObject.put(Fields.VERSION, version);
            String deviceIdentifier = TWUtils.deviceIdentifier(context);
            postObject.put(Fields.DEVICE, deviceIdentifier);
            return postObject;
        } catch (JSONException e1) {
            throw new TWApiException(e1.getMessage());
        } catch (NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }
    }

    /**
     * Appends each parameter's value, not its name, with "/" between values but none before the
     * first or after the last; null params return uri unchanged. Example: uri
     * "base/GetPublicationPages/" and values 5, "2.1", 7 give "base/GetPublicationPages/5/2.1/7".
     */
    public String getRequestUri(String uri, List<NameValuePair> params) {
        StringBuffer url = new StringBuffer();
        url.append(uri);

        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                NameValuePair param = params.get(i);
                url.append(param.getValue());
                if (i != params.size() - 1) {
                    url.append("/");
                }
            }
        }

        return url.toString();
    }

    /**
     * Builds the zip URL from path segments, adding versionId after the id only when
     * TWAppManager.hasPublicationZipV2 is true. Example: id 12, versionId 3, app version "2.1",
     * session 7 and user 9 give base + "PublicationZip/12/3/2.1/7/9", and otherwise base +
     * "PublicationZip/12/2.1/7/9".
     */
    public String getTOPublicationZipForContentPackageId(int id, int versionId) throws TWApiException {
        String version;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }

        String uri = "";
        if (TWAppManager.hasPublicationZipV2(context))
            uri = getApiUrl(context) + Functions.TO_PUBLICATION_ZIP + id +
                    "/" + versionId + "/" + version + "/" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID") + "/" + TWPreferencesHelper
                    .getIntvalue(context, "UD_USER_ID");
        else
            uri = getApiUrl(context) + Functions.TO_PUBLICATION_ZIP + id +
                    "/" + version + "/" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID") + "/" + TWPreferencesHelper
                    .getIntvalue(context, "UD_USER_ID");

        return uri;
    }

    /**
     * Uses the same layout as the non-V2 publication zip URL, with "HTMLZip/" as the function
     * segment and no version id.
     */
    public String getTOHtmlZipForContentPackageId(int id) throws TWApiException {
        String version;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }

        String uri = getApiUrl(context) + Functions.TO_HTML_ZIP + id +
                "/" + version + "/" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID") + "/" + TWPreferencesHelper
                .getIntvalue(context, "UD_USER_ID");

        return uri;
    }

    /**
     * @param uri The uri to perform the http call method (GET) to.
     */
    public <T> T execute(String uri, Class<T> clazz) throws TWApiException {
        // Plain GET with no body; it blocks until RecurrentAndroidQuery.sync returns the parsed
        // result.
        RecurrentAndroidQuery<T> client = new RecurrentAndroidQuery<T>(context, clazz, uri);
        return client.sync();
    }

    /**
     * @param uri      The uri to perform the http call method (PUT/POST) parameters to.
     * @param postBody The body for the put/post call.
     */
    public <T> T execute(String uri, Class<T> clazz, String contentType, String function, JSONObject postBody) throws TWApiException {
        Map<String, Object> headers = new HashMap<String, Object>();
        try {
            // The body is serialized into a UTF-8 StringEntity and passed in the header map under
            // the "%entity" key; any failure here becomes a TWApiException before a request is
            // made.
            headers.put("%entity", new StringEntity(postBody.toString(), HTTP.UTF_8));
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }

        // The function path is appended to uri and the body is sent as "application/json".
        RecurrentAndroidQuery<T> client = new RecurrentAndroidQuery<T>(context, clazz, "application/json", uri + function, headers, -1);
        return client.sync();
    }

    /**
     * JSON-in, JSON-out form of the POST call above, fixed to JSONObject results.
     */
    public JSONObject execute(String uri, String function, JSONObject postBody) throws TWApiException {
        Map<String, Object> headers = new HashMap<String, Object>();
        try {
            headers.put("%entity", new StringEntity(postBody.toString(), HTTP.UTF_8));
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }

        RecurrentAndroidQuery<JSONObject> client = new RecurrentAndroidQuery<JSONObject>(context, JSONObject.class, "application/json", uri + function, headers, -1);
        return client.sync();
    }

    /**
     * @param uri The uri to perform the http call method (GET) to.
     */
    public <T> void executeAsync(String uri, Class<T> clazz,
                                 RecurrentAndroidQuery.RecurrentQueryListener<T> listener) throws TWApiException {
        // Error reporting is on by default for this overload.
        executeAsync(uri, clazz, listener, true);
    }

    public <T> void executeAsync(String uri, Class<T> clazz, RecurrentAndroidQuery.RecurrentQueryListener<T> listener, boolean reportError) throws TWApiException {
        // The -1 sits in the position that the next overload fills with a caller-chosen cache
        // expiry, and the reportError flag is passed on to async.
        RecurrentAndroidQuery<T> client = new RecurrentAndroidQuery<T>(context, clazz, uri, -1);
        client.setListener(listener);
        client.async(reportError);
    }

    /**
     * Unlike the other GET overloads, the caller chooses the cache expiry here instead of -1.
     */
    public <T> void executeAsync(String uri, Class<T> clazz, RecurrentAndroidQuery.RecurrentQueryListener<T> listener, int cacheExpire) throws TWApiException {
        RecurrentAndroidQuery<T> client = new RecurrentAndroidQuery<T>(context, clazz, uri, cacheExpire);
        client.setListener(listener);
        client.async();
    }

    /**
     * @param uri      The uri to perform the http call method (PUT/POST) parameters to.
     * @param postBody The body for the put/post call.
     */
    public <T> void executeAsync(String uri, Class<T> clazz, String contentType, Object callbackHandler, String callbackMethodName, Map<String, Object> postBody,
                                 RecurrentAndroidQuery.RecurrentQueryListener<T> listener, int expiration, boolean cache, int progress) throws TWApiException {
        RecurrentAndroidQuery<T> client = new RecurrentAndroidQuery<T>(context, uri, clazz, contentType, callbackHandler, callbackMethodName, postBody, expiration, cache, progress);
        client.setListener(listener);
        client.async();
    }

    /**
     * @param url            The uri to perform the http call method (PUT/POST) parameters to.
     * @param postBody       The body for the put/post call.
     * @param callbackObject The object with the method in it where the result has to go.
     * @param callback       The name of the method to call for the result of this executeAsync.
     */
    public <T> void executeAsync(String url, Class<T> clazz, String contentType, Object callbackObject, String callback, Map<String, Object> postBody,
                                 RecurrentAndroidQuery.RecurrentQueryListener<T> listener) throws TWApiException {
        RecurrentAndroidQuery<T> client = null;

        client = new RecurrentAndroidQuery<T>(context, url, clazz, contentType, callbackObject, callback, postBody);

        client.setListener(listener);
        client.async();
    }

    /**
     * Background JSON POST whose result goes to the named method on callbackObject; no listener is
     * set.
     */
    public void executeAsync(String uri, final String function, JSONObject postBody, Activity callbackObject, final String callback) throws TWApiException {
        Map<String, Object> headers = new HashMap<String, Object>();
        try {
            headers.put("%entity", new StringEntity(postBody.toString(), HTTP.UTF_8));
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }

        RecurrentAndroidQuery<JSONObject> q = new RecurrentAndroidQuery<JSONObject>(context, uri + function, JSONObject.class, "application/json", callbackObject, callback, headers);

        q.async();
    }

    /**
     * Sends with a null callback object and method name, so nothing in this class receives the
     * response.
     */
    public void executeAsync(String uri, final String function, JSONObject postBody) throws TWApiException {
        executeAsync(uri, function, postBody, null, null);
    }

    /**
     * Background download into file that notifies the listener; type is passed straight to
     * downloadAsync.
     */
    public void executeDownload(String url, File file, RecurrentAndroidQuery.RecurrentQueryListener<File> listener, String type) throws TWApiException {
        RecurrentAndroidQuery<File> q = new RecurrentAndroidQuery<File>(context, File.class, url, -1);
        q.setListener(listener);
        q.downloadAsync(file, type);
    }

    /**
     * Blocking download that reports progress through the given listener; no result class is
     * passed.
     */
    public void executeDownloadHttp(String url, File file, RecurrentAndroidQuery.RecurrentProgressListener listener, String type) throws TWApiException {
        RecurrentAndroidQuery<File> q = new RecurrentAndroidQuery<File>(context, null, url);
        q.setProgressListener(listener);
        q.downloadSync(file, type);
    }

    /**
     * @param uri    The uri to perform the http call method (GET) to.
     * @param params All the parameters.
     */
    public XmlDom execute(String uri, String function, List<NameValuePair> params) throws TWApiException {
        return execute(uri, function, params, false);
    }

    /**
     * GET whose parameters become path segments, with the response parsed as XmlDom. The caller's
     * list is changed: the app version, session id, user id and, when deviceDownload is true, the
     * stored download id are appended after the caller's entries, in that order. Example: function
     * "GetPublicationPages/" with one param 5, version "2.1", session 7 and user 9 gives uri +
     * "GetPublicationPages/5/2.1/7/9".
     */
    public XmlDom execute(String uri, String function, List<NameValuePair> params, boolean deviceDownload) throws TWApiException {
        // A null list is replaced so the standard parameters can still be appended.
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }

        String url = uri + function;

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            params.add(new BasicNameValuePair("Version", version));
        } catch (NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }

        // getRequestUri ignores these names; only the string values appear in the URL.
        params.add(new BasicNameValuePair("SessionId", String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID"))));
        params.add(new BasicNameValuePair("UserId", String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_USER_ID"))));

        // Appended last, so the download id follows the user id in the URL.
        if (deviceDownload) params.add(new BasicNameValuePair("DownloadId", TWPreferencesHelper.getDownloadID(context)));

        String requestUri = getRequestUri(url, params);

        RecurrentAndroidQuery<XmlDom> ra = new RecurrentAndroidQuery<XmlDom>(context, XmlDom.class, "application/xml", requestUri, null, -1);
        return ra.sync();
    }

    /**
     * Builds the URL exactly as the XML execute does, then downloads into output in the
     * background. Success or failure goes to the listener set through setOnApiClientListener,
     * which must be registered before the download finishes.
     */
    public void downloadAndSaveFile(String uri, String function, List<NameValuePair> params, boolean deviceDownload, File output, String type) throws TWApiException {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }

        String url = uri + function;

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            params.add(new BasicNameValuePair("Version", version));
        } catch (NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }

        params.add(new BasicNameValuePair("SessionId", String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID"))));
        params.add(new BasicNameValuePair("UserId", String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_USER_ID"))));

        if (deviceDownload) params.add(new BasicNameValuePair("DownloadId", TWPreferencesHelper.getDownloadID(context)));

        String requestUri = getRequestUri(url, params);

        // Forwards the download result to the client's listener
        RecurrentAndroidQuery.RecurrentQueryListener<File> listener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {

            @Override
            public void onQuerySuccess(File data) {
                TWApiClient.this.listener.onFileDownload();
            }

            @Override
            public void onQueryFailure() {
                TWApiClient.this.listener.onFileFailed();
            }
        };

        // Requested with a null content type, unlike the XML call, and with the same -1 trailing
        // argument.
        RecurrentAndroidQuery<File> q = new RecurrentAndroidQuery<File>(context, File.class, null, requestUri, null, -1);

        q.setListener(listener);

        q.downloadAsync(output, type);

    }

    /**
     * Callback for downloadAndSaveFile: onFileDownload runs on success and onFileFailed on
     * failure.
     */
    public static abstract class onApiClientListener {
        public abstract void onFileFailed();

        public abstract void onFileDownload();
    }
}
