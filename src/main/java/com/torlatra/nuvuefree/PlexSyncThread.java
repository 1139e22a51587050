/*
 * Updates the library list of every Plex server in the background. A server that is not allowed,
 * or is unmonitored while server filtering is on, is synced with no libraries. The rest have their
 * sections fetched and synced, reusing a cached connection when one exists. At the end the
 * progress dialog is dismissed and, if the activity still exists, PlexSyncFinishedRunnable is
 * posted to the UI thread.
 */
package com.torlatra.nuvuefree;

import android.app.Activity;
import android.content.SharedPreferences;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.Server;

import java.util.Date;

class PlexSyncThread extends Thread {
    final SettingsFragment fragment;
    PlexSyncThread(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        SharedPreferences prefs = fragment.getPreferenceManager().getSharedPreferences();
        Server[] servers = fragment.dbHelper.getServers(DatabaseHelper.PLEX_TYPE_FILTER);
        boolean filterServers = prefs.getBoolean(fragment.getString(R.string.pref_plex_filter_servers), false);
        boolean defaultMonitored = prefs.getBoolean(fragment.getString(R.string.pref_plex_filter_monitor_new_libraries), true);

        // The date carries over between loop passes: a server outside the filter gets the date of
        // the last server handled inside it, or null if none came before.
        Date date = null;
        for (Server server : servers) {
            boolean inFilter = true;
            if (!server.allowed || (filterServers && !server.monitored)) {
                inFilter = false;
            }

            if (inFilter) {
                // Do not start another sync
                boolean startedSync = false;
                // A cached connection means another sync already holds this server; its
                // last-updated date is reused and that connection is not released here.
                boolean alreadySyncing = fragment.plexConnector.isCached(server);
                if (!alreadySyncing) {
                    date = new Date();
                    // The acquire result replaces the flag, so sections are fetched only when
                    // acquiring succeeded.
                    alreadySyncing = fragment.plexConnector.acquire(server, server.accessToken, date);
                    startedSync = true;
                } else
                    date = fragment.plexConnector.getLastUpdated(server);

                if (alreadySyncing) {
                    // Update the library info
                    try {
                        Library[] libraries = fragment.plexConnector.fetchSections(server);
                        fragment.dbHelper.syncSections(libraries, server, date, defaultMonitored);
                    } catch (Exception e) { }

                    // Only a connection acquired in this pass is released, and this runs even
                    // after a failed fetch or sync, whose error the catch above ignores.
                    if (startedSync)
                        fragment.plexConnector.release(server);
                }
            } else {
                fragment.dbHelper.syncSections(null, server, date, defaultMonitored);
            }
        }

        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }

        // The activity is gone when the user has left the screen; then there is nothing to update.
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new PlexSyncFinishedRunnable(this));
    }
}
