/*
 * Runs content package list downloads off the main thread and reports the outcome to one listener.
 * Each download call builds a fresh AsyncTask whose background step creates a
 * TWContentPackageDownloaderParser from the stored context and asks it for either the regular or
 * the live news list. On the UI thread, onPostExecute then calls onContentPackageListFinished on
 * success or onApiException otherwise. The listener is read when the task finishes, so set it
 * before starting a download.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.parser.TWContentPackageDownloaderParser;

@SuppressWarnings("unused")
public class TWContentPackageDownloaderHelper {

	private static final String TAG = "TWContentPackageDownloaderHelper";
	private final Context mContext;

	public TWContentPackageDownloaderHelper(Context context){
		this.mContext = context;
	}
	
	/**
	 * Callback pair; for each finished task exactly one of the two methods is called, from
	 * onPostExecute on the UI thread.
	 */
	public static abstract class onContentPackageDownloaderHelperListener {
		public abstract void onContentPackageListFinished();
		public abstract void onApiException(TWApiException e);
	}
	private onContentPackageDownloaderHelperListener listener;
	public void setOnContentPackageDownloaderHelperListener(onContentPackageDownloaderHelperListener l){
		this.listener = l;
	}

	/**
	 * Same as calling the overload below with false.
	 */
	public void downloadContentPackageList(){
        DownloadCPListTask task = new DownloadCPListTask();
        task.forSecondaryDownloadToken = false;
        task.execute((Void) null);
	}
    public void downloadContentPackageList(boolean forSecondaryDownloadToken){
        DownloadCPListTask task = new DownloadCPListTask();
        task.forSecondaryDownloadToken = forSecondaryDownloadToken;
        task.execute((Void) null);
    }

	public void downloadLiveNewsContentPackageList() {
		new DownloadLiveNewsCPListTask().execute((Void) null);
	}
	
	private class DownloadLiveNewsCPListTask extends AsyncTask<Void, Void, Boolean> {
		
		TWApiException mException;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				TWContentPackageDownloaderParser parser = new TWContentPackageDownloaderParser(mContext);
				return parser.downloadLiveNewsContentpackageList();
			} catch (Exception e) {
				// Any failure, not only API errors, is wrapped into a TWApiException that carries
				// only the message. Returning false sends onPostExecute down the error branch.
				mException = new TWApiException(e.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean result){
			Log.d(TAG, "result " + result + " exeption " + mException);
            // A false result with no exception, such as the parser reporting failure, also reaches
            // onApiException, which then receives null.
            if (result && mException == null){
                listener.onContentPackageListFinished();
            } else {
                listener.onApiException(mException);
            }
		}
		
	}

	private class DownloadCPListTask extends AsyncTask<Void, Void, Boolean> {

		TWApiException mException;
        /**
         * Set by the caller before execute, and read by doInBackground on the worker thread.
         */
        boolean forSecondaryDownloadToken;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				TWContentPackageDownloaderParser parser = new TWContentPackageDownloaderParser(mContext);
				return parser.downloadContentpackageList(forSecondaryDownloadToken);
			} catch (Exception e) {
				mException = new TWApiException(e.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean result){
			Log.d(TAG, "result " + result + " exeption " + mException);
            if (result && mException == null){
                listener.onContentPackageListFinished();
            } else {
                listener.onApiException(mException);
            }
		}
	}
}
