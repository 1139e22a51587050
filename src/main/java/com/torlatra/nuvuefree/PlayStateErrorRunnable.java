/*
 * Shows a short toast with the playback-start error text on the UI thread after the play-state
 * thread reports failure.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class PlayStateErrorRunnable implements Runnable {
    final PlayStateThread loader;

    PlayStateErrorRunnable(PlayStateThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Toast.makeText(loader.activity.getBaseContext(), R.string.error_starting_playback, Toast.LENGTH_SHORT).show();
    }
}
