/*
 * Fetches full details for a now-playing session's media item on a background thread, then hands
 * the outcome to the UI thread. The owning fragment supplies the database, server API and the
 * progress dialog it showed before starting this thread. On success the session is updated in the
 * store; on failure an error toast is queued. In both cases a details-screen open is queued
 * afterwards, so the toast runs before the activity starts.
 */
package com.torlatra.nuvuefree.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.cache.PlaybackSession;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.MediaItem;

class ItemDetailsThread extends Thread {
    final RecentListFragment owner;

    private final PlaybackSession session;
    private final View view;
    private final long id;

    ItemDetailsThread(RecentListFragment owner, PlaybackSession session, View view, long id) {

        this.owner = owner;
        this.session = session;
        this.view = view;
        this.id = id;
    }

    @Override
    public void run() {
        MediaItem mediaItem = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.getActivity());
        // The stored user id preference is passed as the access token; it is null when unset.
        String accessToken = pref.getString(owner.getString(R.string.pref_mediabrowser_userid), null);
        boolean enhancedId = pref.getBoolean(owner.getString(R.string.pref_mediabrowser_login_connect),
                false);
        Server playingServer = owner.mediaStore.getServer(session.media.serverId);
        // Details come only from a media-browser server whose session opens; any other case leaves
        // mediaItem null and ends in the error toast.
        if ((playingServer != null) && (playingServer.type == ServerType.MEDIABROWSER) &&
                (owner.mediaBrowser.openSession(playingServer, accessToken, enhancedId,
                        null))) {
            try {
                mediaItem = owner.mediaBrowser.getItemById(playingServer, session.media.key);
            } catch (Exception e) {
            }
            // Reached whether or not getItemById threw, because the exception is caught above.
            owner.mediaBrowser.releaseSession(playingServer);
        }
        if (owner.progressDialog != null) {
            owner.progressDialog.dismiss();
            owner.progressDialog = null;
        }
        // The activity is gone if the user left the screen while the item was fetched.
        Activity activity = owner.getActivity();
        if (mediaItem != null) {
            owner.mediaStore.updateNowPlayingItem(session, mediaItem);
        } else if (activity != null) {
            activity.runOnUiThread(new ErrorToastRunnable(this));
        }
        // Details open even on failure, after the toast, unless the screen was left.
        if (activity != null) {
            activity.runOnUiThread(new OpenDetailsRunnable(this, view, id));
        }
    }
}
