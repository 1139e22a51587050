/*
 * Holds one scanned library section, tied to a friend and a server, as immutable fields. It turns
 * them into ContentValues keyed by column name for a database write.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;

import java.util.Date;

public class ScanRecord {
    public final long rowId;
    public final ServerType serverType;
    public final String friendUserId;
    public final String friendName;
    public final String serverMachineId;
    public final String serverName;
    public final String sectionId;
    public final String sectionName;
    public final Date scannedAt;

    public ScanRecord(ServerType serverType, String friendUserId, String friendName, String serverMachineId, String serverName, String sectionId, String sectionName, Date scannedAt) {
        // The only constructor sets rowId to 0, and toContentValues leaves rowId out of the
        // values.
        this.rowId = 0;
        this.serverType = serverType;
        this.friendUserId = friendUserId;
        this.friendName = friendName;
        this.serverMachineId = serverMachineId;
        this.serverName = serverName;
        this.sectionId = sectionId;
        this.sectionName = sectionName;
        this.scannedAt = scannedAt;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // serverType is stored as its toString text and scannedAt as milliseconds since the epoch
        // from Date.getTime, so whatever reads these columns has to convert them back.
        values.put("server_type", serverType.toString());
        values.put("friend_userid", friendUserId);
        values.put("friend_name", friendName);
        values.put("server_machine_id", serverMachineId);
        values.put("server_name", serverName);
        values.put("section_id", sectionId);
        values.put("section_name", sectionName);
        values.put("scanned_at", scannedAt.getTime());
        return values;
    }
}
