/*
 * Starts playback of the current media item on the selected cast device from a background thread.
 * It then posts a success or error runnable to the UI thread.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.plex.ServerInfo;

class PlayStateThread extends Thread {
    final MediaDetailsActivity activity;
    private final boolean resume;

    PlayStateThread(MediaDetailsActivity activity, boolean resume) {
        this.activity = activity;
        this.resume = resume;
    }

    @Override
    public void run() {
        boolean result = false;
        ServerInfo device = activity.devices[activity.selectedIndex];
        try {
            // With resume set, playback starts at the item's stored play position; otherwise it
            // starts at 0.
            long playPosition = resume ? activity.mediaItem.playPosition : 0l;
            result = activity.castDeviceManager.playMedia(device, activity.server,
                    activity.serverSupportsCast, activity.mediaItem, playPosition, activity.userName);
        } catch (Exception ex) {
        }
        // An exception from playMedia leaves the result false, so it counts as a failure.
        if (result) {
            activity.runOnUiThread(new PlayStateSuccessRunnable(this));
        } else {
            activity.runOnUiThread(new PlayStateErrorRunnable(this));
        }
    }
}
