/*
 * Handles the remote sign-in button. With a non-empty username, it stores the typed name and
 * password on the preference and starts the remote sign-in; otherwise it shows a toast asking for
 * a username.
 */
package com.torlatra.nuvuefree.ui;

import android.view.View;
import android.widget.Toast;

import com.torlatra.nuvuefree.R;

class ServerLoginClickListener implements View.OnClickListener {
    final MediaBrowserLoginPreference preference;

    ServerLoginClickListener(MediaBrowserLoginPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View view) {
        String username = preference.usernameField.getText().toString();
        String password = preference.passwordField.getText().toString();

        if (!username.isEmpty()) {
            // Clearing selectedUser keeps a user picked earlier from the spinner out of this
            // sign-in.
            preference.selectedUser = null;
            preference.username = username;
            preference.password = password;

            preference.signInRemote();
        } else {
            Toast.makeText(preference.activity, R.string.enter_username, Toast.LENGTH_SHORT).show();
        }
    }
}
