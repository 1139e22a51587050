/*
 * Runs on the UI thread to show the pay_it_forward_expired message with a cancel button that only
 * closes the dialog and a purchase button handled by PurchaseClickListener.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;

class ExpiredDialogRunnable implements Runnable {
    final ExpiryCheckThread owner;
    
    ExpiredDialogRunnable(ExpiryCheckThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
        builder.setMessage(R.string.pay_it_forward_expired);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.purchase, new PurchaseClickListener(this));
        builder.show();
    }
}
