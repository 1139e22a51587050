/*
 * Describes one user who shares libraries with the account, or the account itself, as stored in
 * the shared-users table. It can be read back from a cursor, built from the account's Identity,
 * built from a MediaBrowser user plus its profile, or built from a Plex User XML element, and
 * toContentValues turns it into a row. The Plex constructor also walks the element's Server
 * children to work out the sharing direction and library counts. All fields are final, so each
 * constructor must assign every one of them on every path.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

import com.torlatra.nuvuefree.Identity;
import com.torlatra.nuvuefree.api.User;

public class SharedUser {
    public final long rowId;
    public final ServerType serverType;
    public final long serverId;
    public final String name;
    public final String username;
    public final String userId;
    public final String email;
    public final String thumbUrl;
    public final boolean isSelf;
    public final OwnershipFilter sharingType;
    public final int ownLibrariesShared;
    public final int theirLibrariesShared;
    public final int licenseType;
    public final int notificationType;
    public final Date scannedAt;

    /**
     * Reads whichever columns the cursor has; a missing column leaves the field at 0, null, false
     * or UNKNOWN.
     */
    public SharedUser(Cursor c) {
        int columnIndex = c.getColumnIndex("_id");
        if(columnIndex != -1) {
            rowId = c.getLong(columnIndex);
        } else {
            rowId = 0;
        }
        
        columnIndex = c.getColumnIndex("server_type");
        if(columnIndex != -1) {
            String value = c.getString(columnIndex);
            // Only the exact lowercase strings "mediabrowser" and "plex" are recognised; anything
            // else is UNKNOWN.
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
        
        columnIndex = c.getColumnIndex("server_id");
        if(columnIndex != -1) {
            serverId = c.getLong(columnIndex);
        } else {
            serverId = 0;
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
        
        columnIndex = c.getColumnIndex("self");
        if(columnIndex != -1) {
            isSelf = (c.getInt(columnIndex) == 1);
        } else {
            isSelf = false;
        }
        
        columnIndex = c.getColumnIndex("sharing_type");
        if(columnIndex != -1) {
            // Maps the stored text "none", "own", "theirs" or "both" to the filter; an
            // unrecognised value becomes UNKNOWN.
            String value = c.getString(columnIndex);
            if(value.equals("none")) {
                sharingType = OwnershipFilter.NONE;
            } else if(value.equals("own")) {
                sharingType = OwnershipFilter.OWN;
            } else if(value.equals("theirs")) {
                sharingType = OwnershipFilter.THEIRS;
            } else if(value.equals("both")) {
                sharingType = OwnershipFilter.BOTH;
            } else {
                sharingType = OwnershipFilter.UNKNOWN;
            }
        } else {
            sharingType = OwnershipFilter.UNKNOWN;
        }
        
        columnIndex = c.getColumnIndex("own_libraries_shared");
        if(columnIndex != -1) {
            ownLibrariesShared = c.getInt(columnIndex);
        } else {
            ownLibrariesShared = 0;
        }

        columnIndex = c.getColumnIndex("their_libraries_shared");
        if(columnIndex != -1) {
            theirLibrariesShared = c.getInt(columnIndex);
        } else {
            theirLibrariesShared = 0;
        }
        
        columnIndex = c.getColumnIndex("license_type");
        if(columnIndex != -1) {
            licenseType = c.getInt(columnIndex);
        } else {
            licenseType = 0;
        }

        columnIndex = c.getColumnIndex("notification_type");
        if(columnIndex != -1) {
            notificationType = c.getInt(columnIndex);
        } else {
            notificationType = 0;
        }

        columnIndex = c.getColumnIndex("scanned_at");
        if(columnIndex != -1) {
            // The column holds milliseconds since the epoch, as written by toContentValues.
            scannedAt = new Date(c.getLong(columnIndex));
        } else {
            scannedAt = null;
        }
    }
    
    /**
     * Builds the entry for the account itself; it reuses Identity fields as the stored name, email
     * and thumbnail, so those columns hold whatever those fields contain.
     */
    public SharedUser(Identity identity) {
        rowId = 0;
        serverType = identity.serverType;
        serverId = 0;
        this.name = identity.platform;
        this.username = identity.platform;
        this.userId = identity.userId;
        this.email = identity.locale;
        this.thumbUrl = identity.appVersion;
        isSelf = true;
        this.sharingType = OwnershipFilter.OWN;
        ownLibrariesShared = 0;
        theirLibrariesShared = 0;
        licenseType = identity.licenseType;
        notificationType = 0;
        // The account entry is stamped with the current time each time it is built.
        scannedAt = new Date();
    }
    
    /**
     * Builds a MediaBrowser shared user: name, ids, email and thumbnail come from the profile,
     * while the user record supplies only its connectLinkType, which decides sharingType. Counts,
     * licenseType and notificationType start at 0, and serverId is the given server row.
     */
    public SharedUser(long server_id, User user, UserProfile profile, Date scan_date) {
        rowId = 0;
        serverType = ServerType.MEDIABROWSER;
        this.serverId = server_id;
        this.name = profile.name;
        this.username = profile.username;
        this.userId = profile.userId;
        this.email = profile.email;
        this.thumbUrl = profile.thumbUrl;
        isSelf = false;
        ownLibrariesShared = 0;
        theirLibrariesShared = 0;
        licenseType = 0;
        notificationType = 0;
        scannedAt = scan_date;

        // The link type is compared ignoring case, so "Guest" and "guest" both give OWN and
        // "LinkedUser" gives THEIRS; a null or other value gives UNKNOWN.
        if(user.connectLinkType != null) {
            if(user.connectLinkType.compareToIgnoreCase("guest") == 0) {
                sharingType = OwnershipFilter.OWN;
            } else if(user.connectLinkType.compareToIgnoreCase("linkeduser") == 0) {
                sharingType = OwnershipFilter.THEIRS;
            } else {
                sharingType = OwnershipFilter.UNKNOWN;
            }
        } else {
            sharingType = OwnershipFilter.UNKNOWN;
        }
    }

    /**
     * Expects the parser on the START_TAG of a User element. The attributes are read first, and a
     * missing attribute gives a null field. The parser is then advanced up to the matching User
     * END_TAG, so normally it sits at that end tag on return and the caller continues after the
     * element.
     */
    public SharedUser(XmlPullParser xpp, Date scan_date) {
        rowId = 0;
        serverType = ServerType.PLEX;
        serverId = 0;
        this.name = xpp.getAttributeValue(null, "title");
        this.username = xpp.getAttributeValue(null, "username");
        this.userId = xpp.getAttributeValue(null, "id");
        this.email = xpp.getAttributeValue(null, "email");
        this.thumbUrl = xpp.getAttributeValue(null, "thumb");
        isSelf = false;
        licenseType = 0;
        notificationType = 0;
        scannedAt = scan_date;

        // type moves from NONE to OWN or THEIRS at the first Server and to BOTH once both kinds
        // have been seen; owned and not_owned add up numLibraries for each kind.
        OwnershipFilter type = OwnershipFilter.NONE;
        int owned = 0;
        int not_owned = 0;
        try {
            int eventType = xpp.next();
            int serverOwned;
            while(true) {
                if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("Server")) {
                    try {
                        // A missing or non-numeric attribute makes parseInt throw
                        // NumberFormatException, so the value counts as 0; a missing owned
                        // attribute therefore counts the server as not owned.
                        serverOwned = Integer.parseInt(xpp.getAttributeValue(null, "owned"));
                    } catch(NumberFormatException e) {
                        serverOwned = 0;
                    }
                    int numLibraries;
                    try {
                        numLibraries = Integer.parseInt(xpp.getAttributeValue(null, "numLibraries"));
                    } catch(NumberFormatException e) {
                        numLibraries = 0;
                    }
                    // For example, Server owned="1" numLibraries="3" followed by Server owned="0"
                    // numLibraries="2" gives OWN, then BOTH, with owned 3 and not_owned 2.
                    if(serverOwned != 0) {
                        owned += numLibraries;
                        if(type == OwnershipFilter.NONE) {
                            type = OwnershipFilter.OWN;
                        } else if(type == OwnershipFilter.THEIRS) {
                            type = OwnershipFilter.BOTH;
                        }
                    } else {
                        not_owned += numLibraries;
                        if(type == OwnershipFilter.NONE) {
                            type = OwnershipFilter.THEIRS;
                        } else if(type == OwnershipFilter.OWN) {
                            type = OwnershipFilter.BOTH;
                        }
                    }
                } else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("User")) {
                    // Stopping at the closing User tag keeps the Server elements of the next user
                    // out of this one's totals.
                    break;
                }
                eventType = xpp.next();
            }
        } catch(Exception e) {
        }
        // Any parse error ends the scan early, and the totals gathered up to that point are still
        // stored.
        sharingType = type;
        ownLibrariesShared = owned;
        theirLibrariesShared = not_owned;
    }
    
    /**
     * A nonzero licenseType2 overrides the stored license type in the row, while 0 keeps
     * this.licenseType. For example, toContentValues(0) on an entry with licenseType 2 writes 2,
     * and toContentValues(5) writes 5. rowId is not written, and scannedAt must be non-null since
     * its millisecond value is stored.
     */
    public ContentValues toContentValues(int licenseType2) {
    	int licenseType;
    	if(licenseType2 == 0) {
    		licenseType = this.licenseType;
    	} else {
    		licenseType = licenseType2;
    	}
    	
        ContentValues cv = new ContentValues();
        cv.put("server_type", serverType.toString());
        cv.put("server_id", serverId);
        cv.put("name", name);
        cv.put("username", username);
        cv.put("userid", userId);
        cv.put("email", email);
        cv.put("thumb", thumbUrl);
        cv.put("self", isSelf);
        // sharingType and serverType are stored as their toString text, which the Cursor
        // constructor reads back through its string matches.
        cv.put("sharing_type", sharingType.toString());
        cv.put("own_libraries_shared", ownLibrariesShared);
        cv.put("their_libraries_shared", theirLibrariesShared);
        cv.put("license_type", licenseType);
        cv.put("scanned_at", scannedAt.getTime());
        
        return cv;
    }
}
