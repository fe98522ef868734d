/*
 * Restores in-app subscriptions through a chain of asynchronous steps, each started from the
 * previous step's callback. restoreSubscriptions checks for a stored session and in-app
 * subscription support. startRestore then asks the server whether a restore is needed, and
 * queuryOwnedItems sets up IabHelper and queries the store inventory. The inventory listener sends
 * each owned subscription with a verified payload back to the server through
 * requestInAppSubscription. Outcomes reach the caller only through the optional OnRestoreListener,
 * and mActivity is shared by every step for helpers, preferences and dialogs.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;

public class BillingRestoreController {
	
	protected static final String TAG = "BillingRestoreController";
	private IabHelper mHelper;
    // Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after queryInventoryAsync in queuryOwnedItems; the inventory passed here is what
        // the store reports as owned for this account.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // On a failed query the method stops here and no listener method is called.
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Check every channel product for an owned subscription
        	ArrayList<TWChannelProduct> products=TWUtils.getChannelProducts(mActivity);
        	// With no channel products nothing is checked and the listener is not called.
        	if(products!=null)
        	{
        		for(TWChannelProduct product:products){
        			
        			Log.e(TAG, "product "+product.getChannelProductReference());
        			// The channel product reference is used as the store SKU to look up the
        			// purchase; null means the account does not own it.
        			Purchase subPurchase = inventory.getPurchase(product.getChannelProductReference());

        	        // A purchase counts only when its developer payload also passes
        	        // Security.verifyDeveloperPayload, so an owned item with a rejected payload is
        	        // handled like no subscription.
        	        boolean mSubscribedToSub = (subPurchase != null && Security.verifyDeveloperPayload(subPurchase));
        	        Log.d(TAG, "User has " + (mSubscribedToSub ? "SUBSCRIPTION" : "NO SUBSCRIPTION"));
        	        //Request Subscription on the server for the restore
        	        if(mSubscribedToSub)
        	        {
        	        	
        	        	// The payload is read as productId:contentPackageId:downloadToken; product
        	        	// and package ids come from it, while the token sent to the server is the
        	        	// purchase's own store token.
        	        	final DeveloperPayload dp = new DeveloperPayload(subPurchase.getDeveloperPayload());
        	        	requestInAppSubscription(dp.getContentPackageId().intValue(), dp.getProductId(), subPurchase.getToken());
        	        		
        	        }else{
						// Reported per product, so with two channel products of which one is
						// owned, the listener gets one failure here and, once the server answers,
						// one success.
						Log.d(TAG, "restore failed!!");
						if (mListener != null)
							mListener.onRestoreFailed();
        	        }
        		}
        	}



        }
    };

	// Called when consuming a purchase has finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Starts a download authorization for a consumed purchase using the content package and
		// product from its payload; a failed consume is shown in a dialog instead.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				final DeveloperPayload dp = new DeveloperPayload(purchase.getDeveloperPayload());
				//Request the download authorization on the server
				requestDownloadForInAppPurchase(dp.getContentPackageId().intValue(),dp.getProductId(), purchase.getToken());
			}
			else {
				complain("Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};
	/**
	 * Callbacks for the outcome of a restore, called from the server and store callbacks; either
	 * one can be called more than once during a single restore.
	 */
	public abstract static class OnRestoreListener{
		public abstract void onRestoreSucceeded();
		public abstract void onRestoreFailed();
	}
	private OnRestoreListener mListener;
	protected Activity mActivity;
	public void setOnRestoreListener(OnRestoreListener listener){
		mListener=listener;
	}
	public BillingRestoreController(Activity activity)
	{
		mActivity=activity;		
	}
	/**
	 * Entry point; it does nothing, not even a failure callback, when the stored session id is 0
	 * or in-app subscriptions are unavailable.
	 */
	public void restoreSubscriptions() {
		int sessionId =TWPreferencesHelper.getIntvalue(mActivity,"UD_SESSION_ID");
		if (sessionId != 0 && TWAppManager.isInAppSubscriptionAvailable(mActivity)) {
			//Check with the server to see what this user currently subscribes
			Log.e(TAG,"start restore");
			startRestore();
		}
	}

	/**
	 *  Starts the In-App Billing restore process after checking with the server
	 *  that it is needed, by calling the order restore request.
	 */
	private void startRestore()
	{
		
		//ask the server whether a restore should be done
		TWRequestOrderHelper requestOrderHelper = new TWRequestOrderHelper(mActivity);
		// The server's answer decides whether the store is queried; a false answer and an API
		// error both end the restore as failed.
		requestOrderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
			@Override
			public void onAuthorizeDidSucceed(boolean willRestore) {
				Log.e(TAG,"RESTORE OK? "+willRestore);
				if(willRestore)
				{
					queuryOwnedItems();
				}else{
					if(mListener!=null)mListener.onRestoreFailed();
				}
			}

			@Override
			public void onApiException(TWApiException apiException) {
				apiException.printStackTrace();
				if(mListener!=null)mListener.onRestoreFailed();
			}
		});
		requestOrderHelper.requestOrderForRestore();
		
	}
	
	
	/**
	 * Creates a new IabHelper on each call, keyed with the app's billing public key, and keeps it
	 * in mHelper so the setup callback can use it to query the inventory.
	 */
	private void queuryOwnedItems()
	{
		//Now query in app billing and Product Owned
		 mHelper = new IabHelper(mActivity,TWAppManager.getBillingPublicKey(mActivity));
		 mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup is shown in an alert dialog rather than reported to the listener.
                if (!result.isSuccess()) {
                	 complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
               mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}

	 /**
	  * Registers the owned subscription with the server by its store token and product id; any
	  * server answer, even one where succeeded is false, is passed on as a restore success.
	  */
	 private void requestInAppSubscription(int contentPackageId,String productId, String DownloadToken){
			Log.e(TAG,"requestInAppSubscription!!");
			TWRequestSubscriptionHelper requestSubscriptionHelper = new TWRequestSubscriptionHelper(mActivity);
		 	requestSubscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {
	            @Override
	            public void onAuthorizeDidSucceed(boolean succeeded) {
	            	
	            	Log.e(TAG,"onAuthorizeDidSucceed "+succeeded);
	            	Log.e(TAG,"LoggedIn? "+TWLoginHelper.isLoggedIn(mActivity)+" type "+TWLoginHelper.getSubscriptionType(mActivity));
	         		
	            	
            		if(mListener!=null)mListener.onRestoreSucceeded();	
            	
	            }

	            @Override
	            public void onApiException(TWApiException apiException) {
	            	if(mListener!=null)mListener.onRestoreFailed();
	            }
	        });    
		 	requestSubscriptionHelper.requestSubscriptionForRestore(DownloadToken,productId);
	        
	        
	    }
	 private void requestDownloadForInAppPurchase(int contentPackageId,String productId, String DownloadToken){
		 TWDownloadAuthorizerHelper requestDownloadAuthorizerHelper = new TWDownloadAuthorizerHelper(mActivity);
		 	requestDownloadAuthorizerHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
	            @Override
	            public void onAuthorizeDidSucceed() {
	            }

	            @Override
	            public void onApiException(TWApiException apiException) {
	                 }
	        });    
		 	requestDownloadAuthorizerHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(contentPackageId,productId,DownloadToken);
	 }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
    	// Without an activity no dialog can be built, so complain's message only reaches the log.
    	if(mActivity!=null)
    	{	
	    	AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
	        bld.setMessage(message);
	        bld.setNeutralButton("OK", null);
	        bld.create().show();
    	}
    	
    }
	
}
