/*
 * Reloads the messages list on the UI thread by swapping in a fresh query cursor and telling the
 * adapter its data changed.
 */
package com.torlatra.nuvuefree;

class RefreshMessagesRunnable implements java.lang.Runnable {
    final MessagingActivity activity;

    RefreshMessagesRunnable(MessagingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messagesAdapter.changeCursor(activity.dbHelper.queryMessages());
        activity.messagesAdapter.notifyDataSetChanged();
    }
}
