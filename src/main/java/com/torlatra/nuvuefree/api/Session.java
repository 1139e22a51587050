package com.torlatra.nuvuefree.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of one remote session parsed from JSON, with lastActivity supplied by the caller, not
 * read from the object.
 */
public class Session {
    final ServerApi client;

    public final String id;
    public final long lastActivity;
    public final String userId;
    public final String clientName;
    public final String applicationVersion;
    public final String deviceName;
    public final String deviceId;
    public final boolean supportsRemoteControl;
    public final String[] playableMediaTypes;
    public final boolean canSeek;
    public final boolean isPaused;
    public final String nowPlayingName;
    public final String nowPlayingId;

    public Session(ServerApi c, JSONObject sessin, long lastActivity) {
        JSONArray pmt;
        JSONObject playState;
        JSONObject nowPlayingItem;

        this.client = c;

        this.id = sessin.optString("Id", null);
        this.lastActivity = lastActivity;
        this.userId = sessin.optString("UserId", null);
        this.clientName = sessin.optString("Client", null);
        this.applicationVersion = sessin.optString("ApplicationVersion", null);
        this.deviceName = sessin.optString("DeviceName", null);
        this.deviceId = sessin.optString("DeviceId", null);
        this.supportsRemoteControl = sessin.optBoolean("SupportsRemoteControl", false);

        pmt = sessin.optJSONArray("PlayableMediaTypes");
        playState = sessin.optJSONObject("PlayState");
        nowPlayingItem = sessin.optJSONObject("NowPlayingItem");

        // A missing PlayableMediaTypes array gives null, not an empty array; non-string entries
        // become null elements.
        if (pmt != null) {
            this.playableMediaTypes = new String[pmt.length()];
            for (int a = 0; a < pmt.length(); a++)
                this.playableMediaTypes[a] = pmt.optString(a, null);
        }
        else
            this.playableMediaTypes = null;

        // A missing PlayState reads as neither seekable nor paused.
        if (playState != null) {
            this.canSeek = playState.optBoolean("CanSeek", false);
            this.isPaused = playState.optBoolean("IsPaused", false);
        }
        else {
            this.canSeek = false;
            this.isPaused = false;
        }

        // Without a NowPlayingItem nothing is playing, and both now-playing fields are null.
        if (nowPlayingItem != null) {
            this.nowPlayingName = nowPlayingItem.optString("Name", null);
            this.nowPlayingId  = nowPlayingItem.optString("Id", null);
        }
        else {
            this.nowPlayingName = null;
            this.nowPlayingId  = null;
        }
    }
}
