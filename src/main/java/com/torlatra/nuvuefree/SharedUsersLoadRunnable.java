/*
 * Runs on the UI thread after SharedUsersSyncThread ends. It loads the owned friends matching
 * SHARED_USERS_FILTER from the database into a new adapter for the friends list.
 */
package com.torlatra.nuvuefree;

import android.database.Cursor;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.FriendAdapter;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;

class SharedUsersLoadRunnable implements Runnable {
    final SharedUsersSyncThread syncThread;
    SharedUsersLoadRunnable(SharedUsersSyncThread thread) {
        syncThread = thread;
    }

    @Override
    public void run() {
        Cursor cursor = syncThread.activity.dbHelper.queryFriends(DatabaseHelper.SHARED_USERS_FILTER,
                ServerType.UNKNOWN, OwnershipFilter.OWN);

        // Unlike the forward-notification list, this adapter is built with both flags false and a
        // last argument of 0.
        syncThread.activity.friendsAdapter = new FriendAdapter(syncThread.activity.getBaseContext(),
                cursor, false, false, 0);
        // The adapter is disabled before it is attached, so the list never shows it in an enabled
        // state.
        syncThread.activity.friendsAdapter.setDisabled(true);
        syncThread.activity.friendsList.setAdapter(syncThread.activity.friendsAdapter);
    }
}
