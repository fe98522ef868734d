/*
 * Sets up process-wide services when the app starts and keeps state that screens share through the
 * Application object. onCreate records an analytics start event, sets a 30-second API timeout,
 * starts crash reporting with LogSender as the report sender, applies the configured language,
 * seeds missing download tokens and reader preferences, opens the database, and then asks for the
 * sharing template. Screens read the device size lazily, track one download through the
 * downloading flag and package id, and pair startActivityTransitionTimer with
 * stopActivityTransitionTimer to learn through wasInBackground whether the user stayed away longer
 * than two seconds.
 */
package com.ixtazo.twpublishing;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.util.AQUtility;
import com.crittercism.app.Crittercism;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.dao.DaoMaster;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

@ReportsCrashes(formKey = "")
public class TWApplication extends Application {

    private final static String TAG = "TWApplication";

    /**
     * True while a download runs; onCreate resets it to false and only setDownloading changes it
     * after that.
     */
    private boolean isDownloading;

    /**
     * Id of the package being downloaded; it stays 0 until setContentPackageIdDownloading is
     * called.
     */
    private int contentPackageIdDownloading;

    /**
     * Cached display size in pixels; 0 means not yet measured, which makes the getters measure
     * again.
     */
    private int width;

    private int height;

    /**
     * Delay after which a started transition timer marks the app as having gone to the background.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private Timer mActivityTransitionTimer;

    private TimerTask mActivityTransitionTimerTask;

    /**
     * Set true by the timer thread once the delay passes, and set false by
     * stopActivityTransitionTimer.
     */
    public boolean wasInBackground;

    /**
     * Writable database and its session are opened once in onCreate and kept in these public
     * fields for the life of the process.
     */
    public SQLiteDatabase database;

    public DaoSession daoSession;

    @Override
    public void onCreate() {
        Log.e(TAG, "** ON CREATE APPLICATION **");

        // Analytics
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("AppStart", "", "", 0);

        AQUtility.setDebug(true);

        // Timeout for API calls
        AbstractAjaxCallback.setTimeout(30000);

        // Crittercism
        Crittercism.initialize(getApplicationContext(), TWAppManager.getCrittercismId(getApplicationContext()));

        // Crash reporting
        ACRA.init(this); // Initialize ACRA
        // Replaces ACRA's default sender so reports go through LogSender; this has to follow
        // ACRA.init, which sets up the error reporter fetched on the next line.
        LogSender yourSender = new LogSender(getApplicationContext()); // Create the SENDER
        ACRA.getErrorReporter().setReportSender(yourSender); // Enable the SENDER

        // Applies the configured language before any screen loads its strings.
        updateLanguage();

        // Set TW download token in TWPreferences
        if (TWPreferencesHelper.getDownloadToken(getApplicationContext()) == null && !TWAppManager.showRegionAfterFirstStartup(getApplicationContext())) {
            // The home token is seeded from resources only when none is stored and the region is
            // not chosen after first startup, so a stored token is never overwritten.
            String homeDownloadToken = getResources().getString(R.string.download_token);
            TWPreferencesHelper.setDownloadToken(getApplicationContext(), homeDownloadToken);
        }
        // Each token below is written only while it is missing, so values saved later survive
        // restarts.
        if (TWPreferencesHelper.getLiveNewsDownloadToken(getApplicationContext()) == null) {
            String liveNewsDownloadToken = getResources().getString(R.string.livenews_download_token);
            if (liveNewsDownloadToken != null)
                TWPreferencesHelper.setLiveNewsDownloadToken(getApplicationContext(), liveNewsDownloadToken);
        }
        if (TWPreferencesHelper.getSecondaryDownloadToken(getApplicationContext()) == null) {
            String secondaryDownloadToken = getResources().getString(R.string.secondary_download_token);
            if (secondaryDownloadToken != null)
                TWPreferencesHelper.setSecondaryDownloadToken(getApplicationContext(), secondaryDownloadToken);
        }

        // if we don't have tablet get the viewer mode to PDF
        if (!TWAppManager.isTabletAvailable(getApplicationContext()))
            TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");

        // if the phone does not have the minimal resolution then set the viewmode to PDF
        if (!TWUtils.isHoneycombTablet(getApplicationContext()))
            TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");

        // Setup database (initialize + open database)
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this.getApplicationContext(), getResources().getString(R.string.database_name), null);
        // Opening the writable database lets the helper create or upgrade the schema; the session
        // built from it is kept in daoSession.
        database = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();

        this.isDownloading = false;

        // set the archive preference for the wanifra app
        if (TWAppManager.getAppId(getApplicationContext()).equals("wanifra")) {
            // For the app id wanifra the archive preference is forced to 1000 on every start.
            TWPreferencesHelper.saveIntValue(getApplicationContext(), 1000, "pref_archive");
        }

        // update sharing template settings
        updateSharingTemplate();

        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation can bring back the system locale, so the app
        // language is applied again.
        updateLanguage();

    }

    /**
     * Fetch the sharing template when sharing is available
     */
    private void updateSharingTemplate() {
        // Nothing is fetched when sharing is off for this app; the listener only logs the template
        // it receives.
        if (TWAppManager.isSharingAvailable(getApplicationContext())) {
            TWSharingTemplateHelper.OnSharingTemplateListener _listener = new TWSharingTemplateHelper.OnSharingTemplateListener() {
                @Override
                public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
                    Log.d(TAG, "SharingTemplate updated" + sharingTemplate);
                }
            };
            TWSharingTemplateHelper _template = new TWSharingTemplateHelper(getApplicationContext(), _listener);
            _template.getSharingTemplate(true);
        }
    }

    /**
     * Builds a Locale from the configured language code, makes it the JVM default and pushes it
     * into the base context's resources, so later string lookups and default-locale formatting use
     * it.
     */
    private void updateLanguage() {
        String languageToLoad = TWAppManager.getDefaultLanguage(getApplicationContext());
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * API 13 and newer fill a Point through getSize; older versions fall back to the deprecated
     * getWidth and getHeight.
     */
    private void initResolution() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            //noinspection deprecation
            width = display.getWidth();
            //noinspection deprecation
            height = display.getHeight();
        }
    }

    /**
     * Measures the display on first use and returns the cached width afterwards; a width of 0
     * triggers a new measurement.
     */
    public int getDeviceWidth() {
        if (width == 0) {
            initResolution();
        }
        return width;

    }

    /**
     * Same lazy measurement as getDeviceWidth, keyed on the height being 0.
     */
    public int getDeviceHeight() {
        if (height == 0) {
            initResolution();
        }
        return height;

    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean isDownloading) {
        Log.e(TAG, "APP DOWNLOADING " + isDownloading);
        this.isDownloading = isDownloading;
    }

    public int getContentPackageIdDownloading() {
        return contentPackageIdDownloading;
    }

    public void setContentPackageIdDownloading(int contentPackageIdDownloading) {
        this.contentPackageIdDownloading = contentPackageIdDownloading;
    }

    /**
     * Start countdown when the user quit the application
     * You can check the wasInBackground flag to know if the user return to the application
     */
    public void startActivityTransitionTimer() {
        Log.i(TAG, "startActivityTransitionTimer");
        // Each call creates a new Timer and task; if stopActivityTransitionTimer does not run
        // within 2000 ms, the task sets wasInBackground to true on the timer's own thread.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                TWApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * just reset the flag
     */
    public void stopActivityTransitionTimer() {
        Log.i(TAG, "stopActivityTransitionTimer");
        // The null checks cover a stop with no earlier start; cancelling the Timer also ends its
        // background thread.
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        // The flag is reset every time, so a caller that needs to know it was true must read it
        // before calling stop.
        this.wasInBackground = false;
    }

    /**
     * ACRA sender that posts only crash reports whose stack trace mentions ApiException, as a JSON
     * error log to the API; the context argument is ignored and the enclosing application's
     * context is used.
     */
    public class LogSender implements ReportSender {

        public LogSender(Context context) {
        }

        @Override
        public void send(CrashReportData report) throws ReportSenderException {
            // Any failure, including a null stack trace or a missing package entry, is caught and
            // printed, so no Exception leaves send.
            try {
                // Send report only if user has an active internet connection
                if (TWUtils.haveNetworkConnection(getApplicationContext())) {
                    // Filter only ApiException
                    String errorLog = (String) report.getProperty(ReportField.STACK_TRACE);
                    // Plain substring test on the whole trace, so a cause or nested frame naming
                    // ApiException also counts.
                    boolean isApiError = errorLog.contains("ApiException");
                    if (isApiError) {
                        PackageManager manager = getPackageManager();
                        // Version name of this installed package, sent as the Version field.
                        PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                        String version = info.versionName;

                        // Prepare report message
                        JSONObject postMessage = new JSONObject();
                        postMessage.put("Version", version);
                        String deviceId = TWUtils.deviceIdentifier(getApplicationContext());
                        postMessage.put("Device", deviceId);
                        postMessage.put("Type", android.os.Build.MANUFACTURER + " " + Build.MODEL);
                        postMessage.put("Description", errorLog);

                        // The JSON body is encoded as UTF-8 and handed to the client as an entity
                        // under the %entity key of the extra data map.
                        StringEntity e = new StringEntity(postMessage.toString(), "UTF-8");

                        Map<String, Object> extraDataMap = new HashMap<String, Object>();
                        extraDataMap.put("%entity", e);

                        String endpoint = "Reporting/Errorhandling.svc/LogError";
                        // Full URL is the configured API base followed directly by the endpoint
                        // path.
                        String url = TWApiClient.getApiUrl(getApplicationContext()) + endpoint;

                        // Post report to the API
                        TWApiClient client = new TWApiClient(getApplicationContext());
                        // Posted asynchronously with a JSON content type, asking for the reply as
                        // a String; nothing waits for the result.
                        client.executeAsync(url, String.class, "application/json", null, null, extraDataMap, null);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

}
