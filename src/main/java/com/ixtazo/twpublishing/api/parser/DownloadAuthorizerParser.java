/*
 * Asks the server to authorize downloading a content package and, when it agrees, stores the
 * returned download and order details in preferences. Both public methods lead into one private
 * authorize. That method builds a request body whose fields depend on the payment method, posts it
 * to Request_Download and reads the status. Success returns true, a refusal logs the user out, and
 * server or JSON errors surface as TWApiException.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAuthorizerParser {

    private static final String TAG = "DownloadAuthorizerParser";
    private final Context mContext;

    public DownloadAuthorizerParser(Context context) {
        mContext = context;
    }

    /**
     * Passes null payment references, so for InApp the request then carries only the stored order
     * id and the subscription type.
     */
    public boolean authorize(int contentPackageID, String paymentMethod) throws TWApiException {
        return this.authorize(contentPackageID, paymentMethod, null, null);
    }

    public boolean authorizeForInAppPurchase(int contentPackageID, String paymentMethod, String paymentReference, String paymentConfirmationReference) throws TWApiException {
        return this.authorize(contentPackageID, paymentMethod, paymentReference, paymentConfirmationReference);
    }

    /**
     * Returns false without sending anything when no Context was given, and also when the server
     * response is null.
     */
    private boolean authorize(int contentPackageID, String paymentMethod, String paymentReference, String paymentConfirmationReference) throws TWApiException {
        boolean result = false;

        if (mContext == null) {
            return result;
        }

        TWApiClient apiClient = new TWApiClient(mContext);
        try {

            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            // Free and Subscription send OrderId "0", and Subscription adds the user's
            // subscription id. InApp is matched ignoring case, unlike the other two. It sends the
            // stored order id, any non-null payment references and SubscriptionType GOOGLE. Any
            // other method gets only PaymentMethod and ContentPackageId below.
            if (paymentMethod.equals("Free")) {
                jsonPostObject.put("OrderId", "0");
            } else if (paymentMethod.equals("Subscription")) {
                jsonPostObject.put("SubscriptionId", TWLoginHelper.getSubscriptionID(mContext));
                jsonPostObject.put("OrderId", "0");
            } else if (paymentMethod.equalsIgnoreCase("InApp")) {

                if (paymentReference != null) {
                    jsonPostObject.put("PaymentReference", paymentReference);
                }
                if (paymentConfirmationReference != null) {
                    jsonPostObject.put("PaymentConfirmationReference", paymentConfirmationReference);
                }
                jsonPostObject.put("OrderId", TWPreferencesHelper.getOrderId(mContext));
                jsonPostObject.put("SubscriptionType", "GOOGLE");
            }

            jsonPostObject.put("PaymentMethod", paymentMethod);
            jsonPostObject.put("ContentPackageId", String.valueOf(contentPackageID));


            Log.e(TAG, "jsonPostObject " + jsonPostObject);
            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Request_Download", jsonPostObject);
            Log.d(TAG, "jsonResult " + jsonResult);
            if (jsonResult != null && jsonResult instanceof JSONObject) {
                // Both "success" and "succes" are accepted in any letter case.
                if (jsonResult.getString("Status").equalsIgnoreCase("success") || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    String downloadState = jsonResult.getString("DownloadStatus");
                    // A refused download logs the user out and throws, so no download or order
                    // preferences are written.
                    if (downloadState.equalsIgnoreCase("refused")) {
                        TWLoginHelper.logoutUser(mContext);
                        throw new TWApiException("download refused");
                    }

                    String downloadServer = jsonResult.getString("DownloadServer");
                    int orderId = jsonResult.getInt("OrderID");
                    int downloadId = jsonResult.getInt("DownloadID");

                    // These writes run only after the refused check. The order prefs record the
                    // package id, the returned order id and the payment method.
                    TWPreferencesHelper.setDownloadPrefs(mContext, downloadId, orderId, downloadState, downloadServer);
                    TWPreferencesHelper.setOrderPrefs(mContext, contentPackageID, orderId, paymentMethod);


                    result = true;
                } else {
                    // Any other status throws with the server's StatusMessage. A missing Status
                    // key raises JSONException, which the catch below also turns into
                    // TWApiException.
                    throw new TWApiException(jsonResult.getString("StatusMessage"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TWApiException(e.getMessage());
        }

        return result;
    }

}
