/*
 * Unregisters the stored Plex token on a background thread; it does nothing when no token is
 * stored.
 */
package com.torlatra.nuvuefree;

import android.content.SharedPreferences;

class PlexDeregistrationThread extends Thread {
    final MainActivity activity;

    PlexDeregistrationThread(MainActivity mainA) {
        super();
        activity = mainA;
    }

    @Override
    public void run() {
        String plexToken = activity.prefs.getString(activity.getString(R.string.pref_plex_nuvue_token), null);
        if (plexToken != null && !plexToken.isEmpty()) {
            boolean success = false;
            try {
                success = NuvueApi.unregisterIdentity(plexToken);
            } catch (Exception ignore) {}
            // On failure the token stays stored and the toast is posted to the UI thread; only a
            // confirmed unregister removes the token.
            if (!success) {
                activity.runOnUiThread(new PlexDeregisterErrorToast(this));
            } else {
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.remove(activity.getString(R.string.pref_plex_nuvue_token));
                edit.commit();
            }
        }
    }
}
