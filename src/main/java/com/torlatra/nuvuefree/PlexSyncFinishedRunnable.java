/*
 * Posted to the UI thread by PlexSyncThread so that the fragment's onPlexSyncFinished runs there
 * after a sync.
 */
package com.torlatra.nuvuefree;

class PlexSyncFinishedRunnable implements Runnable {
    final PlexSyncThread syncThread;
    PlexSyncFinishedRunnable(PlexSyncThread thread) {
        syncThread = thread;
    }

    @Override
    public void run() {
        syncThread.fragment.onPlexSyncFinished();
    }
}
