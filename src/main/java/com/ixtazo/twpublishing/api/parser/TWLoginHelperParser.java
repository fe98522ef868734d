/*
 * Validates a subscription against the session service's Validate_Subscription endpoint in two
 * ways. validateUser sends an email and password. validateInAppSubscription sends the stored
 * subscription id with type "GOOGLE". Each builds on the client's default JSON post object and
 * accepts "success" or "succes" ignoring case. On success it stores the returned subscription data
 * through TWLoginHelper and returns true. On failure it may log the user out for specific status
 * codes, then throws TWApiException. A null result or a JSON error returns false.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for login/validation requests to Session API
 */
public class TWLoginHelperParser {

	@SuppressWarnings("unused")
	private static final String TAG = TWLoginHelperParser.class.getSimpleName();

    private final Context mContext;
    
    public TWLoginHelperParser(Context context) {
        mContext = context;
    }
    
    public boolean validateUser(String email, String password) throws TWApiException {
       	
    	//Stores the entered credentials before they are validated.
        TWLoginHelper.storeUserEmailAndPassword(mContext, password, email);
        
        TWApiClient mApiClient = new TWApiClient(mContext);
        try {
            JSONObject jsonPostObject = mApiClient.getDefaultJsonPostObject();
            jsonPostObject.put("Email",email);
            jsonPostObject.put("Password",password);
            jsonPostObject.put("SubscriptionType", TWAppManager.getSubscriptionClientType(mContext));

            JSONObject jsonResult = mApiClient.execute(TWApiClient.getApiUrl(mContext),"Session/SessionService.svc/json/Validate_Subscription", jsonPostObject);
            Log.e(TAG, "jsonResult " + jsonResult);
            //Parsing the login response
            if (jsonResult != null && jsonResult instanceof JSONObject) {
            	String sStatus = jsonResult.getString("Status");
                if (sStatus.equalsIgnoreCase("success") || sStatus.equalsIgnoreCase("succes")) {
                	
                	int subscriptionId =  jsonResult.getInt("SubscriptionID");
                	String subscriptionFirstname = jsonResult.getString("SubscriptionFirstName");
                	String subscriptionLastname = jsonResult.getString("SubscriptionLastName");
                	String subscriptionType = jsonResult.getString("SubscriptionType");
                	// When this app-level check holds, the stored type is "all" whatever type the
                	// server returned.
                	if (TWAppManager.oneSubscriptionTypeAllAvailable(mContext)) {
                		subscriptionType = "all";
                	}
                	
                	TWLoginHelper.storeUserCredentials(mContext, subscriptionId, subscriptionFirstname, subscriptionLastname, subscriptionType);
                	
                	return true;
                } else {
                	String statusMessage = jsonResult.getString("StatusMessage");
                	//If the response is E7 or E21 the user should be signed out completely from the app
                	if (statusMessage.equalsIgnoreCase("E7") || statusMessage.equalsIgnoreCase("E21")) {
                		TWLoginHelper.logoutUser(mContext);
                	}
                	throw new TWApiException(statusMessage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        // This is reached only when the result is null or a JSONException was caught, for example
        // a missing response key.
        return false;
        
        
    }
    
    
    /**
     * Validates the subscription id already stored locally, with no user credentials. On success
     * it stores the returned id and type the same way as the in-app purchase request.
     */
    public boolean validateInAppSubscription() throws TWApiException {
    	
    	 TWApiClient mApiClient = new TWApiClient(mContext);

         try {
             JSONObject jsonPostObject = mApiClient.getDefaultJsonPostObject();
        	 jsonPostObject.put("SubscriptionId", TWLoginHelper.getSubscriptionID(mContext));
        	 jsonPostObject.put("SubscriptionType","GOOGLE");
        	 
        	 Log.e(TAG, "validateInAppSubscription!! jsonPostObject " + jsonPostObject);
 	        JSONObject jsonResult = mApiClient.execute(TWApiClient.getApiUrl(mContext),"Session/SessionService.svc/json/Validate_Subscription", jsonPostObject);
 	        Log.e(TAG, "validateInAppSubscription!! jsonResult " + jsonResult);
 	        //Parsing the validation response
 	        if (jsonResult != null && jsonResult instanceof JSONObject) {
 	            	String sStatus = jsonResult.getString("Status");
 	                if (sStatus.equalsIgnoreCase("success") || sStatus.equalsIgnoreCase("succes")) {
 	                	
 	                	// Unlike the purchase request, a zero id here is still stored and reported
 	                	// as success.
 	                	int subscriptionId =  jsonResult.getInt("SubscriptionID");
 	                	String subscriptionType = jsonResult.getString("SubscriptionType");
 	                	
 	                	TWLoginHelper.storeInAppSubscriptionCredentials(mContext, subscriptionId, subscriptionType);
 	                	
 	                	return true;
 	                } else {
 	                	String statusMessage = jsonResult.getString("StatusMessage");
	                	//If the response is E21 the user should be signed out completely from the app
	                	if (statusMessage != null && statusMessage.equalsIgnoreCase("E21")) {
	                		TWLoginHelper.logoutUser(mContext);
	                	}
	                	// Unlike validateUser, the exception text here joins StatusMessage and
	                	// Status with " - ".
	                	throw new TWApiException(jsonResult.getString("StatusMessage") + " - " + jsonResult.getString("Status"));
	                }
 	              
 	        }
	       } catch (JSONException e) {
	           e.printStackTrace();
	       } 

		return false;
		
	}

}
