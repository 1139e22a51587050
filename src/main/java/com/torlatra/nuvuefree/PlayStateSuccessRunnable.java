/*
 * Posted to the UI thread after a successful cast, it calls showDeviceDialog with false on the
 * activity.
 */
package com.torlatra.nuvuefree;

class PlayStateSuccessRunnable implements Runnable {
    final PlayStateThread loader;

    PlayStateSuccessRunnable(PlayStateThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.showDeviceDialog(false);
    }
}
