/*
 * Asks the server for an order on a content package, using one of three payment methods, and
 * reports the outcome to a listener. Each public request method starts a new CheckRequestOrderTask
 * with the package ID, the order identifier and a payment method string. The task calls
 * DownloadRequestOrderParser in the background. Back on the main thread, it passes either the
 * parser's result or the caught TWApiException to the listener, which must be set before a task
 * finishes.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.DownloadRequestOrderParser;

/**
 * Set of helper actions for requesting orders
 */
public class TWRequestOrderHelper {

    private static final String TAG = "TWRequestOrderHelper";

    /**
     * Payment method strings passed as the third task argument. TWRequestSubscriptionHelper reuses
     * the subscription and restore values.
     */
    public static final String PAYMENT_INAPP = "InApp";
    public static final String PAYMENT_SUBSCRIPTION = "InAppSubscription";
    public static final String PAYMENT_IN_APP_RESTORE_SUBSCRIPTION = "InAppRestoreSubscription";

    private final Context mContext;

    private onRequestOrderHelperListener listener;

    public TWRequestOrderHelper(Context _context) {

        mContext = _context;

    }

    public void setOnRequestOrderHelperListener(onRequestOrderHelperListener listener) {
        this.listener = listener;
    }


    /**
     * Request Order for Content Package ID
     *
     * @param _contentPackageID
     * @param _orderIdentifier
     */

    public void requestOrderForInAppPurchase(int _contentPackageID, String _orderIdentifier) {

        new CheckRequestOrderTask().execute(_contentPackageID, _orderIdentifier, PAYMENT_INAPP);
    }

    public void requestOrderForInAppPurchaseSubscription(int _contentPackageID, String _orderIdentifier) {

        new CheckRequestOrderTask().execute(_contentPackageID, _orderIdentifier, PAYMENT_SUBSCRIPTION);


    }

    public void requestOrderForRestore() {

        // A restore has no package or order of its own, so 0 and an empty string fill those two
        // argument positions.
        new CheckRequestOrderTask().execute(0, "", PAYMENT_IN_APP_RESTORE_SUBSCRIPTION);
    }


    /**
     * Arguments arrive as untyped Objects and are cast by position in doInBackground: an Integer
     * package ID, a String order identifier, then a String payment method. Callers must keep this
     * order.
     */
    private class CheckRequestOrderTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs only
         * after doInBackground has returned.
         */
        TWApiException mException;

        @Override
        protected Boolean doInBackground(Object... _args) {

            // Stays null only when the parser throws. onPostExecute then takes the exception
            // branch, so this null is never unboxed into the listener's boolean.
            Boolean result = null;

            try {

                int contentPackageID = (int) _args[0];
                String orderIdentifier = (String) _args[1];
                String paymentMethod = (String) _args[2];

                DownloadRequestOrderParser checkRequestOrderParser = new DownloadRequestOrderParser(mContext);

                result = checkRequestOrderParser.requestOrderForInAppPurchase(contentPackageID, orderIdentifier, paymentMethod);


            } catch (TWApiException e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isAutorized) {

            // A null mException means the parser returned normally, so isAutorized holds its
            // answer.
            if (mException == null) {
                listener.onAuthorizeDidSucceed(isAutorized);
            } else {
                listener.onApiException(mException);
            }
        }

    }


    public static abstract class onRequestOrderHelperListener {

        public abstract void onAuthorizeDidSucceed(boolean isAuthorized);

        public abstract void onApiException(TWApiException e);

    }

}
