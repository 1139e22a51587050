package com.torlatra.nuvuefree;

import android.widget.Toast;

class PlexRegisterErrorToast implements Runnable {
    final PlexTokenRegistrationThread owner;

    PlexRegisterErrorToast(PlexTokenRegistrationThread pt) {
        owner = pt;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity.getBaseContext(), R.string.error_registering_plex_identity, Toast.LENGTH_SHORT).show();
    }
}
