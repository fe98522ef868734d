/*
 * A stand-in for the Google Analytics v2 library's EasyTracker (an analytics service no registry
 * serves): just the members the app calls. It sends nothing; hits are only logged.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";

    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null)
            sInstance = new EasyTracker();
        return sInstance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    /**
     * Ignores its arguments; the real tracker keeps the value and sends it with later hits.
     */
    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "send " + params);
    }
}
