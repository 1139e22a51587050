/*
 * Holds a user's profile fields, which are read from a cursor or parsed from a MediaBrowser JSON
 * user object, and toContentValues turns them into column values.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class UserProfile {
    public final long rowId;
    public final ServerType serverType;
    public final String name;
    public final String username;
    public final String userId;
    public final String email;
    public final String thumbUrl;

    /**
     * Each column is optional; a missing one leaves rowId at 0, serverType at UNKNOWN and the
     * strings null.
     */
    public UserProfile(Cursor c) {
        int columnIndex = c.getColumnIndex("_id");
        if(columnIndex != -1) {
            rowId = c.getLong(columnIndex);
        } else {
            rowId = 0;
        }
        
        columnIndex = c.getColumnIndex("server_type");
        if(columnIndex != -1) {
            String value = c.getString(columnIndex);
            // Only the exact strings "mediabrowser" and "plex" are recognised; any other text
            // gives UNKNOWN.
            if(value.equals("mediabrowser")) {
                serverType = ServerType.MEDIABROWSER;
            } else if(value.equals("plex")) {
                serverType = ServerType.PLEX;
            } else {
                serverType = ServerType.UNKNOWN;
            }
        } else {
            serverType = ServerType.UNKNOWN;
        }
        
        columnIndex = c.getColumnIndex("name");
        if(columnIndex != -1) {
            name = c.getString(columnIndex);
        } else {
            name = null;
        }
        
        columnIndex = c.getColumnIndex("username");
        if(columnIndex != -1) {
            username = c.getString(columnIndex);
        } else {
            username = null;
        }
        
        columnIndex = c.getColumnIndex("userid");
        if(columnIndex != -1) {
            userId = c.getString(columnIndex);
        } else {
            userId = null;
        }
        
        columnIndex = c.getColumnIndex("email");
        if(columnIndex != -1) {
            email = c.getString(columnIndex);
        } else {
            email = null;
        }
        
        columnIndex = c.getColumnIndex("thumb");
        if(columnIndex != -1) {
            thumbUrl = c.getString(columnIndex);
        } else {
            thumbUrl = null;
        }
    }
    
    /**
     * Maps the JSON keys DisplayName to name, Name to username, Id to userId, Email to email and
     * ImageUrl to thumbUrl; the null fallback leaves a field null when its key is absent. The
     * server type is always MEDIABROWSER.
     */
    public UserProfile(JSONObject j) {
        rowId = 0;
        serverType = ServerType.MEDIABROWSER;
        name = j.optString("DisplayName", null);
        username = j.optString("Name", null);
        userId = j.optString("Id", null);
        email = j.optString("Email", null);
        thumbUrl = j.optString("ImageUrl", null);
    }

    public ContentValues toContentValues() {
        // rowId is not written, and serverType is stored as its toString text for the Cursor
        // constructor to match.
        ContentValues cv = new ContentValues();
        cv.put("server_type", serverType.toString());
        cv.put("name", name);
        cv.put("username", username);
        cv.put("userid", userId);
        cv.put("email", email);
        cv.put("thumb", thumbUrl);
        
        return cv;
    }
}
