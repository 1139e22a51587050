/*
 * Handles the two refresh actions for the settings fragment. REFRESH_STARTED only shows a toast.
 * REFRESH_FINISHED also rebuilds the Plex and media-browser server lists and runs both
 * sync-finished handlers. Any other action is ignored.
 */
package com.torlatra.nuvuefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows toasts for refresh start and finish, and reloads all server and library lists once a
 * refresh finishes.
 */
class RefreshBroadcastReceiver extends BroadcastReceiver {

    final SettingsFragment fragment;
    RefreshBroadcastReceiver(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("REFRESH_STARTED")) {
            Toast.makeText(context, R.string.refresh_started, Toast.LENGTH_SHORT).show();
        } else if (intent.getAction().equals("REFRESH_FINISHED")) {
            Toast.makeText(context, R.string.refresh_finished, Toast.LENGTH_SHORT).show();
            // Each server list is rebuilt before its matching finish handler runs, Plex first,
            // then media browser.
            fragment.populatePlexServers();
            fragment.onPlexSyncFinished();
            fragment.populateMediaBrowserServers();
            fragment.onMediaBrowserSyncFinished();
        }
    }
}
