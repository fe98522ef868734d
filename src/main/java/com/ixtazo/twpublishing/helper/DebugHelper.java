/*
 * Sends diagnostic messages to the reporting endpoint of the app's API, but only for users whose
 * technical-reporting preference is on. reportTechnical collects the device id, the app version
 * name and a hardware description. It passes them to postMessage, which packs them into a JSON
 * body and posts it asynchronously.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugHelper {

    public static void postMessage(final Context context, String deviceIdentifier, String versionIdentifier, String typeIdentifier, String description, String errorLevel) {
        TWApiClient apiClient = new TWApiClient(context);

        JSONObject requestParams = new JSONObject();

        try {
            requestParams.put("Device", deviceIdentifier);
            requestParams.put("Version", versionIdentifier);
            requestParams.put("Type", typeIdentifier);
            requestParams.put("Description", description);
            requestParams.put("ErrorLevel", errorLevel);

        } catch (JSONException e) {
            // A failed put is only logged. The request below is still sent with whatever fields
            // were already added.
            e.printStackTrace();
        }

        try {
            // The path is appended to the base API URL; if a TWApiException occurs, it is printed
            // and the message is dropped.
            apiClient.executeAsync(TWApiClient.getApiUrl(context), "Reporting/Errorhandling.svc/LogError", requestParams);
        } catch (TWApiException e2) {
            e2.printStackTrace();
        }
    }

    public static void reportTechnical(Context context, String description) {
        // Nothing is collected or sent unless this stored flag is true.
        if (TWPreferencesHelper.getBooleanValue(context, "UD_USER_TECHNICAL")) {

            try {
                //deviceIdentifier
                String deviceIdentifier = TWUtils.deviceIdentifier(context);
                //versionIdentifier
                String versionIdentifier = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                //typeIdentifier
                String typeIdentifier = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

                // Every message sent from here is tagged DEBUG. If the package lookup throws, no
                // message is posted.
                postMessage(context, deviceIdentifier, versionIdentifier, typeIdentifier, description, "DEBUG");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
