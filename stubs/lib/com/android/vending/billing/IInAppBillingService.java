// Stand-in for the Play in-app billing AIDL interface (its .aidl is not in the source). Stub is also the local
// stand-in service: it answers "not purchased" unless a test's own call marks a sku as bought.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;

        /** sku -> {type, purchase data JSON}; only setPurchasedForTest adds to it. */
        private static final Map<String, String[]> purchases = new LinkedHashMap<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Test-only: records the sku of the given type ("inapp" or "subs") as bought with the given payload. */
        public static void setPurchasedForTest(String sku, String type, String developerPayload) {
            synchronized (purchases) {
                purchases.put(sku, new String[]{type, "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + developerPayload + "\"}"});
            }
        }

        /** The in-process service behind the binder, or null when none was bound. */
        public static IInAppBillingService asInterface(IBinder obj) {
            return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** No purchase flow is available here: an owned sku reports ITEM_ALREADY_OWNED, any other BILLING_UNAVAILABLE. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            synchronized (purchases) {
                response.putInt("RESPONSE_CODE", purchases.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
            }
            return response;
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
            return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>();
            synchronized (purchases) {
                for (Map.Entry<String, String[]> p : purchases.entrySet()) {
                    if (p.getValue()[0].equals(type)) {
                        skus.add(p.getKey());
                        data.add(p.getValue()[1]);
                    }
                }
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return response;
        }

        /** No store catalogue is reachable: BILLING_UNAVAILABLE. */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return response;
        }
    }
}
