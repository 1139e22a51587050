/*
 * Starts playback of the current media item on the selected device for the given target in the
 * background. It shows a play-state error toast when that fails.
 */
package com.torlatra.nuvuefree;

import android.os.AsyncTask;
import android.widget.Toast;

import com.torlatra.nuvuefree.plex.PlaybackTarget;

class PlexPlayStateTask extends AsyncTask<PlaybackTarget, Void, Boolean> {
    final MediaDetailsActivity activity;

    PlexPlayStateTask(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(PlaybackTarget... targets) {
        boolean result = false;
        // Only a single target is accepted; any other count, or an exception from the device
        // manager, yields false.
        if (targets.length == 1) {
            try {
                result = activity.castDeviceManager.startPlayback(
                        activity.devices[activity.selectedIndex], activity.mediaItem, targets[0]);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    protected void showResult(Boolean result) {
        if (!result) {
            Toast.makeText(activity.getBaseContext(), R.string.error_setting_play_state, Toast.LENGTH_SHORT).show();
        }
    }
}
