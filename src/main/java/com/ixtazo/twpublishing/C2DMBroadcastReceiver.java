/*
 * Handles push broadcasts. A delivered message is dropped once its UTC expiry has passed and
 * checked against the user's alert setting for its type. It is then reported as received through
 * TWApiClient and either shown as a notification or turned into a profile refresh. A registration
 * result is logged on error, or sent to the API with the stored user id and the push type.
 * onReceive sets mContext first, since registerDeviceToken and the listener callbacks read that
 * field, and the static counter numbers the notifications and their pending intents.
 */
package com.ixtazo.twpublishing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneHomeActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Class to handle all push notifications
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
    
    private static final String logTag = "dSMobile";
    /**
     * Holds the context of the broadcast being handled. Listener callbacks that run after
     * onReceive returns read it too.
     */
    private Context mContext;
    /**
     * Shared by all receiver instances in the process and reset to 0 when the process starts
     * again, so ids may then repeat.
     */
    private static int counter = 0;
    

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag,"Received intent: " + intent.toString());
        String action = intent.getAction();
        mContext = context;

        //Received push notification
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
        	
        	// All extras are logged up front, including those of messages dropped below as
        	// expired.
        	logPushExtras(intent);
        	// Alert is the notification text, MessageId ends the receipt URL, and mt chooses which
        	// alert setting decides visibility.
        	String alert = intent.getStringExtra("Alert");
        	String messageID = intent.getStringExtra("MessageId"); 
        	String messageType = intent.getStringExtra("mt");
        
        	
        	// compute if we should show the notification
			try
			{	
				//First get the expiration date from the notification
				SimpleDateFormat format_d_m_y = new SimpleDateFormat("dd/MM/yyyyy HH:mm:ss");
				// Parsing in UTC lines the expiry up with the UTC clock read below, whatever the
				// device time zone is.
				format_d_m_y.setTimeZone(TimeZone.getTimeZone("UTC"));
     		 	Date expiratioDate = format_d_m_y.parse(intent.getStringExtra("utcExpiration"));
				
     		 	//Get current date
				Calendar calendarUTC = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
				
				//Compares dates
				//If expired, does not show notification
				if (calendarUTC.getTime().after(expiratioDate)){
					// Returning here skips the receipt report and everything after it. Example:
					// with an expiry of 08:30:00 and a current time of 08:30:05 UTC, the method
					// returns. An equal time is not after, so the message goes on.
					return;
				}
			}catch (Exception e)
			{
				 // A missing or malformed utcExpiration only prints the exception, so the message
				 // is processed as if it had no expiry.
				 e.printStackTrace(); 	
			}



			// shall we display the notification or not.
			boolean messageEnabled = true;
			// messageEnabled stays true when mt is absent or not a number, or when the lookup or
			// preference read throws, because the catch is empty.
			try {
				int messageTypeInteger = Integer.parseInt(messageType);
				TWPreferencesHelper.MessageTypes messageTypeEnum = TWPreferencesHelper.MessageTypes.getFromIndex(messageTypeInteger);
				switch(messageTypeEnum)
				{
					case PUBLISHER: messageEnabled = TWPreferencesHelper.getSettingsBooleanValue(mContext, "news_alert"); break;
					case MARKETING: messageEnabled = TWPreferencesHelper.getSettingsBooleanValue(mContext, "marketing_alert"); break;
					case SERVICE: messageEnabled = TWPreferencesHelper.getSettingsBooleanValue(mContext, "service_alert"); break;
					// Any other message type keeps the default and is displayed.
					default:
						break;
				}

			} catch (Exception e) {
			}

        	// Notify server of notification received
    		String server = "http://queue.newsservice.example/MessageService/web/";
    		// The receipt URL uses a fixed host, and MessageId is appended as-is, so a null id
    		// becomes the segment null.
    		String url = server + "NotificationReceived/" + messageID ;

            // Any exception while creating the client or starting the query is only printed, so
            // the notification step below still runs.
            try {
                // Creating the callback
                RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

                    @Override
                    public void onQuerySuccess(JSONObject result) {
                        // Both listener outcomes only log; nothing else depends on whether the
                        // receipt report succeeded.
                        Log.e("C2DM", "Success");
                    }

                    @Override
                    public void onQueryFailure() {
                        Log.e("C2DM", "Failure");
                    }
                };

                // Query
                TWApiClient client = new TWApiClient(context);
                // The query runs asynchronously, so the notification may be posted before the
                // server has answered.
                client.executeAsync(url, JSONObject.class, queryListener);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Show the notification
    		if (messageEnabled){
    		
    			CharSequence contentTitle = mContext.getResources().getString(R.string.app_name);
	      		CharSequence contentText  = alert; 
	      		Intent notificationIntent;
	      		// Tablets open TWHomeActivity and other devices TWPhoneHomeActivity. No launch
	      		// flags are added, so the system's default task behaviour applies.
	      		if (TWUtils.isHoneycombTablet(mContext)){
	      			notificationIntent = new Intent(context, TWHomeActivity.class);
	      		}else{
	      			notificationIntent = new Intent(context, TWPhoneHomeActivity.class);
	      		}
	      		
	      		// counter as the request code gives every notification its own PendingIntent.
	      		// FLAG_CANCEL_CURRENT only cancels one with the same code.
	      		PendingIntent contentIntent = PendingIntent.getActivity(mContext, counter, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	   
	      		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	      		Resources res = mContext.getResources();
	      		NotificationCompat.Builder  builder = new NotificationCompat.Builder(mContext);
   
	      		builder.setContentIntent(contentIntent)
	      		            .setSmallIcon(R.drawable.ic_launcher)
	      		            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
	      		            .setTicker(contentText)
	      		            .setWhen(System.currentTimeMillis())
	      		            .setAutoCancel(true)
	      		            .setContentTitle(contentTitle)
	      		            .setContentText(contentText);
	   
				Notification n = builder.build();
	   
	      		// The notification id matches the request code, so successive messages stack
	      		// rather than overwrite. The counter is advanced afterwards.
	      		nm.notify(counter, n);
	      		
	      		counter++;
	        }else{
	        	// Update local user profiles
        		TWUserValidationHelper userProfilesHelper = new TWUserValidationHelper(mContext);
        		// When the alert setting for this type is off, no notification is posted and only
        		// the local profiles are refreshed.
        		userProfilesHelper.updateUserProfiles();
        		
	        }		
            
        }else if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
        	//Received a device token
        	String registration = intent.getStringExtra("registration_id");
        	
        	// The error extra is checked before unregistered and registration_id. Unknown error
        	// codes are logged only in the generic line below.
        	if (intent.getStringExtra("error") != null)
            {
                //Registration failed
                String error = intent.getStringExtra("error");
                Log.d("c2dm", "registration failed " + error);
                
                if ("SERVICE_NOT_AVAILABLE".equals(error))
                    Log.d("c2dm", "SERVICE_NOT_AVAILABLE");
                else if ("ACCOUNT_MISSING".equals(error))
                    Log.d("c2dm", "ACCOUNT_MISSING");
                else if ("AUTHENTICATION_FAILED".equals(error))
                    Log.d("c2dm", "AUTHENTICATION_FAILED");
                else if ("TOO_MANY_REGISTRATIONS".equals(error))
                    Log.d("c2dm", "TOO_MANY_REGISTRATIONS");
                else if ("INVALID_SENDER".equals(error))
                    Log.d("c2dm", "INVALID_SENDER");
                else if ("PHONE_REGISTRATION_ERROR".equals(error))
                    Log.d("c2dm", "PHONE_REGISTRATION_ERROR");
                    
            } else if (intent.getStringExtra("unregistered") != null) {
            	Log.d("c2dm", "unregistered");
            } else if (registration != null) {
               // Only a token without an error or unregistered extra is sent to the server.
               Log.d("c2dm", registration);
               //send new device token to server
               registerDeviceToken(registration);             
            }
        		    	
        }
    }
    
    
    /**
     * Registers the token for the stored user and this device. It reads mContext, so it runs only
     * after onReceive has set that field.
     */
    @SuppressWarnings("unchecked")
	private void registerDeviceToken(String registration){
    	
    	//Get device id
  		String android_id = Settings.Secure.getString(mContext.getContentResolver(),
               Settings.Secure.ANDROID_ID);
  		// Test for GCM
  		String type = "";
  		// GCM is sent when TWAppManager reports it available, otherwise C2DM. The empty initial
  		// value is overwritten in both branches.
  		if (TWAppManager.isGCMAvailable(mContext)) {
  			type = "GCM";
  		} else {
  			type = "C2DM";
  		}
		// The stored user id is written into the URL as a decimal number.
		int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");
  		String server = TWApiClient.getApiUrl(mContext);
  		// Example: user 42, token abc, ANDROID_ID 123 and GCM available give
  		// base/RegisterDeviceToken/42/abc/123/false/true/GCM. The two boolean segments are fixed.
  		String url = server + "RegisterDeviceToken/" + Integer.toString(userId) + "/" + registration + "/" + android_id + "/" + "false" + "/" + "true" + "/" + type;


        // Client
        try {
            // Creating the callback
            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

                @Override
                public void onQuerySuccess(JSONObject result) {
                    // Update user profiles
                    TWUserValidationHelper userProfilesHelper = new TWUserValidationHelper(mContext);
                    // User profiles are refreshed only after the registration query succeeds.
                    userProfilesHelper.updateUserProfiles();
                }

                // Failure is ignored, so a failed registration is not retried from here.
                @Override
                public void onQueryFailure() {

                }
            };

            // Query
            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONObject.class, queryListener);
        } catch (Exception e) {
            // A failure to build or start the query is only printed and leaves the profiles
            // unchanged.
            e.printStackTrace();
        }
    }


    /**
     * Logging aid that does not affect how the message is handled.
     */
    private void logPushExtras(Intent intent) {
        //Iterate the IntentExtras (which is just the dictionary payload of the message)
       	Set<String> extras = intent.getExtras().keySet();
        for(String theKey:extras)
        {
            // Extras that are not Strings come back as null from getStringExtra and are logged
            // that way.
            String theValue = intent.getStringExtra(theKey);
            Log.i(logTag, "Push Notification Extra: ["+theKey+" : "+theValue+"]");
        }
    }
}
