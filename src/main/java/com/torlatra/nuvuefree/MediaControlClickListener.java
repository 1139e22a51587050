/*
 * Click handler for five media buttons that maps the clicked view id to a MediaBrowserPlayState
 * and runs a new MediaBrowserPlayStateTask with it.
 */
package com.torlatra.nuvuefree;

import android.view.View;

import com.torlatra.nuvuefree.api.MediaBrowserPlayState;

class MediaControlClickListener implements View.OnClickListener {
    final MediaDetailsActivity activity;
    
    MediaControlClickListener(MediaDetailsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        MediaBrowserPlayState result = MediaBrowserPlayState.UNKNOWN;
        int resId = v.getId();
        
        // Play sends UNPAUSE rather than a fresh start, and rewind and fast-forward move to the
        // previous and next track.
        switch (resId) {
            case R.id.btn_play:
                result = MediaBrowserPlayState.UNPAUSE;
                break;
            case R.id.btn_pause:
                result = MediaBrowserPlayState.PAUSE;
                break;
            case R.id.btn_stop:
                result = MediaBrowserPlayState.STOP;
                break;
            case R.id.btn_rewind:
                result = MediaBrowserPlayState.PREV_TRACK;
                break;
            case R.id.btn_fast_forward:
                result = MediaBrowserPlayState.NEXT_TRACK;
                break;
        }
        
        // Any other view id leaves UNKNOWN and starts no task.
        if (result != MediaBrowserPlayState.UNKNOWN)
            new MediaBrowserPlayStateTask(this.activity).execute(result);
    }
}
