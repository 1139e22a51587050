/*
 * Holds one notification row. It is built from a cursor, from a shared user, from the account's
 * identity, or as an app message, and toContentValues turns it back into column values. The Cursor
 * constructor and toContentValues use the same column names, so a message written and read back
 * keeps its fields, apart from rowId, which only the cursor supplies.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import com.torlatra.nuvuefree.Identity;

public class NotificationMessage {
    public final long rowId;
    public final ServerType serverType;
    public final String username;
    public final String userId;
    public final String thumbUrl;
    public final String message;
    public final Date time;
    public final boolean isNew;
    public final boolean isRead;

    /**
     * Each column is optional: a missing one leaves the field at 0, null, false or UNKNOWN instead
     * of failing.
     */
    public NotificationMessage(Cursor c) {
        int columnIndex = c.getColumnIndex("_id");
        if(columnIndex != -1) {
            rowId = c.getLong(columnIndex);
        } else {
            rowId = 0;
        }
        
        columnIndex = c.getColumnIndex("server_type");
        if(columnIndex != -1) {
            String value = c.getString(columnIndex);
            // Only the exact strings "mediabrowser" and "plex" map to a server type; any other
            // text gives UNKNOWN.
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
        
        columnIndex = c.getColumnIndex("thumb");
        if(columnIndex != -1) {
            thumbUrl = c.getString(columnIndex);
        } else {
            thumbUrl = null;
        }
        
        columnIndex = c.getColumnIndex("message");
        if(columnIndex != -1) {
            message = c.getString(columnIndex);
        } else {
            message = null;
        }
        
        columnIndex = c.getColumnIndex("time");
        if(columnIndex != -1) {
            time = new Date(c.getLong(columnIndex));
        } else {
            time = null;
        }
        
        columnIndex = c.getColumnIndex("new");
        if(columnIndex != -1) {
            // Flags are stored as integers and only 1 counts as true, so 0 or 2 both give false.
            isNew = (c.getInt(columnIndex) == 1);
        } else {
            isNew = false;
        }
        
        columnIndex = c.getColumnIndex("read");
        if(columnIndex != -1) {
            isRead = (c.getInt(columnIndex) == 1);
        } else {
            isRead = false;
        }
    }
    
    /**
     * Copies the sender fields from the user and marks the message as new and unread; rowId stays
     * 0 until the row is read back from the table.
     */
    public NotificationMessage(SharedUser user, String message, Date time) {
        rowId = 0;
        this.serverType = user.serverType;
        this.username = user.username;
        this.userId = user.userId;
        this.thumbUrl = user.thumbUrl;
        this.message = message;
        this.time = time;
        this.isNew = true;
        this.isRead = false;
    }

    /**
     * Takes the display fields from the Identity's platform and appVersion fields, matching what
     * SharedUser(Identity) stores for the account itself.
     */
    public NotificationMessage(Identity identity, String message, Date time) {
        rowId = 0;
        this.serverType = identity.serverType;
        this.username = identity.platform;
        this.userId = identity.userId;
        this.thumbUrl = identity.appVersion;
        this.message = message;
        this.time = time;
        this.isNew = true;
        this.isRead = false;
    }

    /**
     * Builds a message from the app itself, with the fixed sender name "nuVue", user id "0" and an
     * empty thumbnail.
     */
    public NotificationMessage(String message, Date date) {
        rowId = 0;
        this.serverType = ServerType.UNKNOWN;
        this.username = "nuVue";
        this.userId = "0";
        this.thumbUrl = "";
        this.message = message;
        this.time = date;
        this.isNew = true;
        this.isRead = false;
    }

    public ContentValues toContentValues() {
        // rowId is not written; time must be non-null here, since its millisecond value is stored.
        ContentValues cv = new ContentValues();
        cv.put("server_type", serverType.toString());
        cv.put("username", username);
        cv.put("userid", userId);
        cv.put("thumb", thumbUrl);
        cv.put("message", message);
        cv.put("time", time.getTime());
        // The booleans go in as Boolean values, which the Cursor constructor reads back through
        // getInt compared with 1.
        cv.put("new", isNew);
        cv.put("read", isRead);
        
        return cv;
    }
}
