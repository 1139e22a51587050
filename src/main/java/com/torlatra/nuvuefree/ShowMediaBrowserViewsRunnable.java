/*
 * On the UI thread, marks casting as available and shows the cast and playback menu items,
 * skipping any item not yet created.
 */
package com.torlatra.nuvuefree;

class ShowMediaBrowserViewsRunnable implements Runnable {
    final MediaBrowserLoadThread loader;

    ShowMediaBrowserViewsRunnable(MediaBrowserLoadThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // The flag is set even if both menu items are still null.
        loader.activity.castAvailable = true;
        if (loader.activity.castMenuItem != null) {
            loader.activity.castMenuItem.setVisible(true);
        }
        if (loader.activity.playbackMenuItem != null) {
            loader.activity.playbackMenuItem.setVisible(true);
        }
    }
}
