package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.torlatra.nuvuefree.DisplayHelper;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * One media item (movie, episode, album, track, photo or clip), built from a cached row, a
 * MediaBrowser JSON item or a Plex XML element, and written back through putValuesSelective.
 * Dates are stored as epoch milliseconds; playPosition is in milliseconds for Plex and in ticks
 * for MediaBrowser.
 */
public class MediaItem {
    public final long rowId;
    public final long serverId;
    public final MediaType mediaType;
    public final String key;
    public final String title;
    public final String parentTitle;
    public final String grandparentTitle;
    public final String tagline;
    public final String summary;
    public final String contentRating;
    public final String thumb;
    /**
     * Only Plex episodes and tracks set this; MediaBrowser items leave it null, so getThumbUrl
     * falls back to thumb.
     */
    final String parentThumb;
    public final String art;
    public final int itemIndex;
    public final int parentIndex;
    public final int childCount;
    public final int percentPlayed;
    public final long duration;
    public final long playPosition;
    public final boolean played;
    public final long librarySectionId;
    public final String librarySectionTitle;
    final String sectionKey;
    final String seriesKey;
    final Date releaseDate;
    public final Date addedAt;
    public final Date lastViewedAt;
    public final boolean isNotified;

    /**
     * Taken from the Context when the item is built, so release dates keep that device's medium
     * format.
     */
    private final DateFormat dateFormat;

    /**
     * Reads the media columns of an item or now-playing row; a missing column gives 0, false or
     * null.
     */
    public MediaItem(Context context, Cursor cursor) {
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        rowId = num(cursor, "_id");
        serverId = num(cursor, "server_id");
        // A NULL or unrecognised media_type gives UNKNOWN.
        mediaType = type(str(cursor, "media_type"));
        key = str(cursor, "key");
        title = str(cursor, "title");
        parentTitle = str(cursor, "parent_title");
        grandparentTitle = str(cursor, "grandparent_title");
        tagline = str(cursor, "tagline");
        summary = str(cursor, "summary");
        contentRating = str(cursor, "content_rating");
        thumb = str(cursor, "thumb");
        parentThumb = str(cursor, "parent_thumb");
        art = str(cursor, "art");
        itemIndex = (int) num(cursor, "item_index");
        parentIndex = (int) num(cursor, "parent_index");
        childCount = (int) num(cursor, "child_count");
        percentPlayed = (int) num(cursor, "percent_played");
        duration = num(cursor, "duration");
        playPosition = num(cursor, "play_position");
        // Booleans are stored as integers; only exactly 1 counts as true.
        played = num(cursor, "played") == 1;
        librarySectionId = num(cursor, "library_section_id");
        librarySectionTitle = str(cursor, "library_section_title");
        sectionKey = str(cursor, "section_key");
        seriesKey = str(cursor, "series_key");
        // date() gives null for a SQL NULL rather than the epoch.
        releaseDate = date(cursor, "release_date");
        addedAt = date(cursor, "added_at");
        lastViewedAt = date(cursor, "last_viewed_at");
        isNotified = num(cursor, "notified") == 1;
    }

    /**
     * Builds an item from a MediaBrowser item; playState (a session's PlayState) and section may
     * be null. Types other than Movie, Episode, MusicAlbum, Audio, Photo and Video give UNKNOWN.
     */
    public MediaItem(Context context, JSONObject item, JSONObject playState, long serverId,
            Library section, Date scannedAt) {
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        rowId = 0;
        isNotified = false;
        this.serverId = serverId;

        // optString gives an empty string for a missing Type, so the comparisons never see null
        // and fall through to UNKNOWN.
        String type = item.optString("Type");
        if (type.equals("Movie"))
            mediaType = MediaType.MOVIE;
        else if (type.equals("Episode"))
            mediaType = MediaType.EPISODE;
        else if (type.equals("MusicAlbum"))
            mediaType = MediaType.ALBUM;
        else if (type.equals("Audio"))
            mediaType = MediaType.TRACK;
        else if (type.equals("Photo"))
            mediaType = MediaType.PHOTO;
        else if (type.equals("Video"))
            mediaType = MediaType.CLIP;
        else
            mediaType = MediaType.UNKNOWN;

        key = item.optString("Id", null);
        title = item.optString("Name", null);
        // Episodes show the series, tracks the artist and album, albums the artist.
        if (mediaType == MediaType.EPISODE) {
            grandparentTitle = item.optString("SeriesName", null);
            parentTitle = item.optString("SeasonName", null);
        } else if (mediaType == MediaType.TRACK) {
            grandparentTitle = item.optString("AlbumArtist", null);
            parentTitle = item.optString("Album", null);
        } else {
            grandparentTitle = null;
            // Albums and every other type put the album artist here, which getDisplayTitle shows
            // in front of album titles.
            parentTitle = item.optString("AlbumArtist", null);
        }
        JSONArray taglines = item.optJSONArray("Taglines");
        // Only the first tagline is kept.
        tagline = (taglines != null) ? taglines.optString(0, null) : null;
        summary = item.optString("Overview", null);
        contentRating = item.optString("OfficialRating", null);

        // thumb and art are the ids of the items whose Primary and Backdrop images are shown.
        if (item.has("SeriesPrimaryImageTag"))
            thumb = item.optString("SeriesId", null);
        else if (item.has("AlbumPrimaryImageTag"))
            thumb = item.optString("AlbumId", null);
        else
            thumb = key;
        parentThumb = null;
        JSONArray backdrops = item.optJSONArray("BackdropImageTags");
        // The item's own id when it has at least one backdrop, else the id of the item whose
        // backdrop it inherits.
        art = (backdrops != null && backdrops.length() > 0) ? key
                : item.optString("ParentBackdropItemId", null);

        itemIndex = item.optInt("IndexNumber");
        parentIndex = item.optInt("ParentIndexNumber");
        childCount = item.optInt("ChildCount");
        // MediaBrowser ticks are 100 ns, 10,000 per millisecond: 72,000,000,000 ticks give a
        // duration of 7,200,000 ms (two hours).
        long ticks = item.optLong("RunTimeTicks");
        duration = ticks / 10000;

        JSONObject userData = item.optJSONObject("UserData");
        // A live session's PlayState wins over the stored UserData position.
        if (playState != null) {
            // playPosition stays in ticks, so the percentage is taken against ticks, not duration:
            // 18,000,000,000 of 72,000,000,000 gives 25.
            playPosition = playState.optLong("PositionTicks");
            percentPlayed = (ticks > 0) ? (int) (playPosition * 100 / ticks) : 0;
        } else if (userData != null) {
            playPosition = userData.optLong("PlaybackPositionTicks");
            // The fraction is cut off: 42.9 gives 42.
            percentPlayed = (int) userData.optDouble("PlayedPercentage", 0);
        } else {
            playPosition = 0;
            percentPlayed = 0;
        }
        // Played comes only from UserData, even when playState is given.
        played = (userData != null) && userData.optBoolean("Played");

        if (section != null) {
            librarySectionId = section.key;
            librarySectionTitle = section.title;
            sectionKey = section.keyString;
        } else {
            librarySectionId = 0;
            librarySectionTitle = null;
            sectionKey = null;
        }
        seriesKey = item.optString("SeriesId", null);

        // Unlike the other two dates, a missing release date stays null instead of falling back to
        // scannedAt.
        releaseDate = isoDate(item, "PremiereDate", null);
        addedAt = isoDate(item, "DateCreated", scannedAt);
        // With no UserData, isoDate gets null and returns scannedAt.
        lastViewedAt = isoDate(userData, "LastPlayedDate", scannedAt);
    }

    /**
     * Reads the attributes of the current Plex element and leaves the parser where it is. The
     * library section comes from the element's own librarySectionID and librarySectionTitle.
     */
    public MediaItem(Context context, XmlPullParser xpp, long serverId, Date scannedAt) {
        // A missing or non-numeric librarySectionID becomes 0, which leaves sectionKey null.
        this(context, xpp, serverId, attr(xpp, "librarySectionID"),
                xpp.getAttributeValue(null, "librarySectionTitle"), scannedAt);
    }

    /**
     * Reads the attributes of the current Plex element (Video, Track, Photo or an album
     * Directory) and leaves the parser where it is. Dates in the XML are epoch seconds.
     */
    public MediaItem(Context context, XmlPullParser xpp, long serverId, long librarySectionId,
            String librarySectionTitle, Date scannedAt) {
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        rowId = 0;
        isNotified = false;
        this.serverId = serverId;

        // Plex type names must match the lowercase enum names, such as "episode"; any other value
        // or a missing attribute gives UNKNOWN.
        mediaType = type(xpp.getAttributeValue(null, "type"));

        key = xpp.getAttributeValue(null, "ratingKey");
        title = xpp.getAttributeValue(null, "title");
        parentTitle = xpp.getAttributeValue(null, "parentTitle");
        grandparentTitle = xpp.getAttributeValue(null, "grandparentTitle");
        tagline = xpp.getAttributeValue(null, "tagline");
        summary = xpp.getAttributeValue(null, "summary");
        contentRating = xpp.getAttributeValue(null, "contentRating");
        thumb = xpp.getAttributeValue(null, "thumb");
        // Episodes use the show poster and tracks the album cover.
        if (mediaType == MediaType.EPISODE)
            parentThumb = xpp.getAttributeValue(null, "grandparentThumb");
        else if (mediaType == MediaType.TRACK)
            parentThumb = xpp.getAttributeValue(null, "parentThumb");
        else
            parentThumb = null;
        art = xpp.getAttributeValue(null, "art");

        itemIndex = (int) attr(xpp, "index");
        parentIndex = (int) attr(xpp, "parentIndex");
        childCount = (int) attr(xpp, "leafCount");
        duration = attr(xpp, "duration");
        playPosition = attr(xpp, "viewOffset");
        // Plex duration and viewOffset are both milliseconds: 1,800,000 of 7,200,000 gives 25. A
        // zero or missing duration gives 0 instead of dividing by zero.
        percentPlayed = (duration > 0) ? (int) (playPosition * 100 / duration) : 0;
        // Any positive view count marks the item played; a missing count gives 0 and false.
        played = attr(xpp, "viewCount") > 0;

        this.librarySectionId = librarySectionId;
        this.librarySectionTitle = librarySectionTitle;
        // The section id as a decimal string; 0 means no section and gives null.
        sectionKey = (librarySectionId > 0) ? Long.toString(librarySectionId) : null;
        seriesKey = xpp.getAttributeValue(null, "grandparentRatingKey");

        String released = xpp.getAttributeValue(null, "originallyAvailableAt");
        releaseDate = (released != null) ? DisplayHelper.parseDate(released) : null;
        long seconds = attr(xpp, "addedAt");
        // Plex sends epoch seconds: 1,600,000,000 becomes 1,600,000,000,000 ms. A missing, zero or
        // non-numeric value takes scannedAt.
        addedAt = (seconds > 0) ? new Date(seconds * 1000) : scannedAt;
        seconds = attr(xpp, "lastViewedAt");
        lastViewedAt = (seconds > 0) ? new Date(seconds * 1000) : scannedAt;
    }

    /**
     * Joins two arrays in order. If either one is null the other is returned as is.
     */
    public static MediaItem[] concat(MediaItem[] first, MediaItem[] second) {
        // Returns an input array itself, not a copy, and null when both are null.
        if ((first == null) || (second == null))
            return (first != null) ? first : second;

        MediaItem[] total = new MediaItem[first.length + second.length];
        System.arraycopy(first, 0, total, 0, first.length);
        System.arraycopy(second, 0, total, first.length, second.length);
        return total;
    }

    /**
     * Puts the media columns; with skipIfNull, null texts and dates are left out so that they do
     * not overwrite stored details. The row flags (new, notified, ...) are never written here.
     */
    public void putValuesSelective(ContentValues values, boolean skipIfNull) {
        // Numbers and booleans are written even with skipIfNull, so a zero from a sparse source
        // overwrites the stored value.
        values.put("server_id", serverId);
        put(values, "key", key, skipIfNull);
        // Stored as the lowercase enum name, which type() reads back.
        values.put("media_type", mediaType.toString());
        put(values, "title", title, skipIfNull);
        put(values, "parent_title", parentTitle, skipIfNull);
        put(values, "grandparent_title", grandparentTitle, skipIfNull);
        put(values, "tagline", tagline, skipIfNull);
        put(values, "summary", summary, skipIfNull);
        put(values, "content_rating", contentRating, skipIfNull);
        put(values, "thumb", thumb, skipIfNull);
        put(values, "parent_thumb", parentThumb, skipIfNull);
        put(values, "art", art, skipIfNull);
        values.put("item_index", itemIndex);
        values.put("parent_index", parentIndex);
        values.put("child_count", childCount);
        values.put("percent_played", percentPlayed);
        values.put("duration", duration);
        values.put("play_position", playPosition);
        values.put("played", played);
        values.put("library_section_id", librarySectionId);
        put(values, "library_section_title", librarySectionTitle, skipIfNull);
        put(values, "section_key", sectionKey, skipIfNull);
        put(values, "series_key", seriesKey, skipIfNull);
        // Dates go in as epoch milliseconds, the form date() reads.
        put(values, "release_date", releaseDate, skipIfNull);
        put(values, "added_at", addedAt, skipIfNull);
        put(values, "last_viewed_at", lastViewedAt, skipIfNull);
    }

    /**
     * The title with the show, artist or album in front, as one line.
     */
    public String getDisplayTitle() {
        // Episodes and tracks lead with grandparentTitle, albums and photos with parentTitle, e.g.
        // "Show - Pilot".
        String parent;
        switch (mediaType) {
            case EPISODE:
            case TRACK:
                parent = grandparentTitle;
                break;
            case ALBUM:
            case PHOTO:
                parent = parentTitle;
                break;
            default:
                parent = null;
                break;
        }
        // An empty parent is treated like a missing one.
        return (parent != null && !parent.isEmpty()) ? parent + " - " + title : title;
    }

    /**
     * The release date in the device's medium date format, or null when unknown.
     */
    public String getReleaseDate() {
        return (releaseDate != null) ? dateFormat.format(releaseDate) : null;
    }

    /**
     * The duration as [H:]MM:SS, or null when unknown.
     */
    public String getDurationText() {
        // duration is in milliseconds and formatElapsedTime takes seconds: 3,725,000 ms gives
        // "1:02:05".
        return (duration > 0) ? DateUtils.formatElapsedTime(duration / 1000) : null;
    }

    /**
     * The Plex image path of the poster: the show's for episodes, the album's for tracks.
     */
    public String getThumbUrl() {
        // An empty parentThumb counts as absent, so thumb is used.
        return (parentThumb != null && !parentThumb.isEmpty()) ? parentThumb : thumb;
    }

    /**
     * Matches on the lowercase toString form; null or an unknown name gives UNKNOWN.
     */
    private static MediaType type(String name) {
        for (MediaType type : MediaType.values()) {
            if (type.toString().equals(name))
                return type;
        }
        return MediaType.UNKNOWN;
    }

    /**
     * A missing attribute (null) or non-numeric text such as "1.5" makes parseLong throw, and the
     * result is 0.
     */
    private static long attr(XmlPullParser xpp, String name) {
        try {
            return Long.parseLong(xpp.getAttributeValue(null, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Falls back when json is null, the field is missing, or parsing yields null.
     */
    private static Date isoDate(JSONObject json, String name, Date fallback) {
        String value = (json != null) ? json.optString(name, null) : null;
        Date date = (value != null) ? DisplayHelper.parseIsoDate(value) : null;
        return (date != null) ? date : fallback;
    }

    private static String str(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for a column the query did not select.
        return (index != -1) ? cursor.getString(index) : null;
    }

    private static long num(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getLong(index) : 0;
    }

    private static Date date(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A SQL NULL gives null, not the 1970 epoch.
        return (index != -1 && !cursor.isNull(index)) ? new Date(cursor.getLong(index)) : null;
    }

    private static void put(ContentValues values, String column, String value, boolean skipIfNull) {
        // Without skipIfNull, a null value is written and clears the column.
        if (value != null || !skipIfNull)
            values.put(column, value);
    }

    private static void put(ContentValues values, String column, Date value, boolean skipIfNull) {
        if (value != null || !skipIfNull)
            values.put(column, (value != null) ? Long.valueOf(value.getTime()) : null);
    }
}
