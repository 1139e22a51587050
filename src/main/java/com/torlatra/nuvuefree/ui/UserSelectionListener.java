/*
 * Shows the password field when the selected spinner user needs a password and hides it otherwise.
 */
package com.torlatra.nuvuefree.ui;

import android.view.View;
import android.widget.AdapterView;

class UserSelectionListener implements AdapterView.OnItemSelectedListener {
    final MediaBrowserLoginPreference preference;

    UserSelectionListener(MediaBrowserLoginPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The spinner position indexes users directly, so the spinner must list this same array.
        if (preference.users[position].hasPassword) {
            preference.passwordField.setVisibility(View.VISIBLE);
        } else {
            preference.passwordField.setVisibility(View.GONE);
            // Clearing the hidden field stops a password typed for another user from being sent
            // for this one.
            preference.passwordField.setText("");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}
}
