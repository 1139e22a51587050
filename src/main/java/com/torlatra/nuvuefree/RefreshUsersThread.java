/*
 * Refreshes friend and share records in a background thread and then rebuilds the users list on
 * the UI thread. When both tokens are stored, it fetches friends under one sync date, gets license
 * info for them and syncs them into the database. It then fetches and syncs share records for each
 * owned server, but only when the friend filter below returns entries.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ScanRecord;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;

import java.util.Date;

class RefreshUsersThread extends Thread {
    final MonitorUsersActivity activity;

    RefreshUsersThread(MonitorUsersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String plexToken = activity.preferences.getString(activity.getString(R.string.pref_plex_auth_token), null);
        String nuvueToken = activity.preferences.getString(activity.getString(R.string.pref_plex_nuvue_token), null);
        if (plexToken != null && !plexToken.isEmpty() && nuvueToken != null && !nuvueToken.isEmpty()) {
            Date syncDate = new Date();
            try {
                SharedUser[] plexFriends = activity.friendManager.fetchUsers(plexToken, syncDate);
                if (plexFriends != null) {
                    // Friends are synced only when both the friend list and the license info come
                    // back non-null.
                    int[] licenseInfo = NuvueApi.getLicenseType(nuvueToken, plexFriends);
                    if (licenseInfo != null) {
                        activity.dbHelper.syncFriends(ServerType.PLEX, plexFriends, licenseInfo, syncDate);
                    }
                }
            } catch (Exception ex) {
            }
            // This runs even when the friend fetch above failed, using whatever friends are
            // already stored.
            SharedUser[] sharedFriends = activity.dbHelper.getFriends(
                    DatabaseHelper.NOT_SELF_FILTER + " AND " + DatabaseHelper.OWN_SHARING_FILTER);
            if (sharedFriends != null && sharedFriends.length > 0) {
                Server[] ownedServers = activity.dbHelper.getServers(DatabaseHelper.OWNED_FILTER);
                for (Server server : ownedServers) {
                    try {
                        // A failure for one server is ignored, and the loop goes on to the next.
                        ScanRecord[] scanRecords = activity.friendManager.fetchSharedServers(plexToken, server.machineId, syncDate);
                        activity.dbHelper.syncShares(ServerType.PLEX, server.machineId, scanRecords, syncDate);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // The dialog is dismissed from this background thread, before the adapter runnable is
        // posted.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        // The list is rebuilt even when the tokens are missing or every fetch failed.
        activity.runOnUiThread(new SetUsersAdapterRunnable(this));
    }
}
