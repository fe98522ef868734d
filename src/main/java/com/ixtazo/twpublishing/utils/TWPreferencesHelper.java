/*
 * Reads and writes app settings in a single private SharedPreferences file named by PREFS_NAME,
 * through static methods that take a Context on each call. Getters fall back to defaults that
 * differ from method to method. Most setters go through setPreference, which picks the typed put
 * for the value and commits at once. Nested classes and constants hold key names; pending request
 * URLs are kept as one comma-joined string and dates as millisecond longs.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixtazo.twpublishing.api.TWDownloadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TWPreferencesHelper {

	private static final String TAG = "TWPreferencesHelper";

	public final static String PREFS_NAME = "ds-prefs";

	public static final String SAVED_CONFIRMATIONS = "saved_confirmations";
    public static final String PENDING_REQUESTS = "PENDING_REQUESTS_LIST";
	public static final String LAST_SESSION_UPDATE = "LastSessionUpdate";
	public static final String LAST_CONTENTPACKAGE_UPDATE = "LastContentPackageUpdate";
    public static final String LAST_STARTED_VERSION = "last_started_version";

    public static final String KEY_GOOGLEANALYTICS = "enableGAnalytics";

    public static final String UPGRADE_TO_102  = "upgrade_to_102";

    /**
     * Each call asks the Context for the preferences again; MODE_PRIVATE keeps the file to this
     * app.
     */
    private static SharedPreferences getSettings(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //
    // Values Avaliable
    //

    public static void saveStringValue(Context context, String value, String key) {
        setPreference(context, key, value);
    }

    /**
     * Returns null when the key has never been written.
     */
    public static String getStringValue(Context context, String key) {
        return getSettings(context).getString(key, null);
    }

    public static void saveBooleanValue(Context context, Boolean value, String key) {
        setPreference(context, key, value);
    }

    /**
     * A missing key reads as false.
     */
    public static Boolean getBooleanValue(Context context, String key) {
        return getSettings(context).getBoolean(key, false);
    }

    /**
     * Same read as getBooleanValue, but a missing key reads as true, so a switch that was never
     * set counts as on.
     */
    public static Boolean getSettingsBooleanValue(Context context, String key) {
        return getSettings(context).getBoolean(key, true);
    }

    public static void saveIntValue(Context context, int value, String key) {
        setPreference(context, key, value);
    }

    /**
     * A missing key reads as 0; getArchiveIntValue reads an int the same way but falls back to 7.
     */
    public static int getIntvalue(Context context, String key) {
        return getSettings(context).getInt(key, 0);
    }

    public static void saveLongValue(Context context, long value, String key) {
        setPreference(context, key, value);
    }

    public static long getLongvalue(Context context, String key) {
        return getSettings(context).getLong(key, 0);
    }

    /**
     * The fallback 7 equals the lowest value TWNumberPickerPreference offers, so an unset entry
     * shows a valid choice.
     */
    public static int getArchiveIntValue(Context c, String key) {
        return getSettings(c).getInt(key, 7);
    }

    //
    // Font
    //

    public static int getFontSize(Context c) {
        // 15 when no font size has been stored.
        return getSettings(c).getInt("pref_fontsize", 15);
    }

	public static int getPageQuality(Context context) {
		// 2 when no page quality has been stored.
		return getSettings(context).getInt("pref_pagequality", 2);
	}
	
    //
    // User details
    //
    
    public static class UserPrefs {
    	
    	/**
    	 * Key names only; the nested class holds no values, and the methods below read and write
    	 * under these names.
    	 */
    	public static final String UD_DOWNLOAD_TOKEN = "UD_DOWNLOAD_TOKEN";
    	public static final String UD_LIVENEWS_DOWNLOAD_TOKEN = "UD_LIVENEWS_DOWNLOAD_TOKEN";
    	public static final String UD_SECONDARY_DOWNLOAD_TOKEN = "UD_SECONDARY_DOWNLOAD_TOKEN";
    	public static final String UD_PREFERED_READER = "UD_PREFERED_READER";
    	public static final String UD_USER_ID = "UD_USER_ID";
    	public static final String UD_SESSION_ID = "UD_SESSION_ID";
    	public static final String UD_FORCE_UPDATE = "UD_FORCE_UPDATE";
    	public static final String UD_REGIO_NAME = "UD_REGIO_NAME";
    	public static final String UD_APIURL = "UD_APIURL";
    	
    	public static final String  UD_NUMBER_FREE_DOWNLOADS = "UD_NUMBER_FREE_DOWNLOADS";
    	public static final String  UD_SUGGEST_UPDATE = "UD_SUGGEST_UPDATE";
        public static final String  UD_NUMBER_CREDITS = "UD_NUMBER_CREDITS";

    	// Session details
    	public static final String UD_SUBSCRIPTION_ID = "SubscriptionID";
    	public static final String UD_SUBSCRIPTION_FIRST_NAME = "SubscriptionFirstName";
    	public static final String UD_SUBSCRIPTION_LAST_NAME = "SubscriptionLastName";
    	public static final String UD_SUBSCRIPTION_EMAIL = "SubscriptionEmail";
    	public static final String UD_SUBSCRIPTION_TYPE = "SubscriptionType";
    	public static final String UD_SUBSCRIPTION_PASSWORD = "SubscriptionPassword";
    	public static final String UD_LOGGEDIN = "LoggedIn";
    	
    	public static final String UD_REPLICA_PAGE_MODE = "ReplicaPageMode";

    	// Default reader
    	public static final String UD_DEFAULT_READER_UPDATED = "DSA_Reader_Updated";
	
    	// Notifications
    	public static final String UD_ALLOW_PUBLISHER_MESSAGES = "news_alert";
    	public static final String UD_ALLOW_SERVICE_MESSAGES = "service_alert";
    	public static final String UD_ALLOW_MARKETING_MESSAGES = "marketing_alert";
    	
    	public static final String UD_USER_TECHNICAL = "UD_USER_TECHNICAL";
    }

    /**
     * Keys written together by setDownloadPrefs; getDownloadID reads DOWNLOAD_ID back.
     */
    public static class DownloadPrefs {
        public static final String DOWNLOAD_ID = "DD_DOWNLOAD_ID";
        public static final String ORDER_ID = "DD_ORDER_ID";
        public static final String DOWNLOAD_STATUS = "DD_DOWNLOAD_STATUS";
        public static final String DOWNLOAD_SERVER = "DD_DOWNLOAD_SERVER";
    }

    public static class OrderPrefs {
        public static final String CONTENTPACKAGE_ID = "OD_CONTENTPACKAGE_ID";
        /**
         * A different key from DownloadPrefs.ORDER_ID, so the order id saved with a download and
         * the one saved with an order are kept apart; getOrderId reads this one.
         */
        public static final String ORDER_ID = "OD_ORDER_ID";
        public static final String PAYMENT_METHOD = "OD_PAYMENT_METHOD";
    }

	public static void setDownloadToken(Context c, String token) {
		setPreference(c, UserPrefs.UD_DOWNLOAD_TOKEN, token);
	}

	public static String getDownloadToken(Context c) {
		return getSettings(c).getString(UserPrefs.UD_DOWNLOAD_TOKEN, null);
	}

	public static void setLiveNewsDownloadToken(Context c, String token) {
		setPreference(c, UserPrefs.UD_LIVENEWS_DOWNLOAD_TOKEN, token);
	}
	
	public static String getLiveNewsDownloadToken(Context c) {
		return getSettings(c).getString(UserPrefs.UD_LIVENEWS_DOWNLOAD_TOKEN, null);
	}
	
	public static void setSecondaryDownloadToken(Context c, String token) {
		setPreference(c, UserPrefs.UD_SECONDARY_DOWNLOAD_TOKEN, token);
	}
	
	public static String getSecondaryDownloadToken(Context c) {
		return getSettings(c).getString(UserPrefs.UD_SECONDARY_DOWNLOAD_TOKEN, null);
	}
	
	public static void setRegioName(Context c, String name) {
		setPreference(c, UserPrefs.UD_REGIO_NAME, name);
	}
	
	public static String getRegioName(Context c) {
		return getSettings(c).getString(UserPrefs.UD_REGIO_NAME, null);
	}

    /**
     * Each setPreference call commits on its own, so the four values are written one after another
     * rather than in a single edit.
     */
    public static void setDownloadPrefs(Context c, int download_id, int order_id, String download_status, String download_server){
        setPreference(c, DownloadPrefs.DOWNLOAD_ID, download_id);
        setPreference(c, DownloadPrefs.ORDER_ID, order_id);
        setPreference(c, DownloadPrefs.DOWNLOAD_STATUS, download_status);
        setPreference(c, DownloadPrefs.DOWNLOAD_SERVER, download_server);
    }

    public static String getDownloadID(Context c){
        // Returns the stored int as text, "0" when no download id was saved.
        return String.valueOf(getSettings(c).getInt(DownloadPrefs.DOWNLOAD_ID, 0));
    }

    public static int getOrderId(Context c){
        return getSettings(c).getInt(OrderPrefs.ORDER_ID, 0);
    }

    public static void setOrderPrefs(Context c, int package_id, int order_id, String payment_method){
        setPreference(c, OrderPrefs.CONTENTPACKAGE_ID, package_id);
        setPreference(c, OrderPrefs.ORDER_ID, order_id);
        setPreference(c, OrderPrefs.PAYMENT_METHOD, payment_method);
    }

    /**
     * Opens its own editor and commits synchronously on the calling thread. A value of any other
     * type, including a null String, matches no branch, so nothing is put and the key keeps its
     * old value; commit still runs.
     */
    private static void setPreference(Context c, String key, Object value) {
        SharedPreferences.Editor editor = getSettings(c).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean)value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float)value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer)value);
        else if (value instanceof Long)
            editor.putLong(key, (Long)value);
        else if (value instanceof String)
            editor.putString(key, (String)value);
        editor.commit();
    }

	/**
	 * Maps the stored reader choice to a download mode: 0 gives tablet optimized, 1 PDF and 2
	 * both. A missing key reads as 0, and any other number keeps the initial tablet-optimized
	 * mode.
	 */
	public static TWDownloadHelper.DownloadMode getPreferedReaderVersion(Context context) {
    	int pref = getIntvalue(context, UserPrefs.UD_PREFERED_READER);
		TWDownloadHelper.DownloadMode mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
        switch (pref) {
        case PREFERED_TABLET:
        	mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
            break;
        case PREFERED_PDF:
        	mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModePDF;
            break;
        case 2:
            // tablet optimized and PDF
            mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimizedAndPDF;
            break;
        }
        return mDownloadMode;
    }

    /**
     * Reads the whole list, appends, and writes it back joined with commas, e.g. a list holding
     * "a" and "b" plus "c" is stored as "a,b,c".
     */
    public static void addPendingRequest(Context context, String requestUrl) {
        List<String> pendingRequests = getPendingRequests(context);
        pendingRequests.add(requestUrl);
        SharedPreferences.Editor editor = getSettings(context).edit();
        editor.putString(PENDING_REQUESTS, TextUtils.join(",", pendingRequests));
        editor.commit();
    }

    /**
     * Splitting "a,b,c" on commas gives three entries. Arrays.asList gives a fixed-size list, so
     * it is copied into a LinkedList that addPendingRequest can append to; when nothing is stored,
     * an empty ArrayList is returned.
     */
    public static List<String> getPendingRequests(Context context) {
        String serializedList = getSettings(context).getString(PENDING_REQUESTS, null);
        List<String> pendingRequests;
        if (serializedList != null) {
            String[] pendingRequestsArray = TextUtils.split(serializedList, ",");
            pendingRequests = new LinkedList<String>(Arrays.asList(pendingRequestsArray));

        } else {
            pendingRequests = new ArrayList<String>();
        }
        return pendingRequests;
    }

    public static void removeAllPendingRequests(Context context) {
        SharedPreferences.Editor editor = getSettings(context).edit();
        // Putting null for a String key removes it, so getPendingRequests afterwards returns an
        // empty list.
        editor.putString(PENDING_REQUESTS,null);
        editor.commit();

    }

    public static void saveLastContentPackageUpdate(Date dateTime, Context context){
        SharedPreferences.Editor editor = getSettings(context).edit();
        // Stored as milliseconds since the epoch, from Date.getTime.
        editor.putLong(LAST_CONTENTPACKAGE_UPDATE, dateTime.getTime());
        editor.commit();
    }

    public static Date getLastContentPackageUpdate(Context context){
        // A missing key gives 0, so the result is a Date at the epoch, never null.
        return new Date(getSettings(context).getLong(LAST_CONTENTPACKAGE_UPDATE, 0l));
    }

    public static void saveLastSessionUpdateDate(Date dateTime, Context context) {
        SharedPreferences.Editor editor = getSettings(context).edit();
        editor.putLong(LAST_SESSION_UPDATE, dateTime.getTime());
        editor.commit();
    }

    public static Date getLastSessionUpdateDate(Context context) {
        // Falls back to the epoch the same way as getLastContentPackageUpdate.
        return new Date(getSettings(context).getLong(LAST_SESSION_UPDATE, 0l));
    }

    public static int getReplicaPageMode(Context context) {
        // Single-page mode when nothing is stored.
        return getSettings(context).getInt(UserPrefs.UD_REPLICA_PAGE_MODE, REPLICA_PAGE_MODE_SINGLE);
    }

    public static void setReplicaPageMode(int pageMode, Context context) {
        setPreference(context, UserPrefs.UD_REPLICA_PAGE_MODE, pageMode);
    }

    /**
     * Values stored under UserPrefs.UD_REPLICA_PAGE_MODE.
     */
    public static final int REPLICA_PAGE_MODE_SINGLE = 0;

    public static final int REPLICA_PAGE_MODE_SPREAD = 1;

	/**
	 * Values stored under UD_PREFERED_READER and matched in getPreferedReaderVersion; the value 2,
	 * for both, has no constant.
	 */
	public static final int PREFERED_TABLET = 0;
    public static final int PREFERED_PDF = 1;

    public static int getLastStartedVersion(Context context) {
        // -1 when the key has never been written.
        return getSettings(context).getInt(LAST_STARTED_VERSION, -1);
    }

    public static void setLastStartedVersion(Context context, int lastVersion) {
        setPreference(context, LAST_STARTED_VERSION,lastVersion);
    }

    /**
     * Each type carries the int returned by getKey, and getFromIndex maps that int back to the
     * type.
     */
    public enum MessageTypes {
	    PUBLISHER(1),
        SERVICE(2),
        MARKETING(3);

        /**
         * Reverse of getKey for 1 to 3; any other index, including 0 or a negative one, gives
         * PUBLISHER.
         */
        public static MessageTypes getFromIndex(int index) {
            MessageTypes type = PUBLISHER;
            switch (index){
                case 1:
                    type = PUBLISHER;
                    break;
                case 2:
                    type = SERVICE;
                    break;
                case 3:
                    type = MARKETING;
                    break;
            }
            return type;
        }

        private final int key;

        MessageTypes(int key) {
            this.key = key;
        }

        public int getKey(){
            return key;
        }
    }
}
