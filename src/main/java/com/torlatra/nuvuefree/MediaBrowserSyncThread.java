/*
 * Refreshes the library list of each media-browser server in the background. A server that is not
 * allowed, or is unmonitored while server filtering is on, is synced with no libraries. The rest
 * have their folders fetched and synced, reusing an open session if one exists. At the end it
 * dismisses the progress dialog and, if the activity still exists, posts
 * MediaBrowserSyncFinishedRunnable to the UI thread.
 */
package com.torlatra.nuvuefree;

import android.app.Activity;
import android.content.SharedPreferences;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.Server;

import java.util.Date;

class MediaBrowserSyncThread extends Thread {
    final SettingsFragment fragment;
    MediaBrowserSyncThread(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        SharedPreferences prefs = fragment.getPreferenceManager().getSharedPreferences();
        Server[] servers = fragment.dbHelper.getServers(DatabaseHelper.MEDIABROWSER_TYPE_FILTER);
        String uid = prefs.getString(fragment.getString(R.string.pref_mediabrowser_userid), null);
        boolean loginConnect = prefs.getBoolean(fragment.getString(R.string.pref_mediabrowser_login_connect), false);
        boolean filterServers = prefs.getBoolean(fragment.getString(R.string.pref_mediabrowser_filter_servers), false);
        boolean defaultMonitored = prefs.getBoolean(fragment.getString(R.string.pref_mediabrowser_filter_monitor_new_libraries), true);

        // The date carries over between loop passes: a server outside the filter gets the date of
        // the last server handled inside it, or null if none came before.
        Date date = null;
        for (Server server : servers) {
            boolean inFilter = true;
            // For example, with server filtering on, an allowed but unmonitored server is treated
            // as outside the filter; with filtering off only the allowed flag counts.
            if (!server.allowed || (filterServers && !server.monitored)) {
                inFilter = false;
            }

            if (inFilter) {
                // Do not start another sync
                boolean startedSync = false;
                // An open session means another sync already holds this server; its session date
                // is reused and the session is left for its owner to release.
                boolean alreadySyncing = fragment.serverApi.hasSession(server);
                if (!alreadySyncing) {
                    date = new Date();
                    // The return value of openSession replaces the flag, so library info is only
                    // read when the sync actually started.
                    alreadySyncing = fragment.serverApi.openSession(server, uid, loginConnect, date);
                    startedSync = true;
                } else
                    date = fragment.serverApi.getSessionDate(server);

                if (alreadySyncing) {
                    // Update the library info
                    try {
                        Library[] libraries = fragment.serverApi.getFolders(server, null);
                        fragment.dbHelper.syncSections(libraries, server, date, defaultMonitored);
                    } catch (Exception e) { }

                    // Only a session opened in this pass is released, and this runs even after a
                    // failed fetch or sync, whose error the catch above ignores.
                    if (startedSync)
                        fragment.serverApi.releaseSession(server);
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
            activity.runOnUiThread(new MediaBrowserSyncFinishedRunnable(this));
    }
}
