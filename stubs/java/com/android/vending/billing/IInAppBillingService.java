package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * STAND-IN for the Play billing AIDL interface (billing API version 3) that apps copy into their
 * sources; no registry serves it. It carries only the calls this project makes, and its Stub
 * serves a service bound in the same process (the binder is the interface itself), which is how
 * the Play billing stand-in {@link InAppBillingStandIn} is bound on these machines.
 *
 * Every call answers a Bundle whose int "RESPONSE_CODE" is 0 on success; see the stand-in for the
 * keys of each answer.
 */
public interface IInAppBillingService extends IInterface {
    /**
     * The details of the given products ("ITEM_ID_LIST" in skusBundle) as JSON strings in
     * "DETAILS_LIST".
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** A "BUY_INTENT" PendingIntent that starts the store's purchase screen for one product. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The package's owned products: "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST" (JSON)
     * and "INAPP_DATA_SIGNATURE_LIST" of equal length, and "INAPP_CONTINUATION_TOKEN" when more
     * remain.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder of this process, or null for none or another kind. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Only a binder of this process gives a service here. The AIDL-generated Stub wraps
            // any other binder in a Proxy that forwards calls across processes, and it overrides
            // onTransact, which this Stub does not.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
