/*
 * Reads one remote session from a JSON object into final fields, flattening the nested PlayState
 * and NowPlayingItem objects and copying PlayableMediaTypes into a String array. Missing keys give
 * null strings and false booleans, so callers must check for null before using ids, names or media
 * types.
 */
package com.torlatra.nuvuefree.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of one remote session parsed from JSON, with serverId supplied by the caller, not
 * read from the object.
 */
public class Session {
    final ServerApi client;

    public final String id;
    public final long serverId;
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

    public Session(ServerApi c, JSONObject session, long serverId) {
        JSONArray pmt;
        JSONObject playState;
        JSONObject nowPlayingItem;

        this.client = c;

        this.id = session.optString("Id", null);
        this.serverId = serverId;
        this.userId = session.optString("UserId", null);
        this.clientName = session.optString("Client", null);
        this.applicationVersion = session.optString("ApplicationVersion", null);
        this.deviceName = session.optString("DeviceName", null);
        this.deviceId = session.optString("DeviceId", null);
        this.supportsRemoteControl = session.optBoolean("SupportsRemoteControl", false);

        // Each of these three parts is optional: a missing key, or a value of the wrong JSON kind,
        // gives null and is handled below.
        pmt = session.optJSONArray("PlayableMediaTypes");
        playState = session.optJSONObject("PlayState");
        nowPlayingItem = session.optJSONObject("NowPlayingItem");

        if (pmt != null) {
            // The copy has exactly as many slots as the JSON array, filled in the same order.
            this.playableMediaTypes = new String[pmt.length()];
            for (int a = 0; a < pmt.length(); a++)
                this.playableMediaTypes[a] = pmt.optString(a, null);
        }
        else
            this.playableMediaTypes = null;

        // Without a PlayState both flags default to false, so such a session reads as not paused
        // and not seekable.
        if (playState != null) {
            this.canSeek = playState.optBoolean("CanSeek", false);
            this.isPaused = playState.optBoolean("IsPaused", false);
        }
        else {
            this.canSeek = false;
            this.isPaused = false;
        }

        // nowPlayingName and nowPlayingId are both null when NowPlayingItem is absent, which is
        // how an idle session shows.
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
