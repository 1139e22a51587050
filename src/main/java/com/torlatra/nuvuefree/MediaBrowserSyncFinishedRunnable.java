/*
 * Posted to the UI thread by MediaBrowserSyncThread so that the fragment's
 * onMediaBrowserSyncFinished runs there rather than on the worker thread.
 */
package com.torlatra.nuvuefree;

class MediaBrowserSyncFinishedRunnable implements Runnable {
    final MediaBrowserSyncThread syncThread;
    MediaBrowserSyncFinishedRunnable(MediaBrowserSyncThread thread) {
        syncThread = thread;
    }

    @Override
    public void run() {
        syncThread.fragment.onMediaBrowserSyncFinished();
    }
}
