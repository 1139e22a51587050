/*
 * Runnable that PlexDeregistrationThread posts to the UI thread to show the Plex deregistration
 * error toast.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class PlexDeregisterErrorToast implements Runnable {
    final PlexDeregistrationThread owner;

    PlexDeregisterErrorToast(PlexDeregistrationThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity.getBaseContext(), R.string.error_deregistering_plex_identity, Toast.LENGTH_SHORT).show();
    }
}
