/*
 * Builds one service intent aimed at the GSF package, attaches the app identity and the sender id
 * as extras, and starts the service. The call returns at once and keeps no state between calls.
 */
package com.ixtazo.twpublishing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Push registration: asks the host's messaging service for a registration id. The answer comes
 * back as com.google.android.c2dm.intent.REGISTRATION in C2DMBroadcastReceiver.
 */
public class C2DMessaging {

    private static final String TAG = "C2DMessaging";

    public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";

    public static final String GSF_PACKAGE = "com.google.android.gsf";

    public static void register(Context context, String senderId) {
        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        // Setting the package makes the request explicit, so only that package's service receives
        // it and no other app handling the same action does.
        registrationIntent.setPackage(GSF_PACKAGE);
        // identifies this app to the service
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", senderId);
        Log.d(TAG, "register sender " + senderId);
        // The registration id does not come back from this call; it can only be picked up by
        // whatever receives the REGISTRATION broadcast.
        context.startService(registrationIntent);
    }
}
