/*
 * Signs in to Plex on a background thread with the stored username and password, saves the
 * returned user id, email and avatar, and starts the Plex sync.
 */
package com.torlatra.nuvuefree;

import android.content.SharedPreferences;

import com.torlatra.nuvuefree.plex.UserInfo;

class PlexLoginThread extends Thread {
    final MainActivity activity;

    PlexLoginThread(MainActivity mainA) {
        super();
        activity = mainA;
    }

    @Override
    public void run() {
        // Get stored username and password from preferences
        String username = activity.prefs.getString(activity.getString(R.string.pref_plex_username), null);
        // Missing credentials are passed to signIn as null.
        String password = activity.prefs.getString(activity.getString(R.string.pref_plex_password), null);

        // Attempt to sign in
        boolean success = true;

        try {
            UserInfo u = activity.plexAccount.signIn(username, password, true);
            // Only a non-empty user id counts as success. A null user, a blank id or any exception
            // takes the failure path.
            if (u != null && u.id != null && !u.id.isEmpty()) {
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putString(activity.getString(R.string.pref_plex_userid), u.id);
                edit.putString(activity.getString(R.string.pref_plex_email), u.email);
                edit.putString(activity.getString(R.string.pref_plex_avatar), u.thumb);
                edit.commit();
                activity.startPlexSync(false);
            } else {
                success = false;
            }
        } catch (Exception e) {
            success = false;
        }

        // On success, proceed to synchronize the server list. On failure, signal the server latch to startup
        // anyway
        if (!success) {
            // serverLatch is counted down here only on failure, so startup code waiting on it is
            // not left blocked when sign-in fails.
            activity.serverLatch.countDown();
        }
    }
}
