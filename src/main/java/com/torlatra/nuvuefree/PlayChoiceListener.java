/*
 * Dialog item handler that stores the chosen index in activity.selectedIndex, then offers resume
 * for a non-album item whose play position is above zero, or otherwise calls
 * startDeviceThread(false).
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;

import com.torlatra.nuvuefree.cache.MediaType;

class PlayChoiceListener implements DialogInterface.OnClickListener {
    final MediaDetailsActivity activity;
    
    PlayChoiceListener(MediaDetailsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int i) {
        this.activity.selectedIndex = i;
        
        if (this.activity.mediaItem.mediaType != MediaType.ALBUM && this.activity.mediaItem.playPosition > 0L)
            this.activity.showResumeDialog();
        else
            this.activity.startDeviceThread(false);
    }
}
