/*
 * Click handler for the transport buttons that maps the clicked view id to a PlaybackTarget and
 * runs a PlexPlayStateTask with it. Play, pause and stop map directly, while rewind and
 * fast-forward depend on the media type and the selected device.
 */
package com.torlatra.nuvuefree;

import android.view.View;

import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.plex.PlaybackTarget;

class TransportClickListener implements View.OnClickListener {
    final MediaDetailsActivity activity;
    
    TransportClickListener(MediaDetailsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        PlaybackTarget result = PlaybackTarget.UNKNOWN;
        int resId = v.getId();
        
        switch (resId) {
            case R.id.btn_play:
                result = PlaybackTarget.PLAY;
                break;
            case R.id.btn_pause:
                result = PlaybackTarget.PAUSE;
                break;
            case R.id.btn_stop:
                result = PlaybackTarget.STOP;
                break;
            case R.id.btn_rewind:
                // Albums skip tracks; otherwise a device whose deviceClass equals "htpc" in any
                // case gets the big step and any other device the normal one, e.g. a video on an
                // "HTPC" device rewinds with BIG_STEP_BACK. For non-album items, devices needs an
                // entry at selectedIndex with a non-null deviceClass.
                if (this.activity.mediaItem.mediaType == MediaType.ALBUM)
                    result = PlaybackTarget.SKIP_PREV;
                else if (this.activity.devices[this.activity.selectedIndex].deviceClass.equalsIgnoreCase(
                    "htpc"))
                    result = PlaybackTarget.BIG_STEP_BACK;
                else
                    result = PlaybackTarget.STEP_BACK;
                
                break;
            case R.id.btn_fast_forward:
                if (this.activity.mediaItem.mediaType == MediaType.ALBUM)
                    result = PlaybackTarget.SKIP_NEXT;
                else if (this.activity.devices[this.activity.selectedIndex].deviceClass.equalsIgnoreCase(
                    "htpc"))
                    result = PlaybackTarget.BIG_STEP_FORWARD;
                else
                    result = PlaybackTarget.STEP_FORWARD;
                
                break;
        }
        
        // An unmatched view id leaves UNKNOWN and starts no task.
        if (result != PlaybackTarget.UNKNOWN)
            new PlexPlayStateTask(this.activity).execute(result);
    }
}
