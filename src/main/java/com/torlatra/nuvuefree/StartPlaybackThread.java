/*
 * Sends a play command for the current item to the selected media-browser session off the UI
 * thread. If the activity holds no session, it opens one first. It then posts either the session
 * dialog update or an error toast back to the UI thread.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.api.Session;
import com.torlatra.nuvuefree.cache.Server;

class StartPlaybackThread extends Thread {
    final MediaDetailsActivity activity;
    private final boolean resume;

    StartPlaybackThread(MediaDetailsActivity activity, boolean resume) {
        this.activity = activity;
        this.resume = resume;
    }

    @Override
    public void run() {
        String userId = activity.preferences.getString(activity.getString(R.string.pref_mediabrowser_userid), null);
        boolean useConnect = activity.preferences.getBoolean(activity.getString(R.string.pref_mediabrowser_login_connect), false);
        // Without a stored user id, nothing runs and no runnable is posted, so neither result is
        // shown.
        if (userId != null && !userId.isEmpty()) {
            boolean result = false;
            // Uses the selected index into the loaded sessions; the session's server is looked up
            // from its serverId value.
            Session session = activity.sessions[activity.selectedIndex];
            Server server = activity.mediaLibrary.getServer(session.serverId);
            // When a browserSession is already held, no new session is opened for this session's
            // server.
            if (activity.browserSession == null) {
                if (activity.serverApi.openSession(server, userId, useConnect, null)) {
                    activity.browserSession = server;
                }
            }
            if (activity.browserSession != null) {
                try {
                    // With resume set, playback starts at the item's stored position; otherwise it
                    // starts at 0.
                    long playPosition = resume ? activity.mediaItem.playPosition : 0l;
                    result = activity.serverApi.sendPlayCommand(session, activity.mediaItem, playPosition);
                } catch (Exception ex) {
                }
            }
            if (result) {
                activity.runOnUiThread(new OnPlaybackStartedRunnable(this));
            } else {
                activity.runOnUiThread(new PlaybackErrorRunnable(this));
            }
        }
    }
}
