package com.torlatra.nuvuefree;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Helper to asynchronously bind to the Google in-app billing service on non-Amazon devices
 */
class BillingServiceConnection implements ServiceConnection {
    /**
     * Receives the bound service and is asked to reload purchases once it connects.
     */
    final Flags owner;

    BillingServiceConnection(Flags manager) {
        owner = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The AIDL Stub.asInterface returns null for a null binder, so the check below covers
        // that.
        owner.billingService = IInAppBillingService.Stub.asInterface(service);

        // Success - if we did connect, listen for in-app purchase updates
        if (owner.billingService != null) {
            owner.refreshPurchases();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // If we have lost our connection to the billing service, remove the reference and don't count on
        // this inventory going forward
        owner.billingService = null;
    }
}
