/*
 * Sends a purchase receipt and its payment reference to the server to request a subscription, and
 * reports whether it was authorized. requestSubscription and requestSubscriptionForRestore differ
 * only in the payment method string, which they take from TWRequestOrderHelper. Both start a
 * RequestSubscriptionTask that calls TWInAppSubscriptionHelperParser in the background. On the
 * main thread, the task hands the listener either the result or the caught TWApiException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.TWInAppSubscriptionHelperParser;

/**
 * Set of helper actions for requesting subscription
 */
public class TWRequestSubscriptionHelper {


    private static final String TAG = TWRequestSubscriptionHelper.class.getSimpleName();
    private final Context mContext;
    private onRequestSubscriptionHelperListener listener;


    public TWRequestSubscriptionHelper(Context _context) {

        mContext = _context;

    }

    public void setOnRequestSubscriptionHelperListener(onRequestSubscriptionHelperListener listener) {
        this.listener = listener;
    }

    public void requestSubscription(String _paymentReference, String _purchasedReceipt) {

        // The third argument selects the payment method sent to the server; here it is the plain
        // subscription value, not the restore one.
        new RequestSubscriptionTask().execute(_paymentReference, _purchasedReceipt, TWRequestOrderHelper.PAYMENT_SUBSCRIPTION);
    }

    public void requestSubscriptionForRestore(String _paymentReference, String _purchasedReceipt) {

        new RequestSubscriptionTask().execute(_paymentReference, _purchasedReceipt, TWRequestOrderHelper.PAYMENT_IN_APP_RESTORE_SUBSCRIPTION);
    }


    /**
     * Arguments are cast by position and must follow the execute calls: payment reference,
     * receipt, payment method, all Strings.
     */
    private class RequestSubscriptionTask extends AsyncTask<Object, Void, Boolean> {

        TWApiException mException;

        @Override
        protected Boolean doInBackground(Object... _args) {

            // Remains null only if the parser threw. In that case onPostExecute reports the
            // exception and never unboxes this value.
            Boolean result = null;

            try {
                String paymentReference = (String) _args[0];
                String purchaseReceipt = (String) _args[1];
                String paymentMethod = (String) _args[2];

                TWInAppSubscriptionHelperParser inAppSubscriptionHelperParser = new TWInAppSubscriptionHelperParser(mContext);
                result = inAppSubscriptionHelperParser.requestInAppSubscription(paymentReference, purchaseReceipt, paymentMethod);


            } catch (TWApiException e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isAutorized) {

            // mException is assigned before doInBackground returns, and AsyncTask delivers
            // onPostExecute afterwards, so this check sees any caught failure.
            if (mException == null) {
                listener.onAuthorizeDidSucceed(isAutorized);
            } else {
                listener.onApiException(mException);
            }
        }

    }


    public static abstract class onRequestSubscriptionHelperListener {

        public abstract void onAuthorizeDidSucceed(boolean _isAuthorized);

        public abstract void onApiException(TWApiException e);

    }

}
