/*
 * Runs off the UI thread to gather controllable playback sessions from the media-browser servers
 * stored in the database. It acts only when the activity's server is owned and a user id
 * preference is set. For each eligible server it opens a session, reads the controllable sessions
 * and releases the server. It merges the results by device id into the activity's sessions array
 * and then shows the menu items on the UI thread.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.api.Session;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Server;

import java.util.ArrayList;
import java.util.Arrays;

class MediaBrowserLoadThread extends Thread {
    final MediaDetailsActivity activity;

    MediaBrowserLoadThread(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.server.owned) {
            String userId = activity.preferences.getString(activity.getString(R.string.pref_mediabrowser_userid), null);
            if (userId != null && !userId.isEmpty()) {
                ArrayList<Session> sessionList = new ArrayList<>();

                int sessionCount = 0;
                Server[] dbServers = activity.mediaLibrary.getServers(DatabaseHelper.MEDIABROWSER_TYPE_FILTER);
                boolean useConnect = activity.preferences.getBoolean(activity.getString(R.string.pref_mediabrowser_login_connect), false);
                boolean filterServers = activity.preferences.getBoolean(activity.getString(R.string.pref_mediabrowser_filter_servers), false);
                for (Server server : dbServers) {
                    // Servers that are not owned or not allowed are skipped, and when filtering is
                    // on, unmonitored servers are skipped as well.
                    if (!server.owned || !server.allowed) {
                        continue;
                    }
                    if (filterServers && !server.monitored) {
                        continue;
                    }
                    try {
                        // A failed open, or any exception for this server, moves on to the next
                        // server.
                        if (activity.serverApi.openSession(server, userId, useConnect, null)) {
                            Session[] serverSessions;
                            // The finally block releases the server even when reading sessions
                            // throws.
                            try {
                                serverSessions = activity.serverApi.getControllableSessions(server);
                            } finally {
                                activity.serverApi.releaseSession(server);
                            }
                            if (serverSessions != null && serverSessions.length > 0) {
                                // sessionCount only marks whether a first server has contributed
                                // sessions; that first batch goes in whole, with no duplicate
                                // check among its own entries.
                                if (sessionCount == 0) {
                                    sessionList.addAll(Arrays.asList(serverSessions));
                                    ++sessionCount;
                                } else {
                                    // Merge sessions from further servers, skipping duplicates
                                    for (Session serverSession : serverSessions) {
                                        boolean unique = true;
                                        for (Session session : sessionList) {
                                            // A session whose device id is already listed is
                                            // dropped; for example, if servers A and B both report
                                            // device X, one entry from A remains.
                                            if (session.deviceId.equals(serverSession.deviceId)) {
                                                unique = false;
                                                break;
                                            }
                                        }
                                        if (unique) {
                                            sessionList.add(serverSession);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                // If no sessions were found, the activity's sessions array and menu items are left
                // untouched.
                if (!sessionList.isEmpty()) {
                    activity.sessions = sessionList.toArray(new Session[sessionList.size()]);
                    activity.runOnUiThread(new ShowMediaBrowserViewsRunnable(this));
                }
            }
        }
    }
}
