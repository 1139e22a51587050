/*
 * Background sync for the forward-notification screen. When both a Plex auth token and a nuvue
 * token are stored, it fetches the shared users, looks up their license types and saves both in
 * the friend store, then refreshes share records for each owned server. Errors from these calls
 * are ignored, so the screen still loads what is cached. It then closes the progress dialog and
 * posts ForwardNotificationLoadRunnable to the UI thread to rebuild the list from the store.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ScanRecord;
import com.torlatra.nuvuefree.cache.SharedUser;

import java.util.Date;

class ForwardNotificationSyncThread extends Thread {
    final ForwardNotificationActivity activity;

    ForwardNotificationSyncThread(ForwardNotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        String plexAuthToken = activity.preferences.getString(activity.getString(R.string.pref_plex_auth_token), null);
        String nuvueToken = activity.preferences.getString(activity.getString(R.string.pref_plex_nuvue_token), null);
        // Both tokens must be present and non-empty; otherwise no network call is made and only
        // the cached list is shown.
        if (plexAuthToken != null && !plexAuthToken.isEmpty() && nuvueToken != null && !nuvueToken.isEmpty()) {
            // One timestamp is shared by the user sync and every share sync, so all records
            // written in this pass carry the same date.
            Date date = new Date();
            try {
                SharedUser[] sharedUsers = activity.serverManager.fetchUsers(plexAuthToken, date);
                if (sharedUsers != null) {
                    int[] licenseTypes = NuvueApi.getLicenseType(nuvueToken, sharedUsers);
                    // Friends are saved only when both the user fetch and the license lookup
                    // return non-null results.
                    if (licenseTypes != null)
                        activity.friendStore.syncFriends(ServerType.PLEX, sharedUsers, licenseTypes, date);
                }
            } catch (Exception e) { }

            // Fetch sharing records only to friends that have their servers shared
            SharedUser[] sharedUsers = activity.friendStore.getFriends(DatabaseHelper.NOT_SELF_FILTER + " AND " + DatabaseHelper.OWN_SHARING_FILTER);
            // Share records are fetched only when at least one other friend has a server shared
            // with them; a null or empty result skips all server calls.
            if (sharedUsers != null && sharedUsers.length > 0) {
                Server[] servers = activity.friendStore.getServers(DatabaseHelper.OWNED_FILTER);

                for (Server server : servers) {
                    // Each server has its own try, so a failure on one server does not stop the
                    // others.
                    try {
                        ScanRecord[] scanRecords = activity.serverManager.fetchSharedServers(plexAuthToken, server.machineId, date);
                        activity.friendStore.syncShares(ServerType.PLEX, server.machineId, scanRecords, date);
                    } catch (Exception e) { }
                }
            }
        }

        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }

        // The list is rebuilt on the UI thread whether or not the sync ran.
        activity.runOnUiThread(new ForwardNotificationLoadRunnable(this));
    }
}
