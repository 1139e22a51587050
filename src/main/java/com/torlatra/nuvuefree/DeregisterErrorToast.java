/*
 * Shows a short toast that deregistering the identity failed, using the posting thread's activity;
 * DeregisterIdentityThread runs it through runOnUiThread.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class DeregisterErrorToast implements Runnable {
    final DeregisterIdentityThread deregistrar;

    DeregisterErrorToast(DeregisterIdentityThread deregistrar) {
        this.deregistrar = deregistrar;
    }

    @Override
    public void run() {
        Toast.makeText(deregistrar.activity.getBaseContext(), R.string.error_deregistering_mb_identity, Toast.LENGTH_SHORT).show();
    }
}
