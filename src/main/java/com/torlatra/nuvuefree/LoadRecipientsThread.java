package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ScanRecord;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;

import java.util.Date;

/**
 * Thread to load recipients when the activity launches.
 */
class LoadRecipientsThread extends Thread
{
    // Members
    final SendMessageActivity activity;

    /**
     * Runs off the UI thread: refreshes friends and shares from the network into the database,
     * then hands the UI update to the main thread.
     */
    LoadRecipientsThread(SendMessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        String plexToken = activity.preferences.getString(activity.getString(R.string.pref_plex_auth_token), null);
        String nuvueToken = activity.preferences.getString(activity.getString(R.string.pref_plex_nuvue_token), null);
        // Both tokens are required; with either missing, the network refresh is skipped and only
        // the cached database content is shown.
        if (plexToken != null && !plexToken.isEmpty() && nuvueToken != null && !nuvueToken.isEmpty())
        {
            // One timestamp is shared by every sync in this run so the records written together
            // carry the same date.
            Date date = new Date();

            // Get an up to date list of friends
            try
            {
                SharedUser[] friends = activity.friendManager.fetchUsers(plexToken, date);
                // The database is synced only when both friends and license types came back; any
                // failure keeps the old data, since exceptions are swallowed.
                if (friends != null)
                {
                    // Look up the license type of each friend.
                    int[] licenseTypes = NuvueApi.getLicenseType(nuvueToken, friends);

                    // Update friends list
                    if (licenseTypes != null)
                    {
                        // Update our database
                        activity.dbHelper.syncFriends(ServerType.PLEX, friends, licenseTypes, date);
                    }
                }
            }
            catch (Exception e) { }

            // Get an up to date list of shares on our own servers
            SharedUser[] friends = activity.dbHelper.getFriends(DatabaseHelper.NOT_SELF_FILTER + " AND " + DatabaseHelper.OWN_SHARING_FILTER);
            // Shares are fetched per owned server only when some other user shares from our
            // servers.
            if (friends != null && friends.length > 0)
            {
                for (Server server : activity.dbHelper.getServers(DatabaseHelper.OWNED_FILTER))
                {
                    // Each server is tried on its own, so one failing fetch does not stop the
                    // rest.
                    try
                    {
                        ScanRecord[] scanRecords = activity.friendManager.fetchSharedServers(plexToken, server.machineId, date);
                        activity.dbHelper.syncShares(ServerType.PLEX, server.machineId, scanRecords, date);
                    }
                    catch (Exception e) { }
                }
            }
        }

        // Stop the progress dialog.
        if (activity.progressDialog != null)
        {
            // Cleared after dismissing so a later check does not dismiss the same dialog again.
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }

        // Update the selection and the recipients on the UI thread.
        activity.runOnUiThread(new SelectionUpdateRunnable(this));
    }
}
