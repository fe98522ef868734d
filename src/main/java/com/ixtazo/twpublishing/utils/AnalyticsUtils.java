/*
 * Sends analytics events and page views to Google Analytics through one shared instance. Each call
 * chooses between the EasyTracker API and the older GoogleAnalyticsTracker, depending on
 * TWAppManager.analyticsV2Available. getInstance builds that instance on the first call with a
 * non-null Context. The constructor starts a legacy session only when the newer API is
 * unavailable. Each tracking method hands its work to an AsyncTask, so the send leaves the calling
 * thread, and exceptions are logged rather than thrown back.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtazo.twpublishing.api.TWAppManager;

/**
 *
 * Manage Analytics
 *
 */
public class AnalyticsUtils {

    private static AnalyticsUtils sInstance;

    private static boolean ANALYTICS_ENABLED = true;

    /**
     * Returned for a null Context so callers need no null check. It is built with a null Context,
     * which makes the constructor skip all setup, and its trackPageView and trackEvent overrides
     * do nothing.
     */
    private static AnalyticsUtils sEmptyAnalyticsUtils = new AnalyticsUtils(null) {
		
		@Override
		public void trackPageView(String impressumDetail) {}
		
		@Override
		public void trackEvent(String productId, String source, String productName, int i) {}
	};
    
	/**
	 * Lazily creates the shared instance; the Context from the first non-null call is the one
	 * kept, and Contexts passed later are ignored.
	 */
	public static AnalyticsUtils getInstance(Context context) {
		if (context == null) {
			return sEmptyAnalyticsUtils;
		} else {
			if (sInstance == null) {
				sInstance = new AnalyticsUtils(context);
			}
	        return sInstance;
		}
	}

    /**
     * Assigned only when the newer API was unavailable at construction; only the legacy branches
     * of trackEvent and trackPageView use it.
     */
    private GoogleAnalyticsTracker mTracker;

    /**
     * The application Context is kept instead of the caller's, so the long-lived shared instance
     * does not hold on to an Activity.
     */
    private Context mApplicationContext;

    private final static String TAG = "AnalyticsUtils";

    private AnalyticsUtils(Context c) {
    	if (c != null) {
    		mApplicationContext = c.getApplicationContext();
            if (TWAppManager.analyticsV2Available(mApplicationContext)) {
                Log.e(TAG, "START GoogleAnalytics");
                // Now using EasyTracker for google analytics SDK v2
            } else {
                mTracker = GoogleAnalyticsTracker.getInstance();
                Log.d(TAG, "start google with key "
                        + TWAppManager.getGoogleAnalyticsKey(mApplicationContext));
                // Starts the legacy session once, with the key from TWAppManager, before any track
                // call can reach mTracker.
                mTracker.startNewSession(TWAppManager.getGoogleAnalyticsKey(mApplicationContext), 300,
                        mApplicationContext);
            }
            Log.d(TAG, "Initializing Analytics");
    	}
    }

    /**
     * Records one event and returns at once; the hit is sent from a background thread. On the
     * EasyTracker path value is widened to long for MapBuilder.createEvent; on the legacy path the
     * four values pass through unchanged.
     */
    public void trackEvent(final String category, final String action, final String label, final int value) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (TWAppManager.analyticsV2Available(mApplicationContext)) {
                        EasyTracker easyTracker = EasyTracker.getInstance(mApplicationContext);
                        easyTracker.send(MapBuilder.createEvent(category, action, label, (long)value).build());
                    } else {
                        mTracker.trackEvent(category, action, label, value);
                    }
                    Log.d(TAG, "Analytics trackEvent: " + category + " / " + action + " / " + label + " / " + value);
                } catch (Exception e) {
                    Log.w(TAG, "Analytics trackEvent error: " + category + " / " + action + " / " + label + " / " + value, e);
                }

                return null;
            }

        }.execute();
    }

    public void trackPageView(final String url) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (TWAppManager.analyticsV2Available(mApplicationContext)) {
                        EasyTracker easyTracker = EasyTracker.getInstance(mApplicationContext);
                        // The url is set on the tracker itself under the "&cd" field, not on this
                        // single hit, so it stays in place for hits sent after this one.
                        easyTracker.set("&cd", url);
                        easyTracker.send(MapBuilder.createAppView().build());
                    } else {
                        mTracker.trackPageView(url);
                    }
                    Log.d(TAG, "Analytics trackPageView: " + url);
                } catch (Exception e) {
                    Log.w(TAG, "Analytics trackPageView error: " + url, e);
                }

                return null;
            }

        }.execute();
    }

    /**
     * Sends an app view carrying url, as trackPageView does, plus issueName in custom dimension 1
     * for this hit only. When the newer API is unavailable nothing is sent and only the log line
     * is written.
     */
    public void trackCustomDimensionWithPageView(final String url, final String issueName) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (TWAppManager.analyticsV2Available(mApplicationContext)) {
                        EasyTracker easyTracker = EasyTracker.getInstance(mApplicationContext);
                        easyTracker.set("&cd", url);
                        easyTracker.send(MapBuilder.createAppView()
                                .set(Fields.customDimension(1), issueName)
                                .build());
                    }
                    Log.d(TAG, "Analytics trackCustomDimension " + issueName + " pageview " + url);
                } catch (Exception e) {
                    Log.d(TAG, "Analytics trackCustomDimension ERROR" + issueName + " pageview " + url);
                }

                return null;
            }

        }.execute();
    }

}
