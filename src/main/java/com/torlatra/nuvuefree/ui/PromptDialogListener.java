/*
 * Dialog button handler that opens the local login view on the preference, whichever button was
 * pressed.
 */
package com.torlatra.nuvuefree.ui;

import android.content.DialogInterface;

class PromptDialogListener implements DialogInterface.OnClickListener {
    final MediaBrowserLoginPreference preference;

    PromptDialogListener(MediaBrowserLoginPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        preference.showLocalLogin();
    }
}
