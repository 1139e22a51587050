/*
 * Sends one play-state command to the selected media-browser session in the background and shows
 * an error toast when it fails. The activity's browserSession keeps the opened server, so later
 * tasks skip opening again.
 */
package com.torlatra.nuvuefree;

import android.os.AsyncTask;
import android.widget.Toast;

import com.torlatra.nuvuefree.api.MediaBrowserPlayState;
import com.torlatra.nuvuefree.cache.Server;

class MediaBrowserPlayStateTask extends AsyncTask<MediaBrowserPlayState, Void, Boolean> {
    final MediaDetailsActivity activity;

    MediaBrowserPlayStateTask(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(MediaBrowserPlayState... states) {
        boolean result = false;
        String userId = activity.preferences.getString(activity.getString(R.string.pref_mediabrowser_userid), null);
        boolean useConnect = activity.preferences.getBoolean(activity.getString(R.string.pref_mediabrowser_login_connect), false);
        // Exactly one state and a stored user id are required; otherwise the task returns false
        // and the error toast appears.
        if (states.length == 1 && userId != null && !userId.isEmpty()) {
            Server server = activity.mediaLibrary.getServer(activity.sessions[activity.selectedIndex].serverId);
            // A session is opened only when none is held; a failed open leaves browserSession null
            // and skips the command.
            if (activity.browserSession == null) {
                if (activity.serverApi.openSession(server, userId, useConnect, null)) {
                    activity.browserSession = server;
                }
            }
            if (activity.browserSession != null) {
                try {
                    // An exception from the command leaves the result false.
                    result = activity.serverApi.sendPlaystateCommand(activity.sessions[activity.selectedIndex], states[0]);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    protected void showResult(Boolean result) {
        if (!result) {
            Toast.makeText(activity.getBaseContext(), R.string.error_setting_play_state, Toast.LENGTH_SHORT).show();
        }
    }
}
