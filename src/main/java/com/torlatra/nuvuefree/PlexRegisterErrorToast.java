/*
 * Runnable that PlexTokenRegistrationThread posts to the UI thread to show the Plex registration
 * error toast.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class PlexRegisterErrorToast implements Runnable {
    final PlexTokenRegistrationThread owner;

    PlexRegisterErrorToast(PlexTokenRegistrationThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity.getBaseContext(), R.string.error_registering_plex_identity, Toast.LENGTH_SHORT).show();
    }
}
