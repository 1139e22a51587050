/*
 * Holds one library section of a media server as an immutable record, built from one of three
 * sources: a database cursor row, the current XML element of a pull parser, or a JSON directory
 * object. The XML path fills the numeric key and leaves keyString null, while the JSON path does
 * the reverse, so a section built from either carries only one of the two identifiers. Each source
 * uses its own type names, and each constructor maps them onto MediaType values. toContentValues
 * writes back the columns the cursor constructor reads, except _id and monitored.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Library {
    public final long rowId;
    public final long serverId;
    public final long key;
    public final String keyString;
    public final MediaType type;
    public final String title;
    public final Date scannedAt;
    public final boolean monitored;
    
    /**
     * Each column is read only when the cursor's projection contains it. A missing column falls
     * back to 0, null or false instead of throwing, so a narrow projection still yields a record
     * with those fields at their defaults.
     */
    public Library(Cursor cursor) {
        int columnIndex;
        
        if ((columnIndex = cursor.getColumnIndex("_id")) != -1)
            rowId = cursor.getLong(columnIndex);
        else
            rowId = 0;
        
        if ((columnIndex = cursor.getColumnIndex("server_id")) != -1)
            this.serverId = cursor.getLong(columnIndex);
        else
            this.serverId = 0;
        
        if ((columnIndex = cursor.getColumnIndex("key")) != -1)
            key = cursor.getLong(columnIndex);
        else
            key = 0;
        
        if ((columnIndex = cursor.getColumnIndex("key_string")) != -1)
            keyString = cursor.getString(columnIndex);
        else
            keyString = null;
        
        if ((columnIndex = cursor.getColumnIndex("type")) != -1) {
            String typeString = cursor.getString(columnIndex);
            
            // Stored names episode, movie, album, photo and mixed are recognised, and any other
            // string becomes UNKNOWN.
            if (typeString.equals("episode"))
                type = MediaType.EPISODE;
            else if (typeString.equals("movie"))
                type = MediaType.MOVIE;
            else if (typeString.equals("album"))
                type = MediaType.ALBUM;
            else if (typeString.equals("photo"))
                type = MediaType.PHOTO;
            else if (typeString.equals("mixed"))
                type = MediaType.MIXED;
            else
                type = MediaType.UNKNOWN;
        } else
            type = MediaType.UNKNOWN;
        
        if ((columnIndex = cursor.getColumnIndex("title")) != -1)
            title = cursor.getString(columnIndex);
        else
            title = null;
        
        // The stored value is taken as epoch milliseconds, the same form toContentValues writes
        // with getTime().
        if ((columnIndex = cursor.getColumnIndex("scanned_at")) != -1)
            scannedAt = new Date(cursor.getLong(columnIndex));
        else
            scannedAt = null;
        
        // Only the integer 1 counts as monitored, so 0 or any other value reads as false.
        if ((columnIndex = cursor.getColumnIndex("monitored")) != -1)
            monitored = (cursor.getInt(columnIndex) == 1);
        else
            monitored = false;
    }
    
    /**
     * Reads attributes of the parser's current start tag only and does not advance it. rowId stays
     * 0 because the record has not been stored yet.
     */
    public Library(XmlPullParser xpp, long serverId, Date scannedAt) {
        rowId = 0;
        
        this.serverId = serverId;
        
        keyString = null;
        
        title = xpp.getAttributeValue(null, "title");
        
        this.scannedAt = scannedAt;
        
        this.monitored = false;
        
        String typeString = xpp.getAttributeValue(null, "type");
        
        // Both album and artist sections map to ALBUM, and show maps to EPISODE.
        if (typeString.equals("show"))
            type = MediaType.EPISODE;
        else if (typeString.equals("movie"))
            type = MediaType.MOVIE;
        else if (typeString.equals("album"))
            type = MediaType.ALBUM;
        else if (typeString.equals("artist"))
            type = MediaType.ALBUM;
        else
            type = MediaType.UNKNOWN;
        
        long keyLong;
        
        // Long.parseLong throws NumberFormatException for a null or non-numeric string, so a
        // missing key attribute or one like "abc" leaves key at 0.
        try {
            keyLong = Long.parseLong(xpp.getAttributeValue(null, "key"));
        } catch (NumberFormatException e) {
            keyLong = 0;
        }
        
        key = keyLong;
    }
    
    /**
     * The section id is kept as the string Id, and the numeric key stays 0.
     */
    public Library(JSONObject directory, long serverId, Date scannedAt) {
        rowId = 0;
        
        this.serverId = serverId;
        
        key = 0;
        
        keyString = directory.optString("Id", null);
        
        title = directory.optString("Name", null);
        
        this.scannedAt = scannedAt;
        
        this.monitored = false;
        
        String typeString = directory.optString("CollectionType", null);
        
        // A missing CollectionType gives MIXED while an unrecognised one gives UNKNOWN. For
        // example, "tvshows" gives EPISODE and "boxsets" gives UNKNOWN.
        if (typeString != null) {
            if (typeString.equals("tvshows"))
                type = MediaType.EPISODE;
            else if (typeString.equals("movies"))
                type = MediaType.MOVIE;
            else if (typeString.equals("music"))
                type = MediaType.ALBUM;
            else
                type = MediaType.UNKNOWN;
        } else
            type = MediaType.MIXED;
    }
    
    /**
     * _id and monitored are left out, so an update made with these values does not change them.
     * scannedAt must be non-null here, or getTime() throws.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        
        values.put("server_id", serverId);
        values.put("key", key);
        values.put("key_string", keyString);
        values.put("type", type.toString());
        values.put("title", title);
        values.put("scanned_at", scannedAt.getTime());
        
        return values;
    }
}
