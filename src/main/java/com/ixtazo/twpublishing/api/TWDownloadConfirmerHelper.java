/*
 * Reports a download's status to the server off the main thread and passes the result to one
 * listener. confirmDownloadWithDownloadIdAndState starts a ConfirmDownloadTask, which calls
 * DownloadConfirmerParser.confirmDownload with the status and the ID, in that order. onPostExecute
 * then calls onConfirmDidSucceed or onApiException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.DownloadConfirmerParser;

public class TWDownloadConfirmerHelper {
	
	@SuppressWarnings("unused")
	private static final String TAG = "DownloadConfirmerHelper";
	private final Context mContext;
	
	//defines the payment method for download confirmation
	public final static String PAYMENT_FREE = "Free";
	public final static String PAYMENT_SUBSCRIPTION = "Subscription";
	
	public TWDownloadConfirmerHelper(Context context){
		mContext = context;
	}
	
	public static abstract class onDownloadConfirmerHelperListener {
		public abstract void onConfirmDidSucceed();
        public abstract void onApiException(TWApiException e);
	}
	private onDownloadConfirmerHelperListener listener;
	public void setOnDownloadConfirmerHelperListener(onDownloadConfirmerHelperListener l){
		this.listener = l;
	}
	
	public void confirmDownloadWithDownloadIdAndState(int downloadId, String downloadStatus) {
		// The ID is boxed to Integer and must stay first, since doInBackground casts params[0] to
		// Integer and params[1] to String.
		new ConfirmDownloadTask().execute(downloadId, downloadStatus);
	}
	
	private class ConfirmDownloadTask extends AsyncTask<Object, Void, Boolean> {

		TWApiException mException;

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				int downloadId = (Integer)params[0];
				String downloadStatus = (String)params[1];
				DownloadConfirmerParser parser = new DownloadConfirmerParser(mContext);
				return parser.confirmDownload(downloadStatus, downloadId);
			} catch (TWApiException e) {
				mException = e;
				// This null is not unboxed, because onPostExecute tests mException first and the
				// && short-circuits.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean result){
			if (mException == null && result) {
				listener.onConfirmDidSucceed();
			} else {
				// When the parser returns false without throwing, the listener receives null.
				listener.onApiException(mException);
			}
			super.onPostExecute(result);
		}

	}

}
