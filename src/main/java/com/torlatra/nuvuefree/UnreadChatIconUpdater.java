/*
 * Sets the chat menu icon to the new-message version when the message database holds at least one
 * unread message, and to the plain icon otherwise.
 */
package com.torlatra.nuvuefree;

import android.database.Cursor;

import com.torlatra.nuvuefree.cache.DatabaseHelper;

class UnreadChatIconUpdater implements Runnable {
    final MainActivity activity;

    UnreadChatIconUpdater(MainActivity mainA) {
        activity = mainA;
    }

    @Override
    public void run() {
        // The menu item may not have been created yet
        if (activity.messagingMenuItem != null) {
            // The cursor is only used for its row count and is closed right after.
            Cursor unreadMessages = activity.mediaDatabase.queryMessages(DatabaseHelper.UNREAD_FILTER);
            if (unreadMessages.getCount() > 0) {
                activity.messagingMenuItem.setIcon(R.drawable.ic_chat_new);
            } else {
                activity.messagingMenuItem.setIcon(R.drawable.ic_chat);
            }
            unreadMessages.close();
        }
    }
}
