/*
 * Purchase button handler for the expiry dialog that reaches MainActivity through
 * ExpiredDialogRunnable and ExpiryCheckThread, launches the pay-it-forward purchase, and shows
 * error_initializing_iap as a toast when launchPurchase returns false.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;
import android.widget.Toast;

class PurchaseClickListener implements DialogInterface.OnClickListener {
    final ExpiredDialogRunnable owner;
    
    PurchaseClickListener(ExpiredDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!owner.owner.activity.sessionManager.launchPurchase(owner.owner.activity, owner.owner.activity.getString(
            R.string.PRODUCT_ID_PAY_IT_FORWARD)))
            Toast.makeText(owner.owner.activity, R.string.error_initializing_iap, Toast.LENGTH_SHORT).show();
    }
}
