/*
 * Sends fire-and-forget HTTP requests and keeps the URLs of failed ones in preferences as pending
 * requests. Each new instance replays those pending URLs when a network connection exists.
 * reportOpenNewspaper builds a reporting URL, and trackAdvertiseUrl sends a given URL. Both go
 * through startAsynchronous, where any failure ends in requestFailed, which queues the URL for the
 * next replay.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.List;

public class TWGuaranteedHttpRequest {

	private static final String TAG = "TWGuaranteedHttpRequest";
	private final Context mContext;
	//asynchronous HTTP request which will try to be reused when the app is started again if they are not successful when they were initiated
	
	public TWGuaranteedHttpRequest(Context context) {
		
		mContext = context;
		
		//iterate over all requests in the preferences to see if some were not delivered:
		if(TWUtils.haveNetworkConnection(context)) {
			
			List<String> requestStrings = TWPreferencesHelper.getPendingRequests(context);
			
			Log.d(TAG, "Requests -> " + requestStrings);
			
			if(requestStrings != null && requestStrings.size() > 0) {
				
				//clear all requests first since they'll be added again by the below calls:
				TWPreferencesHelper.removeAllPendingRequests(context);
				
				//then resend them:
				for(String requestUrl : requestStrings) {
					
					startAsynchronous(requestUrl);
					
				}
				
			}
			
		}
		
	}
	
	public void reportOpenNewspaper(TWDownloadHelper.DownloadMode openMode, int contentPackageId) {
		
		try {
			
			String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			
			// The format is "TO" for every mode except DownloadModePDF.
			String formatUsed = "TO";
			if(openMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
				formatUsed = "PDF";
			}
			
			// User and session ids come from preferences, and the app version comes from the
			// package info read above.
			String url = TWApiClient.getApiUrl(mContext)+"reportOpenNewspaper.xhtml?" +
					"UserID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID") + "&" +
					"SessionID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID") + "&" +
					"contentpackageId=" + contentPackageId + "&" +
					"Device=Android&" +
					"version=" + appVersion + "&" +
					"publicatie=" + formatUsed;

			startAsynchronous(url);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	public void trackAdvertiseUrl(String url) {
		
		Log.d(TAG, "trackAdvertiseUrl " + url);
		// When offline, the URL is queued at once without attempting a request.
		if(TWUtils.haveNetworkConnection(mContext)) {
			
			startAsynchronous(url);
			
		}
		else {
			
			requestFailed(url);
			
		}
		
	}
	
	
	/**
	 * Both an asynchronous failure and an exception thrown while starting the query end in
	 * requestFailed, so a URL that is not delivered is queued either way.
	 */
	private void startAsynchronous(final String url) {
		
		try {
			
			
	        RecurrentAndroidQuery.RecurrentQueryListener<String> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<String>() {

				@Override
				public void onQuerySuccess(String xml) {
					
					Log.e(TAG, "Succesfully delivered HTTP request to "+url);
					
				}

				@Override
				public void onQueryFailure() {

					Log.e(TAG, "Failed delivered HTTP request to "+url);
					requestFailed(url);
					
				}
				
	        	
	        };
	        
	        TWApiClient client = new TWApiClient(mContext);
	        client.executeAsync(url, String.class, queryListener);
			
		} catch(Exception e) {
			
			requestFailed(url);
			
		}
		
	}
	
	private void requestFailed(String url) {
		
		Log.d(TAG, "request failed - add to pending "+url);
		TWPreferencesHelper.addPendingRequest(mContext, url);
		
	}
	
}
