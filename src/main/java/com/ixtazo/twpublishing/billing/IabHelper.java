/*
 * Wraps the store's billing service and needs a strict call order: construct, call startSetup and
 * wait for its listener, then launch purchases, query the inventory or consume, and finally
 * dispose. State is shared across calls through the bound service proxy, the setup and disposed
 * flags, and one busy flag. flagStartAsync sets the busy flag and flagEndAsync clears it, so
 * starting a second operation before the first ends throws IllegalStateException. A purchase spans
 * two calls: launchPurchaseFlow stores the listener, request code and item type, and
 * handleActivityResult takes them when the activity forwards its result.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Google Play in-app billing (API version 3): binds to the store's billing service, checks that
 * in-app items and subscriptions are supported, queries owned purchases, runs the purchase flow and
 * consumes purchases. A purchase is handed out only when its signature verifies against the public
 * key. One asynchronous operation runs at a time; the query and consume run on an AsyncTask and
 * call their listener on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Indexed by the store's response code, 0 through 8, so describe can turn a code into text.
	 * Codes outside that range, including the helper's negative ones, fall back to a numeric
	 * label.
	 */
	private static final String[] RESPONSE_NAMES = {"OK", "user canceled", "service unavailable", "billing unavailable",
			"item unavailable", "developer error", "error", "item already owned", "item not owned"};
	// The helper's own failures
	private static final int IABHELPER_REMOTE_ERROR = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Every service call sends this version. Setup fails when the service answers non-zero for it.
	 */
	private static final int API_VERSION = 3;

	/**
	 * Keys of the bundles and intent extras the service answers with. Each data key pairs with its
	 * signature key, because each signature covers the JSON string stored under the matching data
	 * key.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * The application context, so binding and unbinding do not depend on any one activity's
	 * lifetime.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog;
	/**
	 * Set only by a successful checkBillingSupport and cleared by dispose; checkReady refuses
	 * every operation until it is true.
	 */
	private boolean mSetupDone;
	/**
	 * Once true it never goes back to false. A disposed helper cannot finish setup again, and its
	 * late callbacks are dropped.
	 */
	private boolean mDisposed;
	private boolean mSubscriptionsSupported;
	/**
	 * Busy flag. mAsyncOperation names the running operation for the error message; flagStartAsync
	 * sets both, and flagEndAsync clears only the flag.
	 */
	private boolean mAsyncInProgress;
	private String mAsyncOperation;
	/**
	 * Null until onServiceConnected, and null again after a disconnect or dispose. The async tasks
	 * copy it first, so the reference they use stays fixed.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Records whether bindService succeeded, so dispose unbinds only a connection that was
	 * actually made.
	 */
	private boolean mBound;

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	private String mPurchasingItemType;
	/**
	 * A non-null listener marks a purchase as waiting. handleActivityResult clears it before
	 * calling it, so each purchase reports only once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Called on the main thread with the inventory filled so far, even when the result is a
	 * failure.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		/** purchase is null unless result is a success. */
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param base64PublicKey the app's Base64 X.509 RSA key that purchase signatures are checked
	 *                        with; when it is empty no purchase verifies.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/**
	 * Binds to the billing service and checks billing support. The listener is called once, on the
	 * main thread, when the service has answered or cannot be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// Setup finishes inside this callback: the proxy is stored, in-app and subscription
		// support are checked, and the listener receives the result.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A helper disposed before the binding completes stays silent: the listener is
				// never called and setup never finishes.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result = checkBillingSupport();
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the proxy is dropped when the service goes away; the setup flag is left as
				// it was.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the store package makes the bind intent explicit, so only the store's service can
		// answer it.
		serviceIntent.setPackage("com.android.vending");
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		// When the bind fails, no connection callback will ever come. The listener is therefore
		// called right here with billing unavailable, and this is the only path where it runs
		// inside startSetup itself.
		if (!mBound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Runs on the main thread inside onServiceConnected. In-app support is required, and its
	 * failure code is returned as is. Subscription support is only recorded, so a device without
	 * it still finishes setup. Example: inapp answers 0 and subs answers 3, which gives OK with
	 * subscriptionsSupported false.
	 */
	private IabResult checkBillingSupport() {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "In-app billing v3 not supported: " + describe(response));
			}
			mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
		} catch (RemoteException e) {
			// A remote failure leaves mSetupDone false, so every later operation throws in
			// checkReady.
			return new IabResult(IABHELPER_REMOTE_ERROR, "Remote exception while setting up in-app billing.");
		}
		mSetupDone = true;
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/** Unbinds from the service; listeners of operations still running are not called any more. */
	public void dispose() {
		logDebug("Disposing.");
		// The flags are set before unbinding, so callbacks that arrive later see the helper as
		// disposed.
		mDisposed = true;
		mSetupDone = false;
		if (mBound) {
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		mService = null;
		// Dropping the waiting listener makes a later handleActivityResult return false instead of
		// reporting to it.
		mPurchaseListener = null;
	}

	/**
	 * Disposal is checked first, so a disposed helper reports that rather than a missing setup.
	 * Both cases throw instead of returning a result.
	 */
	private void checkReady(String operation) {
		if (mDisposed) throw new IllegalStateException("IabHelper is disposed, cannot " + operation + ".");
		if (!mSetupDone) throw new IllegalStateException("IabHelper is not set up, cannot " + operation + ".");
	}

	/**
	 * Throws rather than queueing, so the caller must wait for the running operation's listener
	 * before starting another.
	 */
	private void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Cannot " + operation + " while " + mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/** Marks the running asynchronous operation as ended, so a new one may start. */
	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/**
	 * Example: 7 gives "item already owned", while -1002 gives "response -1002".
	 */
	private static String describe(int response) {
		return response >= 0 && response < RESPONSE_NAMES.length ? RESPONSE_NAMES[response] : "response " + response;
	}

	/** Buys an in-app item. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	/**
	 * Starts the store's purchase screen for the SKU ("inapp" or "subs"), with extraData as the
	 * developer payload. The outcome reaches the listener through handleActivityResult, or at once
	 * when the store refuses the purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Readiness is checked before the busy flag is set, so a refused call leaves the flag
		// untouched.
		checkReady("launch the purchase flow");
		flagStartAsync("the purchase flow");
		logDebug("Buying " + sku + " (" + itemType + ")");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			// Any non-zero code ends the flow at once: the busy flag is cleared, the listener gets
			// the store's code with a null purchase, and no activity is started.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + ": " + describe(response)), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The waiting state is stored before the activity starts, so the result that comes
			// back always finds it in place.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The store's answer comes back to the activity's onActivityResult under the same
			// requestCode. The empty Intent and the zero flags add nothing to the store's intent.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Both a failed service call and a failed start clear the busy flag and the waiting
			// listener, leaving the helper free for another purchase.
			flagEndAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_ERROR, "Failed to start the purchase of " + sku + ": " + e), null);
		}
	}

	/**
	 * Passes the store's answer to the waiting purchase flow's listener: RESPONSE_CODE, and on
	 * success the purchase JSON (INAPP_PURCHASE_DATA) with its signature (INAPP_DATA_SIGNATURE),
	 * which must verify. Returns false when the result is not for a purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one arriving when no purchase is waiting, is not
		// handled here; false tells the caller to process it itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// The listener is taken and cleared, and the busy flag dropped, before any check, so every
		// branch below frees the helper and reports exactly once.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE counts as OK, and so does a null intent, which leaves the result
		// code to decide.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Branch order decides the outcome: cancellation comes first, then missing data, then a
		// store error code, then an unexpected result code. Only RESULT_OK with code 0 reaches
		// verification. Example: RESULT_OK with RESPONSE_CODE 7 reports item already owned, and
		// RESULT_CANCELED with no data reports canceled rather than a bad response.
		if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item: " + describe(response));
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase result code " + resultCode + ".");
		} else {
			String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// The JSON is parsed only after its signature verifies, so data that fails the check
			// never becomes a Purchase.
			if (!Security.verifyPurchase(mSignatureBase64, json, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// The item type comes from launchPurchaseFlow, because the store's answer here
					// does not carry it.
					purchase = new Purchase(mPurchasingItemType, json);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Queries the owned in-app items and, when supported, subscriptions. Purchases whose signature
	 * does not verify are left out of the inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The service, package name and subscription support are copied before the task starts, so
		// the background thread does not read mService or mSubscriptionsSupported.
		checkReady("query the inventory");
		flagStartAsync("the inventory query");
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		final boolean subs = mSubscriptionsSupported;
		new AsyncTask<Void, Void, IabResult>() {
			private final Inventory mInventory = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				IabResult result = queryPurchases(service, packageName, mInventory, ITEM_TYPE_INAPP);
				// Subscriptions are queried only when supported and only after the inapp query
				// succeeded. A failed inapp query skips the second query, and that failure is
				// returned.
				if (result.isSuccess() && subs) {
					result = queryPurchases(service, packageName, mInventory, ITEM_TYPE_SUBS);
				}
				return result;
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// The busy flag is cleared even after dispose, but the listener is called only
				// while the helper is not disposed.
				flagEndAsync();
				logDebug("Inventory query finished: " + result);
				if (!mDisposed) listener.onQueryInventoryFinished(result, mInventory);
			}
		}.execute();
	}

	private IabResult queryPurchases(IInAppBillingService service, String packageName, Inventory inventory, String itemType) {
		try {
			// The last argument is the continuation token; null asks for the first page, and this
			// method makes one call per item type.
			Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error querying owned items: " + describe(response));
			}
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are parallel: the signature at index i covers the JSON
			// at index i. Items that verify go into the inventory; the others are only logged.
			for (int i = 0; i < data.size(); i++) {
				if (Security.verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
					// A later purchase with the same SKU replaces an earlier one in the
					// inventory's map.
					inventory.addPurchase(new Purchase(itemType, data.get(i)));
				} else {
					Log.w(TAG, "Owned item left out, its signature does not verify: " + data.get(i));
				}
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_ERROR, "Remote exception while querying owned items.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
	}

	/** Consumes an owned in-app item, so it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkReady("consume");
		flagStartAsync("consume");
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// The purchase token, not the SKU, names what is consumed.
					int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
					if (response == BILLING_RESPONSE_RESULT_OK) {
						return new IabResult(response, "Consumed " + purchase.getSku() + ".");
					}
					return new IabResult(response, "Error consuming " + purchase.getSku() + ": " + describe(response));
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_ERROR, "Remote exception while consuming " + purchase.getSku() + ".");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				logDebug("Consume finished: " + result);
				if (!mDisposed) listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}
}
