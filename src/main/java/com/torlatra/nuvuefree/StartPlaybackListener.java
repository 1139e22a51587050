/*
 * Dialog item handler that stores the chosen index in activity.selectedIndex, then offers resume
 * for a non-album item whose play position is above zero, or otherwise calls
 * startSessionThread(false).
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;

import com.torlatra.nuvuefree.cache.MediaType;

class StartPlaybackListener implements DialogInterface.OnClickListener {
    final MediaDetailsActivity activity;
    
    StartPlaybackListener(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.selectedIndex = which;
        
        if (this.activity.mediaItem.mediaType != MediaType.ALBUM && this.activity.mediaItem.playPosition > 0L)
            this.activity.showResumeDialog();
        
        else
            this.activity.startSessionThread(false);
    }
}
