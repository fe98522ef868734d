/*
 * Sends user profile key/value settings as a JSON body to the StoreUserProfiles endpoint.
 * updateUserProfileWithRegio sends the chosen regio's download token under the "Regio" key, and
 * only when the stored user ID is non-zero. updateUserProfiles sends three boolean message
 * preferences. Both wrap the body in a UTF-8 StringEntity stored under "%entity" in an extra map.
 * Both pass this object and the name updateProfilesJsonCallback to TWApiClient.executeAsync as the
 * response handler, which calls onCompleted when a JSON reply arrives. Errors while building or
 * sending are only logged.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set of helper actions for validating user
 */
public class TWUserValidationHelper {


    private static final String TAG = "TWUserValidationHelper";
    private final Context mContext;
    private onUserValidationHelperListener listener;



    public TWUserValidationHelper(Context _context) {

        mContext = _context;

    }

    public void setOnUserValidationHelperListener(onUserValidationHelperListener listener) {
        this.listener = listener;
    }


    public void updateUserProfileWithRegio(TWRegio selectedRegio) {

        try {

            // With a stored user ID of 0, nothing is built or sent, and the listener is never
            // notified.
            if (TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID") != 0) {

                JSONObject json = new JSONObject();
                // Resulting body shape:
                // {"UserId":42,"UserProfiles":[{"Value":"<token>","Key":"Regio"}]}.
                json.put("UserId", TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID"));

                JSONArray arr = new JSONArray();


                JSONObject rootObject = new JSONObject();
                // The regio is sent as its download token. selectedRegio must not be null, because
                // a NullPointerException is not among the exceptions caught below.
                rootObject.put("Value", selectedRegio.getDownloadToken());
                rootObject.put("Key", "Regio");
                arr.put(rootObject);


                json.put("UserProfiles", arr);

                //now that we have the json, we can save it to the server

                Log.e(TAG, "json " + json);

                String url = TWApiClient.getApiUrl(mContext) + "Session/SessionService.svc/json/StoreUserProfiles";

                // The explicit UTF-8 charset is why UnsupportedEncodingException must be caught
                // below.
                StringEntity entity = new StringEntity(json.toString(), "UTF-8");

                Map<String, Object> appendHeaders = new HashMap<String, Object>();
                // The JSON body reaches the client only through this map entry; the map is the
                // sixth argument to executeAsync.
                appendHeaders.put("%entity", entity);


                TWApiClient apiClient = new TWApiClient(mContext);
                apiClient.executeAsync(url, JSONObject.class, "application/json", this, "updateProfilesJsonCallback", appendHeaders, null);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (TWApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the regio update, this sends even when the stored user ID is 0.
     */
    public void updateUserProfiles() {
        try {

            JSONObject json = new JSONObject();
            json.put("UserId", TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID"));


            JSONArray arr = new JSONArray();


            JSONObject rootObject = new JSONObject();
            // For example, news_alert true adds {"Value":true,"Key":"AllowPublisherMessages"};
            // marketing_alert and service_alert map to the next two keys in the same way.
            rootObject.put("Value", TWPreferencesHelper.getSettingsBooleanValue(mContext, "news_alert"));
            rootObject.put("Key", "AllowPublisherMessages");
            arr.put(rootObject);

            JSONObject rootObject2 = new JSONObject();
            rootObject2.put("Value", TWPreferencesHelper.getSettingsBooleanValue(mContext, "marketing_alert"));
            rootObject2.put("Key", "AllowMarketingMessages");
            arr.put(rootObject2);

            JSONObject rootObject3 = new JSONObject();
            rootObject3.put("Value", TWPreferencesHelper.getSettingsBooleanValue(mContext, "service_alert"));
            rootObject3.put("Key", "AllowServiceMessages");
            arr.put(rootObject3);


            json.put("UserProfiles", arr);

            //now that we have the json, we can save it to the server
            String url = TWApiClient.getApiUrl(mContext) + "Session/SessionService.svc/json/StoreUserProfiles";


            Log.d(TAG, "USER PROFILE " + json.toString());

            StringEntity entity2 = new StringEntity(json.toString(), "UTF-8");

            Map<String, Object> appendHeaders2 = new HashMap<String, Object>();
            appendHeaders2.put("%entity", entity2);

            // Errors while sending are swallowed here, so the outer handlers only see errors
            // raised while building the JSON or the entity.
            try {
                TWApiClient apiClient = new TWApiClient(mContext);
                apiClient.executeAsync(url, JSONObject.class, "application/json", this, "updateProfilesJsonCallback", appendHeaders2, null);
            } catch (Exception e) {
                // failures while sending the request are ignored
            }



        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateProfilesJsonCallback(String url, JSONObject json, AjaxStatus status) {
        Log.d(TAG, "json " + json);

        // A null reply produces no callback at all; nothing in this class calls onApiException.
        if (json != null) {

            if (listener != null)
                listener.onCompleted();

        }
    }


    public static abstract class onUserValidationHelperListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);

    }

}
