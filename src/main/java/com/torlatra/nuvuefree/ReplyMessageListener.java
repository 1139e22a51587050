/*
 * Opens the send-message screen to reply to the friend behind a message, passing the friend's row
 * id as the FRIEND_ID extra.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;
import android.content.Intent;

import com.torlatra.nuvuefree.cache.SharedUser;

class ReplyMessageListener implements DialogInterface.OnClickListener {
    final MessageItemClickListener owner;
    private final SharedUser friend;

    ReplyMessageListener(MessageItemClickListener owner, SharedUser friend) {
        this.owner = owner;
        this.friend = friend;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(owner.activity.getBaseContext(), SendMessageActivity.class);
        intent.putExtra("FRIEND_ID", this.friend.rowId);
        owner.activity.startActivity(intent);
    }
}
