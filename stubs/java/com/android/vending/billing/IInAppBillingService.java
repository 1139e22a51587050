/*
 * Stands in for the Play in-app billing v3 service interface (not served). asInterface gives a
 * store that answers unpaid: no purchase can be bought here, and none is listed.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // Unlike an AIDL-generated Stub, which wraps a remote binder in a proxy that calls the
            // store service, this ignores the binder beyond the null check.
            return new Stub() {
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", 3); // BILLING_UNAVAILABLE
                    return result;
                }

                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", 0);
                    result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    return result;
                }

                public IBinder asBinder() {
                    return this;
                }
            };
        }
    }
}
