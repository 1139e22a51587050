/*
 * Background sync for the shared-users screen. When both tokens are stored, it fetches the shared
 * users and their license types through friendManager, saves them in dbHelper, then refreshes
 * share records for each owned server. Errors from these calls are ignored. It then closes the
 * progress dialog and posts SharedUsersLoadRunnable to the UI thread to rebuild the list.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ScanRecord;
import com.torlatra.nuvuefree.cache.SharedUser;

import java.util.Date;

class SharedUsersSyncThread extends Thread {
    final SharedUsersActivity activity;

    SharedUsersSyncThread(SharedUsersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        String plexAuthToken = activity.preferences.getString(activity.getString(R.string.pref_plex_auth_token), null);
        String nuvueToken = activity.preferences.getString(activity.getString(R.string.pref_plex_nuvue_token), null);
        // Both tokens must be present and non-empty; otherwise the thread skips straight to
        // reloading the cached list.
        if (plexAuthToken != null && !plexAuthToken.isEmpty() && nuvueToken != null && !nuvueToken.isEmpty()) {
            // One timestamp is shared by the user sync and every share sync in this pass.
            Date date = new Date();
            try {
                SharedUser[] sharedUsers = activity.friendManager.fetchUsers(plexAuthToken, date);
                if (sharedUsers != null) {
                    int[] licenseTypes = NuvueApi.getLicenseType(nuvueToken, sharedUsers);
                    if (licenseTypes != null)
                        activity.dbHelper.syncFriends(ServerType.PLEX, sharedUsers, licenseTypes, date);
                }
            } catch (Exception e) { }

            // Fetch sharing records only to friends that have their servers shared
            SharedUser[] sharedUsers = activity.dbHelper.getFriends(DatabaseHelper.OWN_SHARING_FILTER);
            // Share records are fetched only when some friend matches OWN_SHARING_FILTER; unlike
            // ForwardNotificationSyncThread, no NOT_SELF_FILTER is added.
            if (sharedUsers != null && sharedUsers.length > 0) {
                Server[] servers = activity.dbHelper.getServers(DatabaseHelper.OWNED_FILTER);

                for (Server server : servers) {
                    // Each server has its own try, so one failing server does not stop the rest.
                    try {
                        ScanRecord[] scanRecords = activity.friendManager.fetchSharedServers(plexAuthToken, server.machineId, date);
                        activity.dbHelper.syncShares(ServerType.PLEX, server.machineId, scanRecords, date);
                    } catch (Exception e) { }
                }
            }
        }

        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }

        // The list is reloaded whether or not the sync ran.
        activity.runOnUiThread(new SharedUsersLoadRunnable(this));
    }
}
