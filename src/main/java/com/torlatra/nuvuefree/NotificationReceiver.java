package com.torlatra.nuvuefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlatra.nuvuefree.cache.DatabaseHelper;

/**
 * Receives events for a notification and passes its id on to the cache.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Hands the notification id from the intent to the cache.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper dbHelper
                = DatabaseHelper.getInstance(context);

        // A missing extra yields row id 0, which is still passed on to dispatchFlags.
        int rowId = intent.getIntExtra("NOTIFICATION_ID", 0);

        dbHelper.dispatchFlags(rowId);
    }

} // end NotificationReceiver
