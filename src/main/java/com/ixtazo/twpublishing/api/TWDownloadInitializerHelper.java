/*
 * Decides whether a content package may be downloaded by chaining asynchronous checks, and reports
 * exactly one outcome to the listener. prepareDownload marks the application as downloading and
 * checks free disk space. It then branches on login state: a user who is not logged in gets a
 * free-download authorization; a GOOGLE subscriber goes through in-app validation and falls back
 * to the free check if that fails; any other subscriber is re-validated with stored credentials
 * and fails outright if that fails. A successful validation leads to a subscription authorization.
 * Failures go through onFailed, which clears the downloading flag, while success leaves the flag
 * set.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class TWDownloadInitializerHelper {

    private static final String TAG = "TWDownloadInitializerHelper";
    private final Context mContext;
    /**
     * Must be set before prepareDownload, because every success and failure path calls it without
     * a null check.
     */
    private onDownloadInitializerHelperListener listener;
    private final int mContentPackageID;

    public TWDownloadInitializerHelper(Context context, int contentPackageID) {
        mContext = context;
        mContentPackageID = contentPackageID;
    }

    public void setOnDownloadInitializerListener(onDownloadInitializerHelperListener listener) {
        this.listener = listener;
    }

    public void prepareDownload() {

        Log.d(TAG, "prepareDownload!");

        // Tracked before any check, so an attempt that later fails on disk space or authorization
        // is still counted as started.
        AnalyticsUtils.getInstance(mContext).trackEvent("Download", "Started", "", 0);


        ((TWApplication) mContext.getApplicationContext()).setDownloading(true);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(mContentPackageID);

        // The downloading flag and package id are already set at this point, so a disk-space
        // failure relies on onFailed to reset the flag to false.
        if (!FileLocationHelper.freeMemoryAvailable(mContext)) {
            this.onFailed(new TWApiException(mContext.getString(R.string.no_diskspace_available)));
            return;
        }

        this.checkForValidSubscription();

    }

    private void checkForValidSubscription() {
        Log.d(TAG, "checkForValidSubscription " + TWLoginHelper.isLoggedIn(mContext));
        if (!TWLoginHelper.isLoggedIn(mContext)) {

            this.checkForFreeDownload();

        } else {

            Log.e(TAG, "SUBSCRIPTION TYPE -->" + TWLoginHelper.getSubscriptionType(mContext));

            // The comparison ignores case, so a stored type of "google" also takes the in-app
            // path, while a null type would throw here.
            if (!TWLoginHelper.getSubscriptionType(mContext).equalsIgnoreCase("GOOGLE"))
                this.validateSubscription();
            else
                this.validateInAppSubscription();

        }

    }


    /**
     * An error from in-app validation does not fail the download but falls back to
     * checkForFreeDownload, so free content can still be authorized.
     */
    private void validateInAppSubscription() {

        TWLoginHelper loginManager = new TWLoginHelper(mContext);
        loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                TWDownloadInitializerHelper.this.requestDownloadForValidSubscription();
            }

            @Override
            public void onApiException(TWApiException exception) {
                TWDownloadInitializerHelper.this.checkForFreeDownload();
            }
        });
        loginManager.authenticateInAppSubscription();

    }

    /**
     * Re-validates the stored email and password; when they are missing, TWLoginHelper reports a
     * null exception, which onFailed replaces with the download_failed message.
     */
    private void validateSubscription() {

        TWLoginHelper loginManager = new TWLoginHelper(mContext);
        loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                TWDownloadInitializerHelper.this.requestDownloadForValidSubscription();
            }

            @Override
            public void onApiException(TWApiException exception) {
                TWDownloadInitializerHelper.this.onFailed(exception);
            }
        });
        loginManager.authenticateLoggedInUser();

    }

    private void checkForFreeDownload() {

        TWDownloadAuthorizerHelper helper = new TWDownloadAuthorizerHelper(mContext);
        helper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
            public void onApiException(TWApiException exception) {
                TWDownloadInitializerHelper.this.onFailed(exception);
            }

            @Override
            public void onAuthorizeDidSucceed() {
                TWDownloadInitializerHelper.this.listener.onInitizalierDidSucceed();
            }
        });
        // The "Free" type string selects the free-download authorization;
        // requestDownloadForValidSubscription uses the same call with "Subscription".
        helper.isDownloadAuthorizedWithContentPackageID(mContentPackageID, "Free");

    }

    private void requestDownloadForValidSubscription() {

        Log.e(TAG, "requestDownloadForValidSubscription!!");

        TWDownloadAuthorizerHelper helper = new TWDownloadAuthorizerHelper(mContext);
        helper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
            public void onApiException(TWApiException exception) {
                TWDownloadInitializerHelper.this.onFailed(exception);
            }

            @Override
            public void onAuthorizeDidSucceed() {
                TWDownloadInitializerHelper.this.listener.onInitizalierDidSucceed();
            }
        });

        helper.isDownloadAuthorizedWithContentPackageID(mContentPackageID, "Subscription");

    }

    /**
     * The listener is notified before the downloading flag is cleared, and a null exception is
     * replaced by a generic download_failed exception, so the listener never receives null from
     * here.
     */
    private void onFailed(TWApiException e) {
        if (e != null) {
            this.listener.onApiException(e);
        } else {
            this.listener.onApiException(new TWApiException(mContext.getString(R.string.download_failed)));
        }

        ((TWApplication) mContext.getApplicationContext()).setDownloading(false);
    }

    /**
     * Implementations receive exactly one of these two calls per prepareDownload.
     */
    public static abstract class onDownloadInitializerHelperListener {
        public abstract void onInitizalierDidSucceed();

        public abstract void onApiException(TWApiException exception);
    }

}
