/*
 * Asks the server, through DownloadAuthorizerParser on a background thread, whether a content
 * package may be downloaded under a given payment method. The answer goes to one listener on the
 * UI thread. Both public methods start a CheckRequestDownloadTask with a positional Object array:
 * the package ID and the payment method, plus the payment and confirmation references for in-app
 * purchases. The task chooses the in-app parser call or the plain one by comparing the payment
 * method string.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.DownloadAuthorizerParser;

public class TWDownloadAuthorizerHelper {
	
	private static final String TAG = "DownloadAuthorizerHelper";
	private final Context mContext;

	//defines the payment method for download authorization
	public final static String PAYMENT_FREE = "Free";
	public final static String PAYMENT_INAPP = "InApp";
	/**
	 * Like every method other than InApp, this goes through parser.authorize without any payment
	 * references.
	 */
	public final static String PAYMENT_INAPP_SUBSCRIPTION = "InAppSubscription";
	public final static String PAYMENT_SUBSCRIPTION = "Subscription";

	public TWDownloadAuthorizerHelper(Context context){
		mContext = context;
	}

	public static abstract class onDownloadAuthorizerHelperListener {
		public abstract void onAuthorizeDidSucceed();
        public abstract void onApiException(TWApiException e);
	}
	private onDownloadAuthorizerHelperListener listener;
	public void setOnDownloadAuthorizerHelperListener(onDownloadAuthorizerHelperListener l){
		listener = l;
	}
	
	/**
	 * Authorization request for a downloading Contentpackage 
	 * @param paymentMethod can be PAYMENT_FREE, PAYMENT_INAPP, PAYMENT_INAPP_SUBSCRIPTION or PAYMENT_SUBSCRIPTION
	 */
	public void isDownloadAuthorizedWithContentPackageID(int contentPackageID, String paymentMethod){
		// The ID is autoboxed to Integer and doInBackground casts params[0] and params[1] back, so
		// the order must stay ID then method.
		new CheckRequestDownloadTask().execute(contentPackageID, paymentMethod);
	}

	/**
	 * A specific method for inapp purchases, where the payment reference and confirmation reference
	 * are passed along
	 */
	public void isDownloadAuthorizedForInAppPurchaseWithContentPackageID(int contentPackageID, String paymentReference, String paymentConfirmationReference) {
		// Passing four parameters makes params.length greater than 2, so the task also reads both
		// references.
		new CheckRequestDownloadTask().execute(contentPackageID, PAYMENT_INAPP, paymentReference, paymentConfirmationReference);
	}
	
	private class CheckRequestDownloadTask extends AsyncTask<Object, Void, Boolean> {

		TWApiException mException;

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				int contentPackageID = (Integer)params[0];
				String paymentMethod = (String)params[1];

				String paymentReference = null;
				String paymentConfirmationReference = null;
				// With two params the references stay null. For example, execute(12, "Free") has
				// length 2 and skips this block.
				if (params.length > 2) {
					paymentReference = (String)params[2];
					paymentConfirmationReference = (String)params[3];
				}

				DownloadAuthorizerParser parser = new DownloadAuthorizerParser(mContext);

				// Only the exact string InApp takes the purchase path. If the first public method
				// is called with PAYMENT_INAPP, this path runs with null references.
				if (paymentMethod.equals(PAYMENT_INAPP)) {
					return parser.authorizeForInAppPurchase(contentPackageID, paymentMethod, paymentReference, paymentConfirmationReference);
				} else {
					return parser.authorize(contentPackageID, paymentMethod);
				}
			} catch (TWApiException e) {
				mException = e;
				// This null is never unboxed, because onPostExecute tests mException first and the
				// && short-circuits.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean result){
			if (mException == null && result) {
				listener.onAuthorizeDidSucceed();
			} else {
				// A false result without an exception passes null to onApiException.
				listener.onApiException(mException);
			}
			super.onPostExecute(result);
		}

	}
	
}
