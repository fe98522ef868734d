/*
 * Keeps subscriber login state in the "login_prefs" SharedPreferences and runs validation requests
 * against the server. The instance methods start ValidateTask for email and password, start
 * ValidateInAppSubscriptionTask, or send an asynchronous password request. Each reports back
 * through the onSubscriptionsHelperListener, which must be set before calling them. The static
 * methods read and write the Subscription* and LoggedIn keys, and isLoggedIn combines them to
 * decide whether a user counts as logged in.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.parser.TWLoginHelperParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.net.URLEncoder;

public class TWLoginHelper {
	
	private static final String TAG = "TWLoginHelper";
	private final Context mContext;
	private onSubscriptionsHelperListener listener;
	
	/**
	 * Every static accessor reads and writes this one preferences file, so storing and resetting
	 * stay consistent.
	 */
	private static final String PREFS_NAME = "login_prefs";
	
	/**
	 * isLoggedIn compares against these constants exactly, while TWDownloadInitializerHelper
	 * compares the type with equalsIgnoreCase.
	 */
	public static final String SUBSCRIPTIONTYPE_GOOGLE = "GOOGLE";
	public static final String SUBSCRIPTIONTYPE_PAPER = "PAPER";
	public static final String SUBSCRIPTIONTYPE_DIGITAL = "DIGITAL";
	
	
	public TWLoginHelper(Context context) {
		
		mContext = context; 
		
	}
	
	public void setOnSubscriptionsHelperListener(onSubscriptionsHelperListener listener) {
		this.listener = listener;
	}
	
	public void authenticate(String email, String password) {
		
		new ValidateTask().execute(email, password);
		
	}
	
	/**
	 * With stored credentials this re-runs ValidateTask; if either is missing, the listener gets
	 * onApiException(null) right away, before this method returns.
	 */
	public void authenticateLoggedInUser() {
		
		//authenticate with stored preferences:
		if(getEmail(mContext) != null && getPassword(mContext) != null) {

			new ValidateTask().execute(getEmail(mContext), getPassword(mContext));
			
		} else {
			
			//just report a failure since we don't have the credentials to retry login...
			listener.onApiException(null);
			
		}
		
	}
	
	public void authenticateInAppSubscription() {

		new ValidateInAppSubscriptionTask().execute();

	}
	
	/**
	 * Expects email as params[0] and password as params[1], the order that authenticate and
	 * authenticateLoggedInUser pass.
	 */
	private class ValidateTask extends AsyncTask<String, Void, Boolean> {

		TWApiException mException;
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean result = false;
			
			try {
				
				String email = params[0];
				String password = params[1];
				TWLoginHelperParser parser = new TWLoginHelperParser(mContext);
				result = parser.validateUser(email, password);
				
			} catch (TWApiException e) {
			   this.mException = e;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A false result without a captured exception passes null to onApiException, so
			// listeners must handle a null exception.
			if(result && mException == null) {
				listener.onLoginResult();
			} else {
				listener.onApiException(mException);
			}
			
		}
	}

	/**
	 * Uses the same result-to-listener mapping as ValidateTask but sends no credentials;
	 * validation happens inside TWLoginHelperParser.
	 */
	private class ValidateInAppSubscriptionTask extends AsyncTask<String, Void, Boolean> {

		TWApiException mException;

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = false;

			try {

				TWLoginHelperParser parser = new TWLoginHelperParser(mContext);
				result = parser.validateInAppSubscription();

			} catch (TWApiException e) {
				this.mException = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result && mException == null) {
				listener.onLoginResult();
			} else {
				listener.onApiException(mException);
			}

		}
	}
	
	public void sendPassword(String email) {

		try {
			
			String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			
			// The email is URL-encoded as UTF-8; a null email is joined by string concatenation as
			// the text "null".
			String url = TWApiClient.getApiUrl(mContext)+"SendPassword.xhtml?" +
					"UserID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID") + "&" +
					"SessionID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID") + "&" +
					"email=" + (email != null ? URLEncoder.encode(email, "UTF-8") : email) + "&" +
					"Device=Android&" +
					"version=" + appVersion + "&" +
					"downloadToken=" + TWPreferencesHelper.getDownloadToken(mContext);
			
	        RecurrentAndroidQuery.RecurrentQueryListener<XmlDom> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<XmlDom>() {

				@Override
				public void onQuerySuccess(XmlDom xml) {
					
					// A non-empty Status element is treated as an error and its StatusMessage is
					// passed on; an empty Status is reported as success through onLoginResult.
					if(xml.text("Status").length() > 0) {
						
						TWLoginHelper.this.listener.onApiException(new TWApiException(xml.text("StatusMessage")));
						
					} else {
						
						
						TWLoginHelper.this.listener.onLoginResult();
						
					}
					
				}

				@Override
				public void onQueryFailure() {

					TWLoginHelper.this.listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
					
				}
				
	        	
	        };
	        
	        TWApiClient client = new TWApiClient(mContext);
	        client.executeAsync(url, XmlDom.class, queryListener);

			
		} catch (Exception e1) {
			
			if(mContext != null) {
				listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
			}
			
		}
		
	}

	
	/**
	 * Returns null for a null context or when nothing is stored, which authenticateLoggedInUser
	 * and isLoggedIn treat as no credentials.
	 */
	public static String getEmail(Context context) {
		
		if(context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString("SubscriptionEmail", null);//FIXME use preference key constants!!
		}
		return null;
		
	}
	
	public static String getPassword(Context context) {
		
		if(context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString("SubscriptionPassword", null);//FIXME use preference key constants!!
		}
		return null;
		
	}
	
	/**
	 * Unlike getEmail, there is no null check on context; the result is null when no type was ever
	 * stored or after logout.
	 */
	public static String getSubscriptionType(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("SubscriptionType", null);

	}

	/**
	 * Returns 0 when absent, and isLoggedIn treats 0 as having no in-app subscription.
	 */
	public static int getSubscriptionID(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("SubscriptionID", 0);

	}

	public static boolean getBooleanForKey(Context context, String key) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);

	}
	
	/**
	 * The password comes before the email in the parameter list, the reverse of authenticate.
	 */
	public static void storeUserEmailAndPassword(Context context, String password, String email) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("SubscriptionPassword", password);
		editor.putString("SubscriptionEmail", email);
		
		editor.commit();
		
	}
	
	/**
	 * Sets LoggedIn to true in the same commit but leaves the stored email and password unchanged.
	 */
	public static void storeUserCredentials(Context context, int subscriptionID, String firstName, String lastName, String subscriptionType) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("SubscriptionID", subscriptionID);
		editor.putString("SubscriptionFirstName", firstName);
		editor.putString("SubscriptionLastName", lastName);
		editor.putString("SubscriptionType", subscriptionType);
		editor.putBoolean("LoggedIn", true);
	
		editor.commit();
		
	}

	/**
	 * Stores only the id and type, so an in-app subscriber counts as logged in through the first
	 * check of isLoggedIn without any email or password.
	 */
	public static void storeInAppSubscriptionCredentials(Context context, int subscriptionID, String subscriptionType) {

		Log.w(TAG, "storeInAppSubscriptionCredentials " + subscriptionID + " type " + subscriptionType);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("SubscriptionID", subscriptionID);
		editor.putString("SubscriptionType", subscriptionType);
		editor.putBoolean("LoggedIn", true);

		editor.commit();

	}

	public static void setLoggedIn(boolean loggedIn, Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("LoggedIn", loggedIn);

		editor.commit();

	}
	
	/**
	 * After this commit every getter returns its default: null for the strings, 0 for the id and
	 * false for LoggedIn.
	 */
	private static void resetUserCredentials(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("SubscriptionID", 0);
		editor.putString("SubscriptionFirstName", null);
		editor.putString("SubscriptionLastName", null);
		editor.putString("SubscriptionType", null);
		editor.putString("SubscriptionPassword", null);
		editor.putString("SubscriptionEmail", null);
		editor.putBoolean("LoggedIn", false);
		
		editor.commit();
		
	}

	
	/**
	 * Two routes lead to true. One is LoggedIn set, a non-zero id and a type exactly equal to
	 * "GOOGLE": after storeInAppSubscriptionCredentials(ctx, 42, "GOOGLE") it is true without an
	 * email. The other is a stored email and password with LoggedIn set. A null context gives
	 * false.
	 */
	public static boolean isLoggedIn(Context context) {
		
		boolean result = false;
		
		//this code checks the login state of the user, but also check for in-app subscriptions...
		
		if (context != null) {

			if(getBooleanForKey(context, "LoggedIn") && getSubscriptionID(context) != 0 && getSubscriptionType(context).equals(SUBSCRIPTIONTYPE_GOOGLE))
			{
				result = true;
			}
			else if (getEmail(context) != null && getPassword(context) != null && getBooleanForKey(context, "LoggedIn")) {
				result = true;
			}

		}
		
		return result;
		
	}
	
	public static void logoutUser(Context context) {
		
		//remove all credentials for a user:
		TWLoginHelper.resetUserCredentials(context);
		
	}
	
	/**
	 * Each validation call gets exactly one of these; onApiException may receive null.
	 */
	public static abstract class onSubscriptionsHelperListener
	{
		public abstract void onLoginResult();
		public abstract void onApiException(TWApiException exception);
	}
	
}
