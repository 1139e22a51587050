/*
 * Handles the sign-in button for a user picked from the spinner. It reads the selection and the
 * typed password, then either shows a toast for a missing required password or stores the choice
 * on the preference and starts the local sign-in.
 */
package com.torlatra.nuvuefree.ui;

import android.view.View;
import android.widget.Toast;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.api.User;

class SelectedUserLoginClickListener implements View.OnClickListener {
    final MediaBrowserLoginPreference preference;

    SelectedUserLoginClickListener(MediaBrowserLoginPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View view) {
        // The spinner position indexes users directly, so the spinner must list this same array.
        int selected = preference.usernameSpinner.getSelectedItemPosition();
        User user = preference.users[selected];
        String password = preference.passwordField.getText().toString();

        if (user.hasPassword && password.isEmpty()) {
            Toast.makeText(preference.activity, R.string.enter_password, Toast.LENGTH_SHORT).show();
        } else {
            preference.selectedUser = user;
            // Clearing username leaves selectedUser as the only identity for this sign-in.
            preference.username = null;
            preference.password = password;

            preference.signInLocal();
        }
    }
}
