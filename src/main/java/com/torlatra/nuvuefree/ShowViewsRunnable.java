/*
 * Posted by the resource loader, it sets the activity's castAvailable flag on the UI thread and
 * makes the cast and playback menu items visible where they exist.
 */
package com.torlatra.nuvuefree;

class ShowViewsRunnable implements Runnable {
    final ResourceLoadThread loader;

    ShowViewsRunnable(ResourceLoadThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.castAvailable = true;
        if (loader.activity.castMenuItem != null) {
            loader.activity.castMenuItem.setVisible(true);
        }
        if (loader.activity.playbackMenuItem != null) {
            loader.activity.playbackMenuItem.setVisible(true);
        }
    }
}
