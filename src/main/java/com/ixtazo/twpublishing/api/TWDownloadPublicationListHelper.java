/*
 * Downloads the publication list for one content package on an AsyncTask and reports the result on
 * the main thread. downloadPublicationListForContentPackage hands the package id to
 * DownloadPublicationListTask. Its background step calls DownloadHelperParser and captures any
 * TWApiException, and onPostExecute turns the boolean result and the captured exception into one
 * listener call.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;

public class TWDownloadPublicationListHelper {

    private final Context mContext;
    private onPublicationListDownloadHelperListener listener;

    public TWDownloadPublicationListHelper(Context context) {
        mContext = context;
    }

    public void setOnPublicationListDownloadHelperListener(onPublicationListDownloadHelperListener listener) {
        this.listener = listener;
    }

    public void downloadPublicationListForContentPackage(int cpId) {
        new DownloadPublicationListTask().execute(cpId);
    }

    private class DownloadPublicationListTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Written on the background thread and read in onPostExecute, carrying the parser's
         * failure across threads.
         */
        TWApiException mException;
        private int mContentPackageId;

        @Override
        protected Boolean doInBackground(Object... params) {

            boolean result = false;

            try {

                // The id arrives as an Object and is cast to Integer; only TWApiException is
                // caught, so any other exception is not turned into a listener call.
                mContentPackageId = (Integer)params[0];
                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                result = parser.downloadPublicationListForContentPackage(mContentPackageId);

            } catch (TWApiException e) {
               this.mException = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success needs both a true result and no exception; a captured exception is forwarded
            // as is, and false without an exception gets a generic message, so the listener always
            // gets exactly one call.
            if (result && mException == null)
                TWDownloadPublicationListHelper.this.listener.onPublicationListDownloaded();
            else if (mException != null)
                TWDownloadPublicationListHelper.this.listener.onApiException(mException);
            else
                TWDownloadPublicationListHelper.this.listener.onApiException(new TWApiException("download publication list failed"));
            super.onPostExecute(result);
        }

    }

    public static abstract class onPublicationListDownloadHelperListener
    {
        public abstract void onPublicationListDownloaded();
        public abstract void onApiException(TWApiException exception);
    }

}
