/*
 * Sends a completed in-app payment to the session service's Request_Subscription endpoint and
 * records the resulting subscription. The post body starts from the client's default JSON object
 * and adds the payment fields, the stored order id and a fixed type. On a success status with a
 * nonzero SubscriptionID, the id and type are stored through TWLoginHelper and true is returned. A
 * non-success status throws TWApiException. A null result, a zero id or a JSON error yields false.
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

/**
 * Helper class for inApp purchase requests to Session API
 */
public class TWInAppSubscriptionHelperParser {

	@SuppressWarnings("unused")
	private static final String TAG = TWInAppSubscriptionHelperParser.class.getSimpleName();


    private final Context mContext;
    
    public TWInAppSubscriptionHelperParser(Context context) {
        mContext = context;
    }
    
    /**
     * Initiate a subscription on server for Iab
     */
    public boolean requestInAppSubscription(String paymentConfirmationReference, String paymentReference, String paymentMethod) throws TWApiException {
        
    	boolean success = false;
    	
    	TWApiClient mApiClient = new TWApiClient(mContext);
        try {
            JSONObject jsonPostObject = mApiClient.getDefaultJsonPostObject();
            jsonPostObject.put("PaymentMethod",paymentMethod);
            jsonPostObject.put("PaymentReference",paymentReference);
            jsonPostObject.put("PaymentConfirmationReference",paymentConfirmationReference);
            jsonPostObject.put("OrderId",TWPreferencesHelper.getOrderId(mContext));
            jsonPostObject.put("SubscriptionType","GOOGLE");

            Log.e(TAG, "jsonPostObject " + jsonPostObject);
            JSONObject jsonResult = mApiClient.execute(TWApiClient.getApiUrl(mContext),"Session/SessionService.svc/json/Request_Subscription", jsonPostObject);
            Log.e(TAG, "jsonResult " + jsonResult);
            //Parsing the subscription response
            if (jsonResult != null && jsonResult instanceof JSONObject) {
            	String sStatus = jsonResult.getString("Status");
                // Both spellings are accepted, ignoring case.
                if (sStatus.equalsIgnoreCase("success") || sStatus.equalsIgnoreCase("succes")) {
                	
                	int subscriptionId =  jsonResult.getInt("SubscriptionID");
                	String subscriptionType = jsonResult.getString("SubscriptionType");
                	
                	// A zero id under a success status stores nothing and returns false without
                	// throwing.
                	if(subscriptionId != 0) {
                		TWLoginHelper.storeInAppSubscriptionCredentials(mContext, subscriptionId, subscriptionType);
                		success = true;
                	}
                } else {
                	
                	//success is false so an exception is thrown           	
                	throw new TWApiException(jsonResult.getString("StatusMessage") + " - " + jsonResult.getString("Status"));
                	
                }
            }
        } catch (JSONException e) {
            // A missing key in the response also lands here, so the caller sees false rather than
            // an exception.
            e.printStackTrace();
        } 
        
        return success;
        
    }

}
