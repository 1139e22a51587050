/*
 * Dialog button handler that opens the user login view on the preference, whichever button was
 * pressed.
 */
package com.torlatra.nuvuefree.ui;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final MediaBrowserLoginPreference preference;

    ConfirmDialogListener(MediaBrowserLoginPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        preference.showUserLogin();
    }
}
