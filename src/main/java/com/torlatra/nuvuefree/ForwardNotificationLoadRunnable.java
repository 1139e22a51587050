/*
 * Runs on the UI thread after ForwardNotificationSyncThread ends, binding the owned friends with a
 * non-empty email from the friend store to the activity's list view.
 */
package com.torlatra.nuvuefree;

import android.database.Cursor;

import com.torlatra.nuvuefree.cache.FriendAdapter;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;

class ForwardNotificationLoadRunnable implements Runnable {
    final ForwardNotificationSyncThread syncThread;
    ForwardNotificationLoadRunnable(ForwardNotificationSyncThread thread) {
        syncThread = thread;
    }

    @Override
    public void run() {
        Cursor cursor = syncThread.activity.friendStore.queryFriends(
                "email IS NOT NULL AND email != ''", ServerType.UNKNOWN, OwnershipFilter.OWN);
        // The new adapter replaces the activity's previous one and is kept in the activity field
        // as well as set on the list.
        syncThread.activity.adapter = new FriendAdapter(syncThread.activity.getBaseContext(), cursor, true, true, 1);
        syncThread.activity.listView.setAdapter(syncThread.activity.adapter);
    }
}
