/*
 * Holds one active playback as an immutable record: the MediaItem being played, plus who is
 * playing it, on which player, whether it is paused, and how the stream is transcoded. It is
 * loaded from a cursor row, whose columns also feed the MediaItem, or built from a JSON session
 * with NowPlayingItem, PlayState and TranscodingInfo parts. It can also be built from an XML media
 * element, whose child tags are read by moving the parser forward. The isNew, notified and stale
 * flags come only from the cursor and start false for parsed sessions. toContentValues merges the
 * media item's columns with the session's own into one set of values.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PlaybackSession {
    public final long rowId;
    public final MediaItem media;
    
    /**
     * These three flags come only from stored rows, and the parsing constructors set them all to
     * false.
     */
    public final boolean isNew;
    public final boolean notified;
    public final boolean stale;
    
    public final String sessionKey;
    public final String userName;
    public final String userThumb;
    public final String playerName;
    public final String playerProduct;
    public final String playerPlatform;
    public final boolean paused;
    
    /**
     * In both parsing constructors, transcoded is true when video, audio or both are transcoded.
     */
    public final boolean transcoded;
    public final boolean transcodedVideo;
    public final boolean transcodedAudio;
    public final String mediaContainer;
    public final String videoCodec;
    public final int videoWidth;
    public final int videoHeight;
    public final String audioCodec;
    public final int audioChannels;
    
    /**
     * The JSON constructor sets this only for TRACK media, while the XML constructor always sets
     * it to true.
     */
    public final boolean itemComplete;
    
    public final Date scannedAt;
    
    /**
     * The MediaItem reads the same cursor first, so the row must hold the media columns alongside
     * the session columns. Session columns missing from the projection fall back to 0, null or
     * false.
     */
    public PlaybackSession(Context context, Cursor cursor) {
        media = new MediaItem(context, cursor);
        
        int columnIndex;
        
        if ((columnIndex = cursor.getColumnIndex("_id")) != -1)
            rowId = cursor.getLong(columnIndex);
        else
            rowId = 0;
        
        // For each flag column, only the integer 1 reads as true.
        if ((columnIndex = cursor.getColumnIndex("new")) != -1)
            isNew = (cursor.getInt(columnIndex) == 1);
        else
            isNew = false;
        
        if ((columnIndex = cursor.getColumnIndex("notified")) != -1)
            notified = (cursor.getInt(columnIndex) == 1);
        else
            notified = false;
        
        if ((columnIndex = cursor.getColumnIndex("stale")) != -1)
            stale = (cursor.getInt(columnIndex) == 1);
        else
            stale = false;
        
        if ((columnIndex = cursor.getColumnIndex("session_key")) != -1)
            sessionKey = cursor.getString(columnIndex);
        else
            sessionKey = null;
        
        if ((columnIndex = cursor.getColumnIndex("username")) != -1)
            userName = cursor.getString(columnIndex);
        else
            userName = null;
        
        if ((columnIndex = cursor.getColumnIndex("user_thumb")) != -1)
            userThumb = cursor.getString(columnIndex);
        else
            userThumb = null;
        
        if ((columnIndex = cursor.getColumnIndex("player_name")) != -1)
            playerName = cursor.getString(columnIndex);
        else
            playerName = null;
        
        if ((columnIndex = cursor.getColumnIndex("player_product")) != -1)
            playerProduct = cursor.getString(columnIndex);
        else
            playerProduct = null;
        
        if ((columnIndex = cursor.getColumnIndex("player_platform")) != -1)
            playerPlatform = cursor.getString(columnIndex);
        else
            playerPlatform = null;
        
        if ((columnIndex = cursor.getColumnIndex("paused")) != -1)
            paused = (cursor.getInt(columnIndex) == 1);
        else
            paused = false;
        
        if ((columnIndex = cursor.getColumnIndex("transcoded")) != -1)
            this.transcoded = (cursor.getInt(columnIndex) == 1);
        else
            this.transcoded = false;
        
        if ((columnIndex = cursor.getColumnIndex("transcoded_video")) != -1)
            transcodedVideo = (cursor.getInt(columnIndex) == 1);
        else
            transcodedVideo = false;
        
        if ((columnIndex = cursor.getColumnIndex("transcoded_audio")) != -1)
            transcodedAudio = (cursor.getInt(columnIndex) == 1);
        else
            transcodedAudio = false;
        
        if ((columnIndex = cursor.getColumnIndex("media_container")) != -1)
            mediaContainer = cursor.getString(columnIndex);
        else
            mediaContainer = null;
        
        if ((columnIndex = cursor.getColumnIndex("video_codec")) != -1)
            videoCodec = cursor.getString(columnIndex);
        else
            videoCodec = null;
        
        // Missing dimension or channel columns read as 0.
        if ((columnIndex = cursor.getColumnIndex("video_width")) != -1)
            videoWidth = cursor.getInt(columnIndex);
        else
            videoWidth = 0;
        
        if ((columnIndex = cursor.getColumnIndex("video_height")) != -1)
            videoHeight = cursor.getInt(columnIndex);
        else
            videoHeight = 0;
        
        if ((columnIndex = cursor.getColumnIndex("audio_codec")) != -1)
            audioCodec = cursor.getString(columnIndex);
        else
            audioCodec = null;
        
        if ((columnIndex = cursor.getColumnIndex("audio_channels")) != -1)
            audioChannels = cursor.getInt(columnIndex);
        else
            audioChannels = 0;
        
        if ((columnIndex = cursor.getColumnIndex("item_complete")) != -1)
            this.itemComplete = (cursor.getInt(columnIndex) == 1);
        else
            this.itemComplete = false;
        
        if ((columnIndex = cursor.getColumnIndex("scanned_at")) != -1)
            scannedAt = new Date(cursor.getLong(columnIndex));
        else
            scannedAt = null;
    }
    
    public PlaybackSession(Context context, JSONObject session,
            long serverId, Date scannedAt) {
        // optJSONObject returns null for any absent part, and every later use checks for that.
        JSONObject nowPlaying = session.optJSONObject("NowPlayingItem");
        JSONObject playState = session.optJSONObject("PlayState");
        JSONObject transcodingInfo = session.optJSONObject("TranscodingInfo");
        
        rowId = 0;
        
        this.isNew = false;
        this.notified = false;
        this.stale = false;
        
        // optString without a fallback returns an empty string rather than null when the field is
        // absent.
        this.sessionKey = session.optString("Id");
        
        // Without NowPlayingItem the media stays null, and toContentValues then writes no media
        // columns.
        if (nowPlaying != null)
            this.media = new MediaItem(context, nowPlaying, playState,
                    serverId, null, scannedAt);
        else
            this.media = null;
        
        this.userName = session.optString("UserName");
        // The JSON session has no source for a user thumbnail or player platform, so both stay
        // null.
        this.userThumb = null;
        
        this.playerName = session.optString("DeviceName");
        this.playerProduct = session.optString("Client");
        this.playerPlatform = null;
        
        // A missing PlayState or IsPaused field counts as not paused.
        this.paused = (playState != null)
                ? playState.optBoolean("IsPaused", false)
                : false;
        
        int videoWidth = 0;
        int videoHeight = 0;
        
        int audioChannels = 0;
        
        String mediaContainer = null;
        String videoCodec = null;
        String audioCodec = null;
        
        // Check for transcoding.
        boolean transcodedVideo = false;
        boolean transcodedAudio = false;
        
        // Without TranscodingInfo all stream fields stay at 0 or null, and the session counts as
        // not transcoded.
        if (transcodingInfo != null) {
            // The default of true means a missing IsVideoDirect counts as direct play. Only an
            // explicit false, negated here, marks video as transcoded, and audio is handled the
            // same way.
            transcodedVideo = !transcodingInfo.optBoolean("IsVideoDirect",
                    true);
            
            transcodedAudio = !transcodingInfo.optBoolean("IsAudioDirect",
                    true);
            
            // Missing string fields become empty strings and missing numbers become 0, because
            // optString and optInt are used without fallbacks.
            mediaContainer = transcodingInfo.optString("Container");
            
            videoCodec = transcodingInfo.optString("VideoCodec");
            videoWidth = transcodingInfo.optInt("Width");
            videoHeight = transcodingInfo.optInt("Height");
            
            audioCodec = transcodingInfo.optString("AudioCodec");
            audioChannels = transcodingInfo.optInt("AudioChannels");
        }
        
        this.transcoded = (transcodedVideo || transcodedAudio);
        
        this.transcodedVideo = transcodedVideo;
        this.transcodedAudio = transcodedAudio;
        
        this.mediaContainer = mediaContainer;
        
        this.videoCodec = videoCodec;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        
        this.audioCodec = audioCodec;
        this.audioChannels = audioChannels;
        
        // The null check keeps this.media from being dereferenced when nothing is playing. Only a
        // TRACK counts as complete, so an episode session gets false.
        this.itemComplete = ((nowPlaying != null)
                && (this.media.mediaType == MediaType.TRACK));
        
        this.scannedAt = scannedAt;
    }
    
    /**
     * The MediaItem is built from the parser before the loop below moves the parser on. The loop
     * then collects user, player and transcode details into locals, which are assigned to the
     * final fields once parsing ends or fails.
     */
    public PlaybackSession(Context context, XmlPullParser xpp,
            long serverId, Date scannedAt) {
        rowId = 0;
        
        this.isNew = false;
        this.notified = false;
        this.stale = false;
        
        this.sessionKey = xpp.getAttributeValue(null, "sessionKey");
        
        this.media = new MediaItem(context, xpp, serverId, scannedAt);
        
        String userName = null;
        String userThumb = null;
        
        String playerName = null;
        String playerProduct = null;
        String playerPlatform = null;
        
        boolean paused = false;
        
        boolean transcodedVideo = false;
        boolean transcodedAudio = false;
        String mediaContainer = null;
        String videoCodec = null;
        int videoWidth = 0;
        int videoHeight = 0;
        String audioCodec = null;
        int audioChannels = 0;
        
        // Parse the user info, player info and transcoding status.
        try {
            // Walks forward through child tags until the closing Video or Track tag, or the end of
            // the document. The parser is left on that end tag.
            for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT;
                    event = xpp.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    
                    // If a tag appears more than once, later values overwrite earlier ones.
                    if (tag.equals("User")) {
                        userName = xpp.getAttributeValue(null, "title");
                        userThumb = xpp.getAttributeValue(null, "thumb");
                    } else if (tag.equals("Player")) {
                        playerName = xpp.getAttributeValue(null, "title");
                        playerProduct = xpp.getAttributeValue(null, "product");
                        playerPlatform = xpp.getAttributeValue(null, "platform");
                        
                        String playerState = xpp.getAttributeValue(null, "state");
                        
                        // paused is only ever set to true here, so once any Player tag reports
                        // paused it stays true.
                        if ((playerState != null)
                                && playerState.equals("paused"))
                            paused = true;
                    } else if (tag.equals("TranscodeSession")) {
                        // The comparison ignores case, so "Transcode" counts. Any other decision,
                        // or none at all, leaves the flag false.
                        String decision = xpp.getAttributeValue(null, "videoDecision");
                        
                        if ((decision != null)
                                && decision.equalsIgnoreCase("transcode"))
                            transcodedVideo = true;
                        
                        decision = xpp.getAttributeValue(null, "audioDecision");
                        
                        if ((decision != null)
                                && decision.equalsIgnoreCase("transcode"))
                            transcodedAudio = true;
                        
                        mediaContainer = xpp.getAttributeValue(null, "container");
                        
                        videoCodec = xpp.getAttributeValue(null, "videoCodec");
                        audioCodec = xpp.getAttributeValue(null, "audioCodec");
                        
                        // Width and height.
                        try {
                            // Integer.parseInt throws NumberFormatException for null or
                            // non-numeric text, so a missing width becomes 0 and "1920" becomes
                            // 1920.
                            videoWidth = Integer.parseInt(xpp.getAttributeValue(null, "width"));
                        } catch (NumberFormatException e) {
                            videoWidth = 0;
                        }
                        
                        try {
                            videoHeight = Integer.parseInt(xpp.getAttributeValue(null, "height"));
                        } catch (NumberFormatException e) {
                            videoHeight = 0;
                        }
                        
                        // Audio channels.
                        try {
                            audioChannels = Integer.parseInt(xpp.getAttributeValue(
                                    null, "audioChannels"));
                        } catch (NumberFormatException e) {
                            audioChannels = 0;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();
                    
                    // Stop at the end of the media element.
                    if (tag.equals("Video") || tag.equals("Track"))
                        break;
                }
            }
        } catch (Exception e) {
            // Keep whatever was parsed so far.
        }
        
        // The locals hold their initial defaults for anything not found before the loop ended or
        // an exception stopped it.
        this.userName = userName;
        this.userThumb = userThumb;
        
        this.playerName = playerName;
        this.playerProduct = playerProduct;
        this.playerPlatform = playerPlatform;
        
        this.paused = paused;
        
        this.transcoded = (transcodedVideo || transcodedAudio);
        
        this.transcodedVideo = transcodedVideo;
        this.transcodedAudio = transcodedAudio;
        
        this.mediaContainer = mediaContainer;
        
        this.videoCodec = videoCodec;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        
        this.audioCodec = audioCodec;
        this.audioChannels = audioChannels;
        
        // XML sessions are always marked complete, unlike JSON sessions, which are marked complete
        // only for tracks.
        this.itemComplete = true;
        
        this.scannedAt = scannedAt;
    }
    
    /**
     * skipIfNull is passed only to the media item. The session's own fields are always put,
     * including nulls, so an update with these values clears them.
     */
    public ContentValues toContentValues(boolean skipIfNull) {
        ContentValues values = new ContentValues();
        
        if (media != null)
            media.putValuesSelective(values, skipIfNull);
        
        // Only stale is written among the three flags, so an update leaves the stored new and
        // notified values as they were.
        values.put("stale", stale);
        
        values.put("session_key", sessionKey);
        values.put("username", userName);
        values.put("user_thumb", userThumb);
        values.put("player_name", playerName);
        values.put("player_product", playerProduct);
        values.put("player_platform", playerPlatform);
        values.put("paused", paused);
        
        values.put("transcoded", transcoded);
        values.put("transcoded_video", transcodedVideo);
        values.put("transcoded_audio", transcodedAudio);
        values.put("media_container", mediaContainer);
        values.put("video_codec", videoCodec);
        values.put("video_width", videoWidth);
        values.put("video_height", videoHeight);
        values.put("audio_codec", audioCodec);
        values.put("audio_channels", audioChannels);
        
        // scannedAt must be non-null here, or getTime() throws.
        values.put("scanned_at", scannedAt.getTime());
        
        return values;
    }
}
