/*
 * Opens a dialog for a tapped message after loading it and its matching friend, marking it read
 * and refreshing the list. The dialog offers OK and Delete, plus Reply when a friend was found.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.torlatra.nuvuefree.cache.NotificationMessage;
import com.torlatra.nuvuefree.cache.SharedUser;

import java.text.DateFormat;

class MessageItemClickListener implements AdapterView.OnItemClickListener {
    final MessagingActivity activity;

    MessageItemClickListener(MessagingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The list item id is used as the message's row id in the database.
        NotificationMessage message = activity.dbHelper.getMessage(id);
        SharedUser friend = activity.dbHelper.getFriendByUserId(message.serverType, message.userId);
        // Refresh suppression wraps the read mark and cursor swap, the same pattern the delete
        // listener uses.
        activity.suppressRefresh = true;
        activity.dbHelper.markMessageRead(id);
        activity.messagesAdapter.changeCursor(activity.dbHelper.queryMessages());
        activity.messagesAdapter.notifyDataSetChanged();
        activity.suppressRefresh = false;
        builder.setTitle(message.username);
        builder.setIcon(R.drawable.ic_chat);
        builder.setMessage(message.message + "\n\n" + DateFormat.getDateTimeInstance().format(message.time));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(R.string.delete, new DeleteMessageListener(this, message));
        // Reply needs a friend matched by server type and user id; without one, only OK and Delete
        // appear.
        if (friend != null) {
            builder.setNeutralButton(R.string.reply, new ReplyMessageListener(this, friend));
        }
        builder.show();
    }
}
