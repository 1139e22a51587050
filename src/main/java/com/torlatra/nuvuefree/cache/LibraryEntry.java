/*
 * Holds one item inside a library section as an immutable record, loaded from a cursor row or
 * built from an XML element or JSON item together with the Server and Library it came from. The
 * parsed forms copy the server's database id and type and the section's numeric key, string key
 * and title. Each entry therefore carries its server and section identity without a further
 * lookup. toContentValues writes the same columns the cursor constructor reads apart from _id and
 * monitored, and concat joins two arrays of entries.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LibraryEntry {
    public final long rowId;
    public final long serverId;
    public final ServerType serverType;
    public final long librarySectionId;
    public final String librarySectionIdString;
    public final String librarySectionTitle;
    public final String key;
    public final String title;
    public final String titleSort;
    public final Date scannedAt;
    public final boolean monitored;
    
    /**
     * Columns absent from the projection fall back to 0, null or false, so a partial query still
     * builds a record.
     */
    public LibraryEntry(Cursor cursor) {
        int columnIndex;
        
        if ((columnIndex = cursor.getColumnIndex("_id")) != -1)
            rowId = cursor.getLong(columnIndex);
        else
            rowId = 0;
        
        if ((columnIndex = cursor.getColumnIndex("server_id")) != -1)
            serverId = cursor.getLong(columnIndex);
        else
            serverId = 0;
        
        if ((columnIndex = cursor.getColumnIndex("server_type")) != -1) {
            String typeString = cursor.getString(columnIndex);
            
            // Only plex and mediabrowser are recognised, and any other stored string becomes
            // UNKNOWN.
            if (typeString.equals("plex"))
                serverType = ServerType.PLEX;
            else if (typeString.equals("mediabrowser"))
                serverType = ServerType.MEDIABROWSER;
            else
                serverType = ServerType.UNKNOWN;
        } else
            serverType = ServerType.UNKNOWN;
        
        if ((columnIndex = cursor.getColumnIndex("library_section_id")) != -1)
            librarySectionId = cursor.getLong(columnIndex);
        else
            librarySectionId = 0;
        
        if ((columnIndex = cursor.getColumnIndex("library_section_id_string")) != -1)
            librarySectionIdString = cursor.getString(columnIndex);
        else
            librarySectionIdString = null;
        
        if ((columnIndex = cursor.getColumnIndex("library_section_title")) != -1)
            librarySectionTitle = cursor.getString(columnIndex);
        else
            librarySectionTitle = null;
        
        if ((columnIndex = cursor.getColumnIndex("key")) != -1)
            key = cursor.getString(columnIndex);
        else
            key = null;
        
        if ((columnIndex = cursor.getColumnIndex("title")) != -1)
            title = cursor.getString(columnIndex);
        else
            title = null;
        
        if ((columnIndex = cursor.getColumnIndex("title_sort")) != -1)
            titleSort = cursor.getString(columnIndex);
        else
            titleSort = null;
        
        if ((columnIndex = cursor.getColumnIndex("scanned_at")) != -1)
            scannedAt = new Date(cursor.getLong(columnIndex));
        else
            scannedAt = null;
        
        // Only the integer 1 counts as monitored.
        if ((columnIndex = cursor.getColumnIndex("monitored")) != -1)
            monitored = (cursor.getInt(columnIndex) == 1);
        else
            monitored = false;
    }
    
    /**
     * Reads attributes of the parser's current start tag without advancing it, and the ratingKey
     * attribute becomes the string key.
     */
    public LibraryEntry(XmlPullParser xpp, Server server, Library library,
            Date scannedAt) {
        rowId = 0;
        
        serverId = server.databaseId;
        serverType = server.type;
        
        // Both section identifiers are copied as they are, whichever one the Library has set, so
        // toContentValues stores the numeric and string forms side by side.
        librarySectionId = library.key;
        librarySectionIdString = library.keyString;
        librarySectionTitle = library.title;
        
        key = xpp.getAttributeValue(null, "ratingKey");
        
        title = xpp.getAttributeValue(null, "title");
        
        this.scannedAt = scannedAt;
        
        this.monitored = false;
        
        // Without a titleSort attribute the entry sorts by its title. For example, title "Alien"
        // with no titleSort stores "Alien" in title_sort.
        String titleSort = xpp.getAttributeValue(null, "titleSort");
        
        this.titleSort = (titleSort != null) ? titleSort : title;
    }
    
    /**
     * Takes the key from Id, the title from Name and the sort title from SortName, with each one
     * null when absent.
     */
    public LibraryEntry(JSONObject item, Server server, Library library,
            Date scannedAt) {
        rowId = 0;
        
        serverId = server.databaseId;
        serverType = server.type;
        
        librarySectionId = library.key;
        librarySectionIdString = library.keyString;
        librarySectionTitle = library.title;
        
        key = item.optString("Id", null);
        
        title = item.optString("Name", null);
        
        this.scannedAt = scannedAt;
        
        this.monitored = false;
        
        // The same fallback as the XML path applies: a missing SortName makes titleSort equal to
        // title.
        String titleSort = item.optString("SortName", null);
        
        this.titleSort = (titleSort != null) ? titleSort : title;
    }
    
    /**
     * _id and monitored are not written. scannedAt must be non-null, or getTime() throws.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        
        values.put("server_id", serverId);
        values.put("server_type", serverType.toString());
        values.put("library_section_id", librarySectionId);
        values.put("library_section_id_string", librarySectionIdString);
        values.put("library_section_title", librarySectionTitle);
        values.put("key", key);
        values.put("title", title);
        values.put("title_sort", titleSort);
        values.put("scanned_at", scannedAt.getTime());
        
        return values;
    }
    
    /**
     * When either array is null, the other one is returned as is, without copying, or null when
     * both are null. Otherwise a new array holds source1 followed by source2. For example, lengths
     * 2 and 3 give 5 elements, with source2 starting at index 2.
     */
    public static LibraryEntry[] concat(LibraryEntry[] source1,
            LibraryEntry[] source2) {
        if ((source1 == null) || (source2 == null))
            return ((source1 != null) ? source1 : source2);
        
        LibraryEntry[] total = new LibraryEntry[source1.length
                + source2.length];
        
        System.arraycopy(source1, 0, total, 0, source1.length);
        System.arraycopy(source2, 0, total, source1.length, source2.length);
        
        return total;
    }
}
