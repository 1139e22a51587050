/*
 * Discovers the server address on a background thread and dismisses progress, then posts either
 * the user-list fetch or a server address prompt.
 */
package com.torlatra.nuvuefree.ui;

class UserListLoadThread extends Thread {
    final MediaBrowserLoginPreference preference;

    UserListLoadThread(MediaBrowserLoginPreference preference) {
        super();
        this.preference = preference;
    }

    @Override
    public void run() {
        // Without a discovered address the user is asked to enter one
        preference.serverUrl = preference.serverStore.discoverServerAddress();
        preference.dismissProgress();

        if (preference.serverUrl != null && !preference.serverUrl.isEmpty()) {
            // connecting makes the avatar loader report list failures as a toast rather than a
            // prompt.
            preference.connecting = true;
            preference.activity.runOnUiThread(new UserListLoadedRunnable(this));
        } else {
            preference.activity.runOnUiThread(new UserListFailedRunnable(this));
        }
    }
}
