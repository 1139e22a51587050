/*
 * Refreshes the TV series of the Plex servers in the background, then opens the series selection
 * screen. Each server inside the filter is acquired through the Plex connector; its episode
 * libraries are read from the database, and their shows are fetched, synced and the server
 * released. Servers outside the filter are synced with no entries. The progress dialog from
 * PlexSeriesRefreshClickListener is dismissed at the end.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.LibraryEntry;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.Server;

import java.util.Date;

class PlexSeriesRefreshThread extends Thread {
    final PlexSeriesRefreshClickListener clickListener;
    PlexSeriesRefreshThread(PlexSeriesRefreshClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void run()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(clickListener.fragment.getActivity());
        boolean filterServers = prefs.getBoolean(clickListener.fragment.getString(R.string.pref_plex_filter_servers), false);
        boolean filterLibraries = prefs.getBoolean(clickListener.fragment.getString(R.string.pref_plex_filter_libraries), false);
        boolean defaultMonitored = prefs.getBoolean(clickListener.fragment.getString(R.string.pref_plex_filter_monitor_new_series), true);

        // One timestamp marks every series synced in this pass, across all servers.
        Date date = new Date();
        Server[] servers = clickListener.fragment.dbHelper.getServers(DatabaseHelper.PLEX_TYPE_FILTER);
        String filter = filterLibraries ? DatabaseHelper.MONITORED_ITEM_FILTER : DatabaseHelper.ALL_ITEMS_FILTER;

        for (Server server : servers) {
            boolean inFilter = true;
            // A server is outside the filter when it is not allowed, or when server filtering is
            // on and it is unmonitored. For example, an allowed, unmonitored server is skipped
            // only when filtering is on.
            if (!server.allowed || (filterServers && !server.monitored)) {
                inFilter = false;
            }

            if (inFilter) {
                // A null date is passed to acquire here. When acquiring fails, the server is
                // skipped and its series are left untouched.
                boolean acquired = clickListener.fragment.plexConnector.acquire(server, server.accessToken, null);

                if (acquired) {
                    // If we are using the filter, update only the libraries that are marked to monitor
                    Library[] libraries = clickListener.fragment.dbHelper.getSections(filter, MediaType.EPISODE, server.databaseId);
                    // Fetch series for each library
                    try {
                        // Fetch or sync errors are swallowed, but release still runs
                        // afterwards.
                        LibraryEntry[] library_entries = clickListener.fragment.plexConnector.fetchShows(server, libraries, date);
                        clickListener.fragment.dbHelper.syncSeries(library_entries, server, date, defaultMonitored);
                    } catch (Exception e) { }

                    clickListener.fragment.plexConnector.release(server);
                }
            } else {
                // A server outside the filter gets syncSeries with null entries, the shared date
                // and the default monitored flag.
                clickListener.fragment.dbHelper.syncSeries(null, server, date, defaultMonitored);
            }
        }

        if (clickListener.fragment.progressDialog != null) {
            clickListener.fragment.progressDialog.dismiss();
            clickListener.fragment.progressDialog = null;
        }

        Intent intent = new Intent(clickListener.fragment.getActivity(), SelectSeriesActivity.class);
        // The PLEX_SERIES extra is set to true for the selection screen to read.
        intent.putExtra("PLEX_SERIES", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        clickListener.fragment.startActivity(intent);
    }
}
