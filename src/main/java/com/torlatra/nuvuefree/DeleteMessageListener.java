/*
 * Handles the delete button of a message dialog by removing the stored message by its row id and
 * then reloading the messages list from a fresh query.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;

import com.torlatra.nuvuefree.cache.NotificationMessage;

class DeleteMessageListener implements DialogInterface.OnClickListener {
    final MessageItemClickListener owner;
    private final NotificationMessage message;

    DeleteMessageListener(MessageItemClickListener owner, NotificationMessage message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity's suppressRefresh flag stays true only across the delete and the cursor
        // swap below.
        owner.activity.suppressRefresh = true;
        owner.activity.dbHelper.deleteMessage(this.message.rowId);
        owner.activity.messagesAdapter.changeCursor(owner.activity.dbHelper.queryMessages());
        owner.activity.messagesAdapter.notifyDataSetChanged();
        owner.activity.suppressRefresh = false;
    }
}
