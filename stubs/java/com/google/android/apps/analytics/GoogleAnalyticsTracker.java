/*
 * A stand-in for the legacy Google Analytics library's GoogleAnalyticsTracker (an analytics
 * service no registry serves): just the members the app calls. It sends nothing; hits are only
 * logged.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker sInstance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null)
            sInstance = new GoogleAnalyticsTracker();
        return sInstance;
    }

    /**
     * Ignores its arguments; the real one starts a session for accountId, dispatching every
     * dispatchPeriod seconds.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
    }

    public void trackPageView(String url) {
        Log.d(TAG, "pageview " + url);
    }
}
