/*
 * Runs on the UI thread after playback starts and calls the activity's showSessionDialog with
 * false.
 */
package com.torlatra.nuvuefree;

class OnPlaybackStartedRunnable implements Runnable {
    final StartPlaybackThread loader;

    OnPlaybackStartedRunnable(StartPlaybackThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.showSessionDialog(false);
    }
}
