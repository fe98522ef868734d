/*
 * A hand-written Java equivalent of the Google Play In-app Billing v3 AIDL interface, the host's
 * billing service that the app's IabHelper binds to (action
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending).
 * Only the in-process form is written: asInterface returns the binder's local interface, so the
 * service must run in the app's process (BillingServiceStandIn under Robolectric); there is no
 * Parcel proxy for a remote service.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** Answers BILLING_RESPONSE_RESULT_OK (0) when the API version and item type ("inapp", "subs") are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds the SKUs under "ITEM_ID_LIST"; answers RESPONSE_CODE and "DETAILS_LIST" (JSON strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Answers RESPONSE_CODE and, when it is OK, the PendingIntent of the purchase screen under "BUY_INTENT". */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * Answers RESPONSE_CODE, "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN" for the owned items of the type.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Answers a response code; ITEM_NOT_OWNED (8) when no owned purchase has the token. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Stub does not override onTransact, so a call arriving through transact from another process
     * gets Binder's default handling instead of reaching these methods, unlike an AIDL-generated
     * Stub, which unmarshals and dispatches it.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null when there is none in this process. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
