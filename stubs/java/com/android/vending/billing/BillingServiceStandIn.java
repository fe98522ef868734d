/*
 * A stand-in for the host's Google Play billing service (In-app Billing v3), for runs and tests
 * under Robolectric. It answers unpaid: the products asked for are listed with a made-up price and
 * title, nothing is owned, and a purchase does not go through (getBuyIntent answers
 * ITEM_UNAVAILABLE). Only a test's own call to addOwnedPurchaseForTests gives it an owned purchase.
 *
 * It is not in the manifest. The host's part, binding the app's intent to it, is done by the start
 * command and by tests, e.g.:
 *   BillingServiceStandIn standIn = Robolectric.setupService(BillingServiceStandIn.class);
 *   Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
 *   Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
 *           new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), standIn.onBind(bind));
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingServiceStandIn extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases: item type, SKU, purchase token, purchase JSON, signature. */
    private final List<String[]> mOwned = new ArrayList<String[]>();

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers OK whatever the API version and item type, whereas the Play service answers
            // BILLING_UNAVAILABLE for an API version it does not support.
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "\u20ac0.99")
                            .put("title", sku + " (stand-in)").put("description", "Stand-in product " + sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (mOwned) {
                for (String[] purchase : mOwned) {
                    if (purchase[0].equals(type)) {
                        skus.add(purchase[1]);
                        data.add(purchase[3]);
                        signatures.add(purchase[4]);
                    }
                }
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (mOwned) {
                for (Iterator<String[]> it = mOwned.iterator(); it.hasNext(); ) {
                    String[] purchase = it.next();
                    if (purchase[0].equals("inapp") && purchase[2].equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /**
     * For tests only: makes this stand-in report an owned purchase of the given item type ("inapp"
     * or "subs"). purchaseJson is the purchase data as Play gives it (productId, purchaseToken,
     * developerPayload, ...); signature is the test's own Base64 signature of that JSON.
     */
    public void addOwnedPurchaseForTests(String itemType, String purchaseJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseJson);
        synchronized (mOwned) {
            mOwned.add(new String[] {itemType, json.getString("productId"), json.optString("purchaseToken"), purchaseJson, signature});
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
