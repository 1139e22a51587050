/*
 * Routes a choice from a dialog's item list to the preference: item 0 starts the connect login and
 * item 1 a local server search, each posted to the UI thread.
 */
package com.torlatra.nuvuefree.ui;

import android.content.DialogInterface;

class LoginDialogClickListener implements DialogInterface.OnClickListener {
    final MediaBrowserLoginPreference preference;

    LoginDialogClickListener(MediaBrowserLoginPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any other index does nothing.
        if (which == 0) {
            preference.activity.runOnUiThread(new LoginDialogConnectRunnable(this));
        } else if (which == 1) {
            preference.activity.runOnUiThread(new LoginDialogLocalRunnable(this));
        }
    }
}
