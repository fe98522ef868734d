/*
 * Requests an order from the server's Request_Order service for an in-app purchase or a restored
 * subscription. It saves the returned order id in preferences and reports whether the order can be
 * used. A null response, a status other than success, or a JSON error all end in TWApiException.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRequestOrderParser {

    private static final String TAG = "DownloadRequestOrderParser";
    private final Context mContext;

    public DownloadRequestOrderParser(Context context) {
        mContext = context;
    }

    public boolean requestOrderForInAppPurchase(int contentPackageId, String inAppOrderId, String paymentMethod) throws TWApiException {
        boolean result = false;
        TWApiClient apiClient = new TWApiClient(mContext);
        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            jsonPostObject.put("PaymentMethod", paymentMethod);
            // A package id of 0 sends neither the package id nor the in-app product id, leaving
            // only the payment method and subscription type.
            if (contentPackageId != 0) {
                jsonPostObject.put("ContentPackageId", String.valueOf(contentPackageId));
                jsonPostObject.put("iTunesproductid", inAppOrderId);
            }
            jsonPostObject.put("SubscriptionType", "GOOGLE");


            Log.e(TAG, "jsonPostObject " + jsonPostObject);
            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Request_Order", jsonPostObject);

            if (jsonResult != null && jsonResult instanceof JSONObject) {
                Log.e(TAG, "jsonResult " + jsonResult);
                if (jsonResult.getString("Status").equalsIgnoreCase("success") || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    int orderId = jsonResult.getInt("OrderID");
                    // Here the in-app order id, not the payment method, is stored with the package
                    // and order ids.
                    TWPreferencesHelper.setOrderPrefs(mContext, contentPackageId, orderId, inAppOrderId);

                    // A restore succeeds when the server returns a non-zero OrderID, so 0 gives
                    // false. Every other payment method uses the server's Authorized flag, and a
                    // missing Authorized key throws through JSONException.
                    if ("InAppRestoreSubscription".equals(paymentMethod)) {
                        result = (orderId != 0) ? true : false;
                    }
                    else {
                        Boolean authorized = jsonResult.getBoolean("Authorized");

                        result = authorized;
                    }

                } else {
                    throw new TWApiException(jsonResult.getString("StatusMessage"));
                }
            } else {
                throw new TWApiException("RequestOrder failed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TWApiException(e.getMessage());
        }

        return result;
    }
}
