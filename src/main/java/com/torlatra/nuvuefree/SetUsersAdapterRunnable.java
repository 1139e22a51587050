/*
 * On the UI thread, queries friends with the list filter for any server type and own ownership,
 * wraps the cursor in a new friend adapter and attaches it to the activity's friends list.
 */
package com.torlatra.nuvuefree;

import android.database.Cursor;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.FriendAdapter;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;

class SetUsersAdapterRunnable implements Runnable {
    final RefreshUsersThread loader;

    SetUsersAdapterRunnable(RefreshUsersThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Cursor friends = loader.activity.dbHelper.queryFriends(DatabaseHelper.FRIENDS_LIST_FILTER, ServerType.UNKNOWN, OwnershipFilter.OWN);
        // Each run replaces the previous adapter with a new one.
        loader.activity.friendsAdapter = new FriendAdapter(loader.activity.getBaseContext(), friends, true, true,
                4);
        loader.activity.friendsList.setAdapter(loader.activity.friendsAdapter);
    }
}
