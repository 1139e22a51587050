/*
 * Describes one media server as it is cached locally and writes it back through toContentValues.
 * It can be built from a database cursor row, from either of two JSON shapes for MEDIABROWSER
 * servers, or from a PLEX Device element in an XML stream. Every field is final and is set once by
 * a constructor. The cursor constructor falls back to null, 0 or false for columns the cursor
 * lacks. The other three constructors fix databaseId at 0 and isNew at false, so a scanned server
 * has no row id until it is stored and read back.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Server {
    public final ServerType type;
    public final long databaseId;
    public final String name;
    public final boolean isNew;
    public final String remoteAddress;
    public final String localAddress;
    public final int port;
    public final String version;
    public final String scheme;
    public final String machineId;
    public final boolean owned;
    public final String ownerId;
    public final String accessToken;
    public final Date scannedAt;
    public final Date prevScannedAt;
    public final boolean monitored;
    public final boolean allowed;

    /**
     * Maps a row by column name, so a partial projection works: each column missing from the
     * cursor gives a default instead of failing. The cursor must already be positioned on a row.
     */
    public Server(Cursor cur) {
        int col;

        col = cur.getColumnIndex("_id");
        if (col != -1)
            databaseId = cur.getLong(col);
        else
            databaseId = 0;

        col = cur.getColumnIndex("type");
        if (col != -1) {
            // Only the exact strings "plex" and "mediabrowser" map to known types; any other text
            // becomes UNKNOWN.
            String typeName = cur.getString(col);
            if (typeName.equals("plex"))
                type = ServerType.PLEX;
            else if (typeName.equals("mediabrowser"))
                type = ServerType.MEDIABROWSER;
            else
                type = ServerType.UNKNOWN;
        }
        else
            type = ServerType.UNKNOWN;

        col = cur.getColumnIndex("name");
        if (col != -1)
            name = cur.getString(col);
        else
            name = null;

        // Integer flags count as true only when the value is exactly 1; 0 or any other value reads
        // as false.
        col = cur.getColumnIndex("new");
        if (col != -1)
            isNew = cur.getInt(col) == 1;
        else
            isNew = false;

        col = cur.getColumnIndex("remote_address");
        if (col != -1)
            remoteAddress = cur.getString(col);
        else
            remoteAddress = null;

        col = cur.getColumnIndex("local_address");
        if (col != -1)
            localAddress = cur.getString(col);
        else
            localAddress = null;

        col = cur.getColumnIndex("port");
        if (col != -1)
            port = cur.getInt(col);
        else
            port = 0;

        col = cur.getColumnIndex("version");
        if (col != -1)
            version = cur.getString(col);
        else
            version = null;

        col = cur.getColumnIndex("scheme");
        if (col != -1)
            scheme = cur.getString(col);
        else
            scheme = null;

        col = cur.getColumnIndex("machine_id");
        if (col != -1)
            machineId = cur.getString(col);
        else
            machineId = null;

        col = cur.getColumnIndex("owned");
        if (col != -1)
            owned = cur.getInt(col) == 1;
        else
            owned = false;

        col = cur.getColumnIndex("owner_id");
        if (col != -1)
            ownerId = cur.getString(col);
        else
            ownerId = null;

        col = cur.getColumnIndex("access_token");
        if (col != -1)
            accessToken = cur.getString(col);
        else
            accessToken = null;

        // scanned_at and prev_scanned_at hold epoch milliseconds, which are wrapped directly in a
        // Date.
        col = cur.getColumnIndex("scanned_at");
        if (col != -1)
            scannedAt = new Date(cur.getLong(col));
        else
            scannedAt = null;

        col = cur.getColumnIndex("prev_scanned_at");
        if (col != -1)
            prevScannedAt = new Date(cur.getLong(col));
        else
            prevScannedAt = null;

        col = cur.getColumnIndex("monitored");
        if (col != -1)
            monitored = cur.getInt(col) == 1;
        else
            monitored = false;

        col = cur.getColumnIndex("allowed");
        if (col != -1)
            allowed = cur.getInt(col) == 1;
        else
            allowed = false;
    }

    /**
     * Builds a server from a JSON object with ServerName, Id, Version, WebSocketPortNumber,
     * LocalAddress and WanAddress, using the token the caller passes in. The result is always
     * owned, allowed and monitored, and its scheme is fixed to http.
     */
    public Server(JSONObject jsonObject, String token, Date scanDate) {
        String v;

        this.databaseId = 0;
        this.type = ServerType.MEDIABROWSER;
        this.isNew = false;
        this.name = jsonObject.optString("ServerName", null);
        this.port = jsonObject.optInt("WebSocketPortNumber", 0);
        this.version = jsonObject.optString("Version", null);
        this.scheme = "http";
        this.machineId = jsonObject.optString("Id", null);
        this.accessToken = token;
        this.scannedAt = scanDate;
        this.prevScannedAt = null;
        this.monitored = true;
        this.owned = true;
        this.ownerId = null;
        // allowed mirrors owned, so it is always true here.
        this.allowed = this.owned;

        v = jsonObject.optString("LocalAddress", null);
        if (v == null || v.isEmpty())
            this.localAddress = null;
        else {
            if (v.charAt(v.length() - 1) != '/')
                v = v + "/";
            this.localAddress = v;
        }

        v = jsonObject.optString("WanAddress", null);
        if (v == null || v.isEmpty())
            this.remoteAddress = null;
        else {
            if (v.charAt(v.length() - 1) != '/')
                v = v + "/";
            this.remoteAddress = v;
        }
    }

    /**
     * Builds a server from a JSON object keyed Name, SystemId, AccessKey, LocalAddress and Url,
     * taking the access token from the object itself. Port is fixed at 0 and version at an empty
     * string.
     */
    public Server(JSONObject jsonObject, Date scanDate) {
        String v;

        this.databaseId = 0;
        this.type = ServerType.MEDIABROWSER;
        this.isNew = false;
        this.name = jsonObject.optString("Name", null);
        this.port = 0;
        this.version = "";
        this.scheme = "http";
        this.machineId = jsonObject.optString("SystemId", null);
        this.accessToken = jsonObject.optString("AccessKey", null);
        this.scannedAt = scanDate;
        this.prevScannedAt = null;
        this.monitored = true;
        this.ownerId = null;

        v = jsonObject.optString("LocalAddress", null);
        if (v == null || v.isEmpty())
            this.localAddress = null;
        else {
            if (v.charAt(v.length() - 1) != '/')
                v = v + "/";
            this.localAddress = v;
        }

        // The public address comes from Url here and follows the same trailing-slash rule as
        // LocalAddress.
        v = jsonObject.optString("Url", null);
        if (v == null || v.isEmpty())
            this.remoteAddress = null;
        else {
            if (v.charAt(v.length() - 1) != '/')
                v = v + "/";
            this.remoteAddress = v;
        }

        // Ownership defaults to true. Only a UserType equal to "guest", in any letter case, makes
        // the server not owned and therefore not allowed.
        v = jsonObject.optString("UserType", null);
        if (v == null || v.isEmpty())
            this.owned = true;
        else if (v.compareToIgnoreCase("guest") == 0)
            this.owned = false;
        else
            this.owned = true;
        this.allowed = this.owned;
    }

    /**
     * Reads a PLEX server from a parser positioned on a Device start tag. It takes the Device
     * attributes first, then advances the parser through the child Connection elements.
     */
    public Server(XmlPullParser xml, String token, Date scanDate) {
        this.databaseId = 0;
        this.type = ServerType.PLEX;
        this.isNew = false;
        this.name = xml.getAttributeValue(null, "name");
        this.version = xml.getAttributeValue(null, "productVersion");
        this.machineId = xml.getAttributeValue(null, "clientIdentifier");
        this.ownerId = xml.getAttributeValue(null, "ownerId");
        this.scannedAt = scanDate;
        this.prevScannedAt = null;
        this.monitored = false;

        String deviceToken = xml.getAttributeValue(null, "accessToken");
        // A Device with no token of its own falls back to the caller's token.
        if (deviceToken == null || deviceToken.isEmpty())
            accessToken = token;
        else
            accessToken = deviceToken;

        int ownedValue;
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric attribute.
        // That case counts as 0, so the device is neither owned nor allowed.
        try { ownedValue = Integer.parseInt(xml.getAttributeValue(null, "owned")); }
        catch (NumberFormatException e) { ownedValue = 0; }
        this.owned = (ownedValue == 1);
        this.allowed = this.owned;

        String protocol = null;
        // Local URIs build up as a comma-separated list, while only the first remote URI is kept.
        // Both start as empty strings, not null, so a device with no connections stores empty
        // strings.
        String localUris = "";
        String remoteUri = "";

        // collect the connection URIs until the end of the Device element
        try {
            int type = xml.next();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("Connection")) {
                            // The scheme comes from the first Connection only; the protocols of
                            // later connections are ignored.
                            if (protocol == null)
                                protocol = xml.getAttributeValue(null, "protocol");

                            int loc;
                            try { loc = Integer.parseInt(xml.getAttributeValue(null, "local")); }
                            catch (NumberFormatException e) { loc = 0; }

                            // local="0", or a missing or unparsable value, marks a remote
                            // connection. For example, connections (local=1, A), (local=1, B),
                            // (local=0, C), (local=0, D) give localUris "A,B" and remoteUri "C".
                            if (loc == 0) {
                                if (remoteUri.isEmpty())
                                    remoteUri = xml.getAttributeValue(null, "uri");
                            }
                            else {
                                if (localUris.isEmpty())
                                    localUris = xml.getAttributeValue(null, "uri");
                                else
                                    localUris += "," + xml.getAttributeValue(null, "uri");
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Reaching the Device end tag ends the loop without calling next(), so the
                        // parser is left on that tag for the caller.
                        if (xml.getName().equals("Device")) {
                            type = XmlPullParser.END_DOCUMENT;
                            continue;
                        }
                        break;
                }

                type = xml.next();
            }
        }
        catch (Exception e) {}
        finally {
            // The finally block makes sure the final scheme and port are assigned even when
            // parsing throws. Any connections collected before an exception are kept.
            this.scheme = protocol;
            this.port = 0;
        }
        this.localAddress = localUris;
        this.remoteAddress = remoteUri;
    }

    /**
     * Produces the column values used to store this server. It leaves out _id, prev_scanned_at,
     * monitored and allowed, always writes new as false, and requires scannedAt to be non-null.
     */
    public ContentValues toContentValues() {
        ContentValues vals = new ContentValues();

        vals.put("type", type.toString());
        vals.put("name", name);
        vals.put("new", false);
        vals.put("remote_address", remoteAddress);
        vals.put("local_address", localAddress);
        vals.put("port", port);
        vals.put("version", version);
        vals.put("scheme", scheme);
        vals.put("machine_id", machineId);
        vals.put("owned", owned);
        vals.put("owner_id", ownerId);
        vals.put("access_token", accessToken);
        vals.put("scanned_at", scannedAt.getTime());

        return vals;
    }

    /**
     * Returns the stored token unless it is null or empty, in which case def is returned. For
     * example, an empty token with def "abc" gives "abc".
     */
    public String accessTokenOrDefault(String def) {
        return (accessToken != null && !accessToken.isEmpty())
                ? accessToken : def;
    }
}
