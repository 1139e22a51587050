/*
 * Refreshes the TV series of every media-browser server and then opens the series selection
 * screen. For each server it opens a session, reads the stored libraries (all of them, or only
 * monitored ones when library filtering is on), fetches their series and syncs them into the
 * database, then releases the session. The progress dialog shown by
 * MediaBrowserSeriesRefreshClickListener is dismissed at the end.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.LibraryEntry;
import com.torlatra.nuvuefree.cache.Server;

import java.util.Date;

class MediaBrowserSeriesRefreshThread extends Thread {
    final MediaBrowserSeriesRefreshClickListener clickListener;
    MediaBrowserSeriesRefreshThread(MediaBrowserSeriesRefreshClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void run()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(clickListener.fragment.getActivity());
        boolean filterLibraries = prefs.getBoolean(clickListener.fragment.getString(R.string.pref_mediabrowser_filter_libraries), false);
        // New series are stored as monitored unless this preference is turned off; it defaults to
        // true.
        boolean defaultMonitored = prefs.getBoolean(clickListener.fragment.getString(R.string.pref_mediabrowser_filter_monitor_new_series), true);

        boolean loginConnect = prefs.getBoolean(clickListener.fragment.getString(R.string.pref_mediabrowser_login_connect), false);
        String uid = prefs.getString(clickListener.fragment.getString(R.string.pref_mediabrowser_userid), null);
        Date date = new Date();
        Server[] servers = clickListener.fragment.dbHelper.getServers(DatabaseHelper.MEDIABROWSER_TYPE_FILTER);
        // With library filtering on, only libraries marked monitored are refreshed; otherwise all
        // of them are.
        String filter = filterLibraries ? DatabaseHelper.MONITORED_ITEM_FILTER : DatabaseHelper.ALL_ITEMS_FILTER;

        for (Server server : servers) {
            // A null date is passed to openSession here, unlike MediaBrowserSyncThread, which
            // passes its sync timestamp.
            boolean sessionOpened = clickListener.fragment.serverApi.openSession(server, uid, loginConnect, null);

            // A server whose session fails to open is skipped entirely, so its stored series stay
            // as they were.
            if (sessionOpened) {
                Library[] libraries = clickListener.fragment.dbHelper.getSections(filter, server.databaseId);
                // Fetch series for each library
                try {
                    LibraryEntry[] library_entries = clickListener.fragment.serverApi.getSeries(server, libraries, date);
                    clickListener.fragment.dbHelper.syncSeries(library_entries, server, date, defaultMonitored);
                } catch (Exception e) { }

                // This is reached even after a failed fetch or sync, since the catch above ignores
                // the error, so each opened session is released.
                clickListener.fragment.serverApi.releaseSession(server);
            }
        }

        if (clickListener.fragment.progressDialog != null) {
            clickListener.fragment.progressDialog.dismiss();
            clickListener.fragment.progressDialog = null;
        }

        Intent intent = new Intent(clickListener.fragment.getActivity(), SelectSeriesActivity.class);
        // The MEDIABROWSER_SERIES extra is set to true for the selection screen to read.
        intent.putExtra("MEDIABROWSER_SERIES", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        clickListener.fragment.startActivity(intent);
    }
}
