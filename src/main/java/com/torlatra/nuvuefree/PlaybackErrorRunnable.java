/*
 * Shows the playback-start error toast on the UI thread when the start-playback thread could not
 * send its play command.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class PlaybackErrorRunnable implements Runnable {
    final StartPlaybackThread loader;

    PlaybackErrorRunnable(StartPlaybackThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Toast.makeText(loader.activity.getBaseContext(), R.string.error_starting_playback, Toast.LENGTH_SHORT).show();
    }
}
