/*
 * Receiver owned by MainActivity that turns REFRESH_STATUS and REFRESH_ERROR broadcasts into
 * toasts and, on the two finished broadcasts, reloads the recent list only when it shows the
 * matching browse mode. Other actions are ignored.
 */
package com.torlatra.nuvuefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torlatra.nuvuefree.cache.BrowseMode;

class RefreshReceiver extends BroadcastReceiver {
    
    final MainActivity activity;
    
    RefreshReceiver(final MainActivity activity) {
        this.activity = activity;
    }
    
    public void onReceive(Context context, Intent intent) {
        
        // Status toasts show the MESSAGE_BODY extra briefly, while error toasts show only the
        // MESSAGE_TITLE extra for the long duration.
        if(intent.getAction().equals("REFRESH_STATUS")) {
            
            //Toast the status message
            Toast.makeText(context, intent.getStringExtra("MESSAGE_BODY"),
                    Toast.LENGTH_SHORT).show();
            
        } else if(intent.getAction().equals("REFRESH_ERROR")) {
            
            //Toast the error message
            Toast.makeText(context, intent.getStringExtra("MESSAGE_TITLE"),
                    Toast.LENGTH_LONG).show();
            
        } else if(intent.getAction().equals("REFRESH_FINISHED")) {
            
            if(activity.recentType == BrowseMode.NEW || activity.recentType == BrowseMode.NEXT)
                this.activity.refreshRecentList();
            
            // Updated on every REFRESH_FINISHED, whatever the browse mode.
            this.activity.updateMessagingMenuItem();
            
        } else if (intent.getAction().equals("NOW_PLAYING_REFRESH_FINISHED")) {
            // Only the now-playing view reloads here; the new and next views wait for
            // REFRESH_FINISHED.
            if (this.activity.recentType == BrowseMode.NOW_PLAYING)
                this.activity.refreshRecentList();
        }
    }
}
