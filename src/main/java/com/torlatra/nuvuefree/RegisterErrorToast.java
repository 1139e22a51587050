/*
 * Shows a short toast that identity registration failed; RegisterIdentityThread posts it through
 * runOnUiThread when it gets a null or empty token.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class RegisterErrorToast implements Runnable {
    final RegisterIdentityThread registrar;

    RegisterErrorToast(RegisterIdentityThread registrar) {
        this.registrar = registrar;
    }

    @Override
    public void run() {
        Toast.makeText(registrar.activity.getBaseContext(), R.string.error_registering_mb_identity, Toast.LENGTH_SHORT).show();
    }
}
