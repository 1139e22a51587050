/*
 * Keeps the app's cached state in one SQLite database and a directory of PNG images, behind a
 * single shared instance. Scan code passes each sync method a fresh list and one scan time. Rows
 * are stamped with that time through upsert, which updates a matched row or inserts one with extra
 * insert-only flags. A delete then removes the rows of that server or type whose stamp differs.
 * Readers build WHERE clauses from fragments joined by and, and a converter turns each cursor into
 * model objects and closes it. Images are looked up in an in-memory LruCache first and then in
 * files named from the same key.
 */
package com.torlatra.nuvuefree.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.FilterMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one store: servers, sections, series, friends, shares, messages, connected users,
 * the What's New / What's Next items, now playing and the image cache. One instance per process;
 * SQLite serialises access, and every multi-row sync runs in a transaction.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // WHERE fragments; callers join them with " AND ". A null filter adds no condition.
    public static final String PLEX_TYPE_FILTER = "type = 'plex'";
    public static final String MEDIABROWSER_TYPE_FILTER = "type = 'mediabrowser'";
    public static final String OWNED_FILTER = "owned = 1";
    public static final String DISCOVERED_SERVERS_FILTER = null;
    public static final String SECTIONS_FILTER = null;
    public static final String ALL_ITEMS_FILTER = null;
    /**
     * Matches the monitored column that servers, sections and series all have.
     */
    public static final String MONITORED_ITEM_FILTER = "monitored = 1";
    public static final String DEFAULT_SECTION_FILTER = "type != 'unknown'";
    public static final String PLEX_SERVER_FILTER = "server_type = 'plex'";
    public static final String MEDIABROWSER_SERVER_FILTER = "server_type = 'mediabrowser'";
    public static final String PLEX_SERVER_FILTER_ALT = "server_type = 'plex'";
    public static final String SELF_FILTER = "self = 1";
    public static final String NOT_SELF_FILTER = "self = 0";
    public static final String OWN_SHARING_FILTER = "sharing_type IN ('own', 'both')";
    public static final String LICENSE_NONE_FILTER = "license_type = 0";
    /**
     * A bitwise test on one bit: license_type 1024 or 1025 matches, while 0 or 512 does not.
     */
    public static final String LICENSE_1024_FILTER = "(license_type & 1024) != 0";
    public static final String SHARED_USERS_FILTER = LICENSE_1024_FILTER;
    public static final String FRIENDS_LIST_FILTER = null;
    public static final String MONITOR_USERS_FILTER = null;
    public static final String SHOW_PLAYED_FILTER = null;
    public static final String NOT_PLAYED_FILTER = "played = 0";
    public static final String SERVER_FILTER = null;
    public static final String NEW_FLAG_FILTER = "new = 1";
    public static final String FORWARD_FILTER = "forward = 1";
    /**
     * Leaves out the rows that markNowPlayingStale has flagged.
     */
    public static final String NOW_PLAYING_FILTER = "stale = 0";
    public static final String NEW_ITEM_FILTER_ALT = "new = 1";
    public static final String NEW_MESSAGE_FILTER = "new = 1";
    public static final String UNREAD_FILTER = "read = 0";
    public static final String READ_FILTER = "read = 1";

    /**
     * Columns shared by items_new, items_next and now_playing, so a MediaItem can be built from a
     * row of any of the three; new and notified start at 0 unless an insert sets them.
     */
    private static final String MEDIA_COLUMNS = "server_id INTEGER, key TEXT, media_type TEXT, "
            + "title TEXT, parent_title TEXT, grandparent_title TEXT, tagline TEXT, summary TEXT, "
            + "content_rating TEXT, thumb TEXT, parent_thumb TEXT, art TEXT, item_index INTEGER, "
            + "parent_index INTEGER, child_count INTEGER, percent_played INTEGER, duration INTEGER, "
            + "play_position INTEGER, played INTEGER, library_section_id INTEGER, "
            + "library_section_title TEXT, section_key TEXT, series_key TEXT, release_date INTEGER, "
            + "added_at INTEGER, last_viewed_at INTEGER, new INTEGER DEFAULT 0, "
            + "notified INTEGER DEFAULT 0, scanned_at INTEGER";

    /**
     * Each entry is a table name and its column list; onCreate adds an _id AUTOINCREMENT key to
     * each, and onUpgrade drops every table listed here. SQLiteOpenHelper calls onCreate only for
     * a new database file, so on existing installs a change to these definitions takes effect only
     * once the version passed in the constructor is raised.
     */
    private static final String[][] TABLES = {
        { "servers", "type TEXT NOT NULL, name TEXT, new INTEGER, remote_address TEXT, "
                + "local_address TEXT, port INTEGER, version TEXT, scheme TEXT, machine_id TEXT, "
                + "owned INTEGER, owner_id TEXT, access_token TEXT, scanned_at INTEGER, "
                + "prev_scanned_at INTEGER, monitored INTEGER, allowed INTEGER" },
        { "sections", "server_id INTEGER, key INTEGER, key_string TEXT, type TEXT NOT NULL, "
                + "title TEXT, scanned_at INTEGER, monitored INTEGER" },
        { "series", "server_id INTEGER, server_type TEXT NOT NULL, library_section_id INTEGER, "
                + "library_section_id_string TEXT, library_section_title TEXT, key TEXT, title TEXT, "
                + "title_sort TEXT, scanned_at INTEGER, monitored INTEGER" },
        { "friends", "server_type TEXT NOT NULL, server_id INTEGER, name TEXT, username TEXT, "
                + "userid TEXT, email TEXT, thumb TEXT, self INTEGER, sharing_type TEXT NOT NULL, "
                + "own_libraries_shared INTEGER, their_libraries_shared INTEGER, "
                + "license_type INTEGER, notification_type INTEGER DEFAULT 0, scanned_at INTEGER" },
        { "shares", "server_type TEXT, friend_userid TEXT, friend_name TEXT, "
                + "server_machine_id TEXT, server_name TEXT, section_id TEXT, section_name TEXT, "
                + "scanned_at INTEGER" },
        { "messages", "server_type TEXT NOT NULL, username TEXT, userid TEXT NOT NULL, thumb TEXT, "
                + "message TEXT, time INTEGER, new INTEGER, read INTEGER" },
        { "connected_users", "server_type TEXT NOT NULL, name TEXT, username TEXT, userid TEXT, "
                + "email TEXT, thumb TEXT" },
        { "items_new", MEDIA_COLUMNS + ", forward INTEGER DEFAULT 0" },
        { "items_next", MEDIA_COLUMNS + ", forward INTEGER DEFAULT 0" },
        { "now_playing", MEDIA_COLUMNS + ", stale INTEGER, session_key TEXT, username TEXT, "
                + "user_thumb TEXT, player_name TEXT, player_product TEXT, player_platform TEXT, "
                + "paused INTEGER, transcoded INTEGER, transcoded_video INTEGER, "
                + "transcoded_audio INTEGER, media_container TEXT, video_codec TEXT, "
                + "video_width INTEGER, video_height INTEGER, audio_codec TEXT, "
                + "audio_channels INTEGER, item_complete INTEGER DEFAULT 0" }
    };

    // Rows that belong to a server and go with it.
    private static final String[] SERVER_TABLES = { "sections", "series", "friends", "items_new",
            "items_next", "now_playing" };

    /**
     * Created once by getInstance, whose synchronized lock keeps two threads from building two
     * helpers over the same file.
     */
    private static DatabaseHelper instance = null;

    /**
     * The application context from getInstance, passed on when MediaItem and PlaybackSession rows
     * are built.
     */
    private final Context context;
    /**
     * Directory of the PNG files; the memory cache and the files are looked up with the same keys.
     */
    private final File imageDir;
    /**
     * CopyOnWriteArrayList lets a listener be added or removed while messagesChanged iterates,
     * because each loop walks a snapshot.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
    /**
     * The budget is in bytes because sizeOf reports each bitmap's byte count: an eighth of the
     * heap limit, e.g. 32 MB when maxMemory is 256 MB. Once the total passes the budget, the least
     * recently used bitmaps are evicted first.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private DatabaseHelper(Context context) {
        // Database file name and schema version 1; the null factory gives the default cursors.
        super(context, "nuvue.db", null, 1);
        this.context = context;
        // The files sit under the app's cache directory, so a missing file only means a miss in
        // readBitmap.
        imageDir = new File(context.getCacheDir(), "images");
        imageDir.mkdirs();
    }

    /**
     * Uses the application context so the single instance keeps no Activity alive; later calls
     * return the first instance whatever context they pass.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs for a new database file only; every table gets the _id column that upsert and the
        // id lookups rely on.
        for (String[] table : TABLES)
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + table[1] + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates every table, so all stored rows, messages included, are lost when
        // the version changes.
        for (String[] table : TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        onCreate(db);
    }

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    //
    // Servers
    //

    public Server[] getServers() {
        // A null where returns every server, ordered by name.
        return getServers(null);
    }

    public Server[] getServers(String where) {
        return servers(queryServers(where));
    }

    public Cursor queryServers(String where) {
        // The caller must close the returned cursor; getServers closes it through servers.
        return query("servers", where, "name");
    }

    public Server getServer(long id) {
        // first gives null when no row has this _id.
        return first(servers(query("servers", "_id = ?", null, id)));
    }

    public Server getServerByMachineId(ServerType type, String machineId) {
        // Machine ids are matched per type, so the same id under another type is a different row.
        return first(servers(query("servers", "type = ? AND machine_id = ?", null, type,
                machineId)));
    }

    public int countServers() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "servers");
    }

    /**
     * Updates the listed servers of the type in place and adds new ones (monitored = monitorNew);
     * servers no longer listed, or all of the type when servers is null, go with their data.
     */
    public void syncServers(Server[] servers, ServerType type, Date scannedAt, boolean monitorNew) {
        // The outer transaction makes the sync all-or-nothing: the transactions opened in upsert
        // nest inside it, and if any step throws, endTransaction rolls back every update and
        // delete made so far.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (servers != null) {
                for (Server server : servers) {
                    ContentValues values = server.toContentValues();
                    // Stamping each listed server with this scan's time is what marks it as kept
                    // for the delete below.
                    values.put("scanned_at", scannedAt.getTime());
                    // The free shared-only build serves only servers shared with the account,
                    // the full build only the account's own servers.
                    values.put("allowed", server.owned == (DisplayHelper.cacheMode == FilterMode.FULL));
                    // monitored is written only when a server is inserted, so the flag on a known
                    // server survives rescans.
                    upsert("servers", values, flag("monitored", monitorNew),
                            "type = ? AND machine_id = ?", type, server.machineId);
                }
            }
            // After the loop the listed servers of this type carry scannedAt, so this matches only
            // the ones the scan left out. Example: with scannedAt 5000, servers A and B are
            // stamped 5000 while C still has 4000 from the last scan, so only C matches.
            String where = "type = ? AND scanned_at != ?";
            // synced yields -1 for a null list, a value no stamped row holds, so every server of
            // the type matches.
            Object[] gone = { type, synced(servers, scannedAt) };
            // Dependent rows hold only the server's _id, so they are deleted first, while the
            // servers to drop can still be found.
            for (Server server : servers(query("servers", where, null, gone))) {
                for (String table : SERVER_TABLES)
                    getWritableDatabase().delete(table, "server_id = ?", args(server.databaseId));
            }
            // Same where and arguments as the query above, so the servers whose data was just
            // removed are the ones deleted.
            getWritableDatabase().delete("servers", where, args(gone));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setServerMonitored(ServerType type, String machineId, boolean monitored) {
        // Matched by type and machine id, the same key syncServers uses.
        update("servers", flag("monitored", monitored), "type = ? AND machine_id = ?", type,
                machineId);
    }

    public void setServerAccessToken(long id, String accessToken) {
        ContentValues values = new ContentValues();
        values.put("access_token", accessToken);
        update("servers", values, "_id = ?", id);
    }

    public void setServerScannedAt(long id, Date scannedAt) {
        // SQL evaluates every right-hand side against the row's old values, so prev_scanned_at
        // receives the previous scanned_at: a row at 4000 updated with 5000 ends with prev 4000
        // and scanned 5000.
        getWritableDatabase().execSQL("UPDATE servers SET prev_scanned_at = scanned_at, "
                + "scanned_at = ? WHERE _id = ?", new Object[] { scannedAt.getTime(), id });
    }

    //
    // Sections and series
    //

    public Library[] getSections(String where) {
        return sections(query("sections", where, "title"));
    }

    public Library[] getSections(String where, long serverId) {
        // The server condition is joined to the caller's where; where itself must carry no ?
        // placeholders, since serverId is the only argument.
        return sections(query("sections", and(where, "server_id = ?"), "title", serverId));
    }

    public Library[] getSections(String where, MediaType type, long serverId) {
        // The type is bound by its string form through args.
        return sections(query("sections", and(where, "type = ? AND server_id = ?"), "title", type,
                serverId));
    }

    public Library getSectionByKey(long key) {
        // Matches the numeric key on any server and returns the first match.
        return first(sections(query("sections", "key = ?", null, key)));
    }

    /**
     * Sections are matched by key_string (MediaBrowser) or key (Plex) and keep their monitored
     * flag; new ones get monitorNew. Null removes all of the server's sections.
     */
    public void syncSections(Library[] sections, Server server, Date scannedAt, boolean monitorNew) {
        // One transaction covers the upserts and the delete, so a failure leaves the previous
        // sections in place.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (sections != null) {
                for (Library section : sections) {
                    ContentValues values = section.toContentValues();
                    values.put("scanned_at", scannedAt.getTime());
                    if (section.keyString != null)
                        upsert("sections", values, flag("monitored", monitorNew),
                                "server_id = ? AND key_string = ?", server.databaseId, section.keyString);
                    else
                        upsert("sections", values, flag("monitored", monitorNew),
                                "server_id = ? AND key = ?", server.databaseId, section.key);
                }
            }
            // deleteUnsynced drops this server's section rows whose scanned_at differs from this
            // sync's time; other servers' rows are untouched.
            deleteUnsynced("sections", sections, scannedAt, server.databaseId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setSectionMonitoredByMachine(String machineId, long key, boolean monitored) {
        // The subquery finds the server rows with this machine id, of any type, and the section
        // key is matched within them.
        update("sections", flag("monitored", monitored),
                "key = ? AND server_id IN (SELECT _id FROM servers WHERE machine_id = ?)", key,
                machineId);
    }

    public void setSectionMonitoredByKeyString(String machineId, String keyString, boolean monitored) {
        // Same as above for sections identified by keyString.
        update("sections", flag("monitored", monitored),
                "key_string = ? AND server_id IN (SELECT _id FROM servers WHERE machine_id = ?)",
                keyString, machineId);
    }

    public Cursor querySeries(String where) {
        // Ordered by title_sort; the caller closes the cursor.
        return query("series", where, "title_sort");
    }

    public void setSeriesMonitored(long id, boolean monitored) {
        update("series", flag("monitored", monitored), "_id = ?", id);
    }

    public void setSeriesMonitoredWhere(String where, boolean monitored) {
        // where is used as given, with no arguments; null updates every series.
        update("series", flag("monitored", monitored), where);
    }

    public void syncSeries(LibraryEntry[] series, Server server, Date scannedAt, boolean monitorNew) {
        // monitored is written only on insert, so known series keep their flag, and series the
        // scan no longer lists are removed by deleteUnsynced.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (series != null) {
                for (LibraryEntry entry : series) {
                    ContentValues values = entry.toContentValues();
                    values.put("scanned_at", scannedAt.getTime());
                    upsert("series", values, flag("monitored", monitorNew),
                            "server_id = ? AND key = ?", server.databaseId, entry.key);
                }
            }
            deleteUnsynced("series", series, scannedAt, server.databaseId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //
    // Friends, shares and connected users
    //

    public Cursor queryFriends(String where) {
        // UNKNOWN for both type and ownership adds no condition.
        return queryFriends(where, ServerType.UNKNOWN, OwnershipFilter.UNKNOWN);
    }

    public Cursor queryFriends(String where, ServerType type) {
        return queryFriends(where, type, OwnershipFilter.UNKNOWN);
    }

    /**
     * UNKNOWN type means any type. OWN matches friends sharing "own" or "both", THEIRS "theirs"
     * or "both".
     */
    public Cursor queryFriends(String where, ServerType type, OwnershipFilter ownership) {
        // Arguments are appended in the order their placeholders are joined on, so the caller's
        // where must hold no ? of its own.
        ArrayList<Object> args = new ArrayList<Object>();
        if (type != ServerType.UNKNOWN) {
            where = and(where, "server_type = ?");
            args.add(type);
        }
        if (ownership == OwnershipFilter.OWN || ownership == OwnershipFilter.THEIRS) {
            where = and(where, "sharing_type IN (?, 'both')");
            args.add(ownership);
        }
        // Ordered by name; the caller closes the cursor.
        return query("friends", where, "name", args.toArray());
    }

    public SharedUser[] getFriends(String where) {
        return friends(queryFriends(where));
    }

    public SharedUser[] getFriends(String where, ServerType type, OwnershipFilter ownership) {
        return friends(queryFriends(where, type, ownership));
    }

    public SharedUser getFriend(long id) {
        return first(friends(query("friends", "_id = ?", null, id)));
    }

    public SharedUser getFriendByUserId(ServerType type, String userId) {
        // Matches on any server of the type and returns the first row found, so when a userid
        // appears on two servers only one row comes back.
        return first(friends(query("friends", "server_type = ? AND userid = ?", null, type,
                userId)));
    }

    public void setFriendNotificationType(long id, int notificationType) {
        ContentValues values = new ContentValues();
        values.put("notification_type", notificationType);
        update("friends", values, "_id = ?", id);
    }

    /**
     * Updates the friends (not self) of the type in place, so their notification_type stays, adds
     * new ones and removes the rest. licenseTypes runs parallel to friends.
     */
    public void syncFriends(ServerType type, SharedUser[] friends, int[] licenseTypes, Date scannedAt) {
        // The removal covers every non-self friend of the type, on any server.
        syncFriends(friends, licenseTypes, scannedAt, "self = 0 AND server_type = ?", type);
    }

    public void syncFriendsForServer(Server server, SharedUser[] friends, int[] licenseTypes,
            Date scannedAt) {
        // The removal is limited to non-self friends of this server's _id.
        syncFriends(friends, licenseTypes, scannedAt, "self = 0 AND server_id = ?",
                server.databaseId);
    }

    private void syncFriends(SharedUser[] friends, int[] licenseTypes, Date scannedAt, String where,
            Object value) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // licenseTypes, when not null, is indexed in step with friends and must be at least as
            // long; null gives license 0 to each friend.
            if (friends != null) {
                for (int i = 0; i < friends.length; i++) {
                    ContentValues values = friends[i].toContentValues(
                            (licenseTypes != null) ? licenseTypes[i] : 0);
                    values.put("scanned_at", scannedAt.getTime());
                    // Matched on type, server and userid, so the same user on two servers keeps
                    // two rows; null onInsert adds nothing on insert.
                    upsert("friends", values, null,
                            "self = 0 AND server_type = ? AND server_id = ? AND userid = ?",
                            friends[i].serverType, friends[i].serverId, friends[i].userId);
                }
            }
            // The caller's where sets the scope; the rows in it that this sync did not stamp are
            // deleted, all of them when friends is null since synced gives -1.
            getWritableDatabase().delete("friends", where + " AND scanned_at != ?",
                    args(value, synced(friends, scannedAt)));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves the account's own row, one per server type.
     */
    public void saveFriend(SharedUser self) {
        // Matched only on self and type, so later calls for the same type update that row in
        // place.
        upsert("friends", self.toContentValues(0), null, "self = 1 AND server_type = ?",
                self.serverType);
    }

    public void deleteSelfFriends(ServerType type) {
        getWritableDatabase().delete("friends", "self = 1 AND server_type = ?", args(type));
    }

    public int countSharesForFriend(ServerType type, String userId) {
        // Counts the shares on every server of the type.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "shares",
                "server_type = ? AND friend_userid = ?", args(type, userId));
    }

    /**
     * Replaces the shares of one server; null just removes them.
     */
    public void syncShares(ServerType type, String machineId, ScanRecord[] shares, Date scannedAt) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting and inserting inside one transaction means a failed insert rolls back the
            // delete too, leaving the old shares. Shares are keyed by machine id, not server _id,
            // so they are not among the tables syncServers clears.
            getWritableDatabase().delete("shares", "server_type = ? AND server_machine_id = ?",
                    args(type, machineId));
            if (shares != null) {
                for (ScanRecord share : shares)
                    getWritableDatabase().insert("shares", null, share.toContentValues());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public UserProfile getConnectedUser(ServerType type, String userId) {
        // Returns null when no profile is stored for the type and userid.
        return first(users(query("connected_users", "server_type = ? AND userid = ?", null, type,
                userId)));
    }

    public void saveConnectedUser(UserProfile user) {
        // One row per type and userid; an existing row is overwritten.
        upsert("connected_users", user.toContentValues(), null, "server_type = ? AND userid = ?",
                user.serverType, user.userId);
    }

    //
    // Messages; every change is reported to the listeners.
    //

    public Cursor queryMessages() {
        return queryMessages(null);
    }

    public Cursor queryMessages(String where) {
        // Newest first by time; the caller closes the cursor.
        return query("messages", where, "time DESC");
    }

    public NotificationMessage getMessage(long id) {
        return first(messages(query("messages", "_id = ?", null, id)));
    }

    public NotificationMessage[] getMessages(String where) {
        return messages(queryMessages(where));
    }

    public void addMessage(NotificationMessage message) {
        // SQLiteDatabase.insert returns -1 on error, which reaches the listeners as onFailed; any
        // other result arrives as onFinished.
        messagesChanged(getWritableDatabase().insert("messages", null, message.toContentValues()) != -1);
    }

    public void markMessageRead(long id) {
        // Listeners get onFinished even when no row has this id; the other changes below report
        // the same way, whatever the number of rows touched.
        update("messages", flag("read", true), "_id = ?", id);
        messagesChanged(true);
    }

    public void markAllMessagesRead() {
        // A null where marks every message.
        update("messages", flag("read", true), null);
        messagesChanged(true);
    }

    public void deleteMessage(long id) {
        getWritableDatabase().delete("messages", "_id = ?", args(id));
        messagesChanged(true);
    }

    public void deleteMessages(String where) {
        // where is passed without arguments; null deletes every row.
        getWritableDatabase().delete("messages", where, null);
        messagesChanged(true);
    }

    public void deleteAllMessages() {
        deleteMessages(null);
    }

    public void clearNewMessages() {
        update("messages", flag("new", false), null);
        messagesChanged(true);
    }

    private void messagesChanged(boolean finished) {
        // Runs on the caller's thread and calls each listener in the order it was registered.
        for (StatusListener listener : listeners) {
            if (finished)
                listener.onFinished();
            else
                listener.onFailed();
        }
    }

    //
    // What's New / What's Next items. history is a window in days on the added date (NEW) or
    // the last viewed date (NEXT); 0 means no limit. A null where adds no condition.
    //

    public Cursor queryItems(BrowseMode mode, String where, int history) {
        return selectItems(mode, where, null, null, history);
    }

    public Cursor queryItems(BrowseMode mode, String where, MediaType type, int history) {
        // Filters the media_type column on the type's string form.
        return selectItems(mode, where, "media_type", type, history);
    }

    public Cursor queryItems(BrowseMode mode, String where, long serverId, int history) {
        return selectItems(mode, where, "server_id", serverId, history);
    }

    public int countItems(BrowseMode mode, String where, long serverId, int history) {
        // Counts by running the full item query and reading the cursor size, then closes the
        // cursor.
        Cursor cursor = queryItems(mode, where, serverId, history);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The media types present, in MediaType order.
     */
    public MediaType[] queryMediaTypes(BrowseMode mode, int history) {
        // Compares string forms, so a type counts as present when some item's mediaType prints the
        // same. The loop below returns the types in MediaType declaration order, whatever order
        // the items came in.
        HashSet<String> present = new HashSet<String>();
        // Loads every item in the window for the mode, across all servers.
        for (MediaItem item : items(queryItems(mode, null, history)))
            present.add(item.mediaType.toString());
        ArrayList<MediaType> types = new ArrayList<MediaType>();
        for (MediaType type : MediaType.values()) {
            if (present.contains(type.toString()))
                types.add(type);
        }
        return types.toArray(new MediaType[0]);
    }

    public MediaItem getItem(BrowseMode mode, long id) {
        // Looks the row up by _id in the mode's table; UNKNOWN maps to items_new.
        return first(items(query(table(mode), "_id = ?", null, id)));
    }

    public MediaItem[] getItems(BrowseMode mode, String where, long serverId, int history) {
        return items(queryItems(mode, where, serverId, history));
    }

    public MediaItem[] getItemsForAllServers(BrowseMode mode, String where, int history) {
        return items(queryItems(mode, where, history));
    }

    /**
     * Replaces the server's items in the mode's table. Known items are updated and keep their
     * flags; new ones are flagged new (and, for NEW, to forward). With filterSeries, episodes
     * of unmonitored series are left out, and a series not seen before is added as monitored
     * when monitorNewSeries is set. Null removes all of the server's items.
     */
    public void syncItems(BrowseMode mode, MediaItem[] items, Server server, Date scannedAt,
            boolean filterSeries, boolean monitorNewSeries) {
        // As in the other syncs, the nested upserts and the final delete commit or roll back
        // together.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (items != null) {
                for (MediaItem item : items) {
                    // A skipped episode is not stamped, so if it was stored earlier,
                    // deleteUnsynced below removes it.
                    if (filterSeries && item.mediaType == MediaType.EPISODE && item.seriesKey != null
                            && !isSeriesMonitored(item, server, scannedAt, monitorNewSeries))
                        continue;
                    ContentValues values = new ContentValues();
                    item.putValuesSelective(values, false);
                    values.put("scanned_at", scannedAt.getTime());
                    // new, and forward for NEW, go in only on insert, so a stored item keeps
                    // whatever clearNewItems, clearForwardFlags or markItemsNotified left on it.
                    ContentValues flags = flag("new", true);
                    if (mode == BrowseMode.NEW)
                        flags.put("forward", true);
                    // Matched on the server and the item key within the mode's table.
                    upsert(table(mode), values, flags, "server_id = ? AND key = ?",
                            server.databaseId, item.key);
                }
            }
            // A null items gives -1 to compare with, which removes all of this server's rows in
            // the table.
            deleteUnsynced(table(mode), items, scannedAt, server.databaseId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private boolean isSeriesMonitored(MediaItem item, Server server, Date scannedAt,
            boolean monitorNew) {
        // Looks the series up by the item's seriesKey on the same server.
        LibraryEntry series = first(entries(query("series", "server_id = ? AND key = ?", null,
                server.databaseId, item.seriesKey)));
        if (series != null)
            return series.monitored;

        // A series not seen before is built from the episode's own fields, with the grandparent
        // title as both title and sort title, and is inserted inside the syncItems transaction.
        ContentValues values = new ContentValues();
        values.put("server_id", server.databaseId);
        values.put("server_type", server.type.toString());
        values.put("library_section_id", item.librarySectionId);
        values.put("library_section_id_string", item.sectionKey);
        values.put("library_section_title", item.librarySectionTitle);
        values.put("key", item.seriesKey);
        values.put("title", item.grandparentTitle);
        values.put("title_sort", item.grandparentTitle);
        // Stamped with this scan's time, so a later syncSeries for the server removes it unless
        // that list holds the key.
        values.put("scanned_at", scannedAt.getTime());
        values.put("monitored", monitorNew);
        getWritableDatabase().insert("series", null, values);
        // The new series' flag decides this episode, and later episodes follow the stored flag.
        return monitorNew;
    }

    public void markItemsNotified(BrowseMode mode, MediaItem[] items) {
        // Null entries are skipped; each update runs by itself, outside any transaction, and
        // matches on rowId.
        for (MediaItem item : items) {
            if (item != null)
                update(table(mode), flag("notified", true), "_id = ?", item.rowId);
        }
    }

    public void clearNewItems(BrowseMode mode) {
        // A null where clears every row of the table.
        update(table(mode), flag("new", false), null);
    }

    public void clearForwardFlags() {
        // Only items_new is touched, the table whose inserts set forward.
        update("items_new", flag("forward", false), null);
    }

    /**
     * True when the friend has a share of the item's section on the item's server.
     */
    public boolean isItemSharedWithFriend(MediaItem item, SharedUser friend) {
        // Shares are keyed by machine id, so the item's serverId is first turned into its server
        // row.
        Server server = getServer(item.serverId);
        // A null sectionKey gives false without counting shares.
        return (item.sectionKey != null) && (DatabaseUtils.queryNumEntries(getReadableDatabase(),
                "shares", "friend_userid = ? AND server_machine_id = ? AND section_id = ?",
                args(friend.userId, server.machineId, item.sectionKey)) > 0);
    }

    /**
     * Clears the new flags that a tapped or dismissed notification stood for: 2 messages, 3 now
     * playing, else 0x20000000 (NEW) or 0x40000000 (NEXT) with 0x1000000 (all items),
     * 0x2000000 | media type ordinal or 0x4000000 | server id. Other ids do nothing.
     */
    public void dispatchFlags(int notificationId) {
        // The fixed ids 2 and 3 are checked before any bit test.
        if (notificationId == 2) {
            clearNewMessages();
        } else if (notificationId == 3) {
            clearNewNowPlaying();
        } else if ((notificationId & 0x60000000) != 0) {
            String table = table(((notificationId & 0x20000000) != 0) ? BrowseMode.NEW : BrowseMode.NEXT);
            // The low 16 bits carry the media type ordinal or server id. Example: 0x20000000 |
            // 0x4000000 | 5 clears new on the items_new rows with server_id 5.
            int value = notificationId & 0xFFFF;
            // The scope bits are tested in this order, so an id with several set uses the first
            // that matches; an id with no scope bit changes nothing.
            if ((notificationId & 0x2000000) != 0)
                update(table, flag("new", false), "media_type = ?", MediaType.values()[value]);
            else if ((notificationId & 0x4000000) != 0)
                update(table, flag("new", false), "server_id = ?", value);
            else if ((notificationId & 0x1000000) != 0)
                update(table, flag("new", false), null);
        }
    }

    //
    // Now playing: the session columns and the media columns share one row.
    //

    public Cursor queryNowPlaying(String where) {
        // Ordered by _id, which is insertion order; the caller closes the cursor.
        return query("now_playing", where, "_id");
    }

    public PlaybackSession getNowPlayingItem(long id) {
        return first(sessions(query("now_playing", "_id = ?", null, id)));
    }

    public PlaybackSession[] getNowPlayingItems(String where) {
        return sessions(queryNowPlaying(where));
    }

    /**
     * Updates running sessions by session key without blanking details fetched later, adds new
     * ones flagged new, and removes the server's ended sessions; null removes them all.
     */
    public void syncNowPlaying(PlaybackSession[] sessions, Server server, Date scannedAt) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (sessions != null) {
                for (PlaybackSession session : sessions) {
                    ContentValues values = session.toContentValues(true);
                    // server_id is set here from the server row passed in.
                    values.put("server_id", server.databaseId);
                    values.put("scanned_at", scannedAt.getTime());
                    // new and the session's itemComplete are written only when the session row is
                    // first inserted; later syncs update the other values alone.
                    ContentValues flags = flag("new", true);
                    flags.put("item_complete", session.itemComplete);
                    // Matched on server and session key, so a running session keeps its _id across
                    // scans.
                    upsert("now_playing", values, flags, "server_id = ? AND session_key = ?",
                            server.databaseId, session.sessionKey);
                }
            }
            // Ended sessions are this server's rows not stamped by this sync.
            deleteUnsynced("now_playing", sessions, scannedAt, server.databaseId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateNowPlayingItem(PlaybackSession session, MediaItem item) {
        // Merges the item's column values into the session's row and marks it complete, matched on
        // the session's rowId.
        ContentValues values = flag("item_complete", true);
        item.putValuesSelective(values, false);
        update("now_playing", values, "_id = ?", session.rowId);
    }

    public void markNowPlayingNotified(PlaybackSession[] sessions) {
        // Each session is matched on its rowId, one update at a time.
        for (PlaybackSession session : sessions)
            update("now_playing", flag("notified", true), "_id = ?", session.rowId);
    }

    public void markNowPlayingStale() {
        // Flags every row; queries that use NOW_PLAYING_FILTER then leave them out.
        update("now_playing", flag("stale", true), null);
    }

    public void clearNewNowPlaying() {
        update("now_playing", flag("new", false), null);
    }

    //
    // Images: PNG files in the cache directory, with recently used bitmaps kept in memory. The
    // trailing flag of the save methods also puts the bitmap in memory.
    //

    public Bitmap getBitmap(String key) {
        // Memory only; returns null when the key was never put or has been evicted.
        return bitmaps.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public boolean hasUserImage(ServerType type, String userId) {
        // Checks for the file only, not the memory cache.
        return file(userKey(type, userId)).exists();
    }

    public void loadUserImage(ServerType type, String userId, ImageView view) {
        // Hands the file path, key and view to ImageLoadTask.
        loadBitmap(userKey(type, userId), view);
    }

    public Bitmap getUserBitmap(ServerType type, String userId) {
        return readBitmap(userKey(type, userId));
    }

    public void saveUserBitmap(ServerType type, String userId, Bitmap bitmap, boolean cache) {
        saveBitmap(userKey(type, userId), bitmap, cache);
    }

    public boolean hasItemImage(MediaItem item, boolean large) {
        // large picks the large file over the thumbnail; each has its own key.
        return file(itemKey(item, large ? "large" : "thumb")).exists();
    }

    public void loadItemImage(MediaItem item, boolean large, ImageView view) {
        loadBitmap(itemKey(item, large ? "large" : "thumb"), view);
    }

    public Bitmap getItemBitmap(MediaItem item, boolean large) {
        return readBitmap(itemKey(item, large ? "large" : "thumb"));
    }

    public Bitmap getItemBitmap(MediaItem item) {
        // This overload reads the art image, a third kind stored for the same item.
        return readBitmap(itemKey(item, "art"));
    }

    public void saveItemBitmap(MediaItem item, Bitmap bitmap, boolean large, boolean cache) {
        saveBitmap(itemKey(item, large ? "large" : "thumb"), bitmap, cache);
    }

    public void saveItemBitmap(MediaItem item, Bitmap bitmap, boolean cache) {
        saveBitmap(itemKey(item, "art"), bitmap, cache);
    }

    public Bitmap loadSystemBitmap(long serverId, String kind, String value) {
        // System images are keyed by server id, kind and value, so each server keeps its own.
        return readBitmap("system_" + serverId + "_" + kind + "_" + value);
    }

    public void saveSystemBitmap(long serverId, String kind, String value, Bitmap bitmap,
            boolean cache) {
        saveBitmap("system_" + serverId + "_" + kind + "_" + value, bitmap, cache);
    }

    /**
     * Deletes image files not written for 30 days.
     */
    public void purgeExpiredImages() {
        // listFiles returns null when the directory cannot be read, hence the check.
        File[] files = imageDir.listFiles();
        // DAY_IN_MILLIS is a long, so the product cannot overflow an int: 30 days is 2,592,000,000
        // ms.
        long expiry = System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS;
        if (files != null) {
            for (File file : files) {
                // lastModified is when the file was last written, so saving an image again
                // restarts its 30 days; reading it does not.
                if (file.lastModified() < expiry)
                    file.delete();
            }
        }
    }

    private static String userKey(ServerType type, String userId) {
        // The key is user_, then the type's string form, then _ and the user id.
        return "user_" + type + "_" + userId;
    }

    private static String itemKey(MediaItem item, String kind) {
        // Including serverId keeps the same item key on two servers apart.
        return "item_" + item.serverId + "_" + item.key + "_" + kind;
    }

    private File file(String key) {
        // sanitizeFileName turns the key into the name on disk, while the memory cache uses the
        // key as it is.
        return new File(imageDir, DisplayHelper.sanitizeFileName(key) + ".png");
    }

    private Bitmap readBitmap(String key) {
        // Memory comes first; on a miss the file is decoded and cached, and null is returned when
        // there is no readable file.
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(file(key).getPath());
            if (bitmap != null)
                bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    private void saveBitmap(String key, Bitmap bitmap, boolean cache) {
        // With cache false the bitmap goes to disk only, and readBitmap caches it on its next
        // read.
        if (cache)
            bitmaps.put(key, bitmap);
        try {
            FileOutputStream out = new FileOutputStream(file(key));
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {}
    }

    private void loadBitmap(String key, ImageView view) {
        new ImageLoadTask(this, file(key).getPath(), key, view).execute();
    }

    //
    // Helpers
    //

    private static String table(BrowseMode mode) {
        // UNKNOWN and NEW both fall through to items_new.
        switch (mode) {
            case NEXT:
                return "items_next";
            case NOW_PLAYING:
                return "now_playing";
            default:
                return "items_new";
        }
    }

    private Cursor selectItems(BrowseMode mode, String where, String column, Object value,
            int history) {
        ArrayList<Object> args = new ArrayList<Object>();
        // The optional column condition takes the first argument slot, matching its placeholder's
        // place.
        if (column != null) {
            where = and(where, column + " = ?");
            args.add(value);
        }
        // NEXT items are windowed and sorted by when they were last viewed, the other modes by
        // when they were added.
        String date = (mode == BrowseMode.NEXT) ? "last_viewed_at" : "added_at";
        if (history > 0) {
            where = and(where, date + " >= ?");
            // history is an int multiplied by a long, so the product is long: 7 days puts the
            // cutoff 604,800,000 ms before now.
            args.add(System.currentTimeMillis() - history * DateUtils.DAY_IN_MILLIS);
        }
        // Newest first on the chosen date column.
        return query(table(mode), where, date + " DESC", args.toArray());
    }

    private static String and(String where, String condition) {
        // Example: and(null, x) gives x, and and(a, x) gives a AND x.
        return (where == null) ? condition : where + " AND " + condition;
    }

    private static String[] args(Object... values) {
        // Every value is bound as its String.valueOf form: enums by toString, longs as digits, and
        // null as the text null.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
            args[i] = String.valueOf(values[i]);
        return args;
    }

    /**
     * The scanned_at a sync keeps, or -1 (no row) when there is nothing to keep.
     */
    private static long synced(Object[] rows, Date scannedAt) {
        // Example: a sync at 5000 keeps rows stamped 5000 and removes those at 4000; with rows
        // null, -1 matches no stamped row, so all are removed.
        return (rows != null) ? scannedAt.getTime() : -1;
    }

    private void deleteUnsynced(String table, Object[] rows, Date scannedAt, long serverId) {
        // Scoped to one server's rows in the given table.
        getWritableDatabase().delete(table, "server_id = ? AND scanned_at != ?",
                args(serverId, synced(rows, scannedAt)));
    }

    private static ContentValues flag(String column, boolean value) {
        ContentValues values = new ContentValues();
        // SQLiteDatabase stores the boolean as 1 or 0, so the = 1 and = 0 filters above match it.
        values.put(column, value);
        return values;
    }

    private Cursor query(String table, String where, String orderBy, Object... args) {
        // A null column list returns every column; the cursor is the caller's to close.
        return getReadableDatabase().query(table, null, where, args(args), null, null, orderBy);
    }

    private void update(String table, ContentValues values, String where, Object... args) {
        // A null where updates every row of the table.
        getWritableDatabase().update(table, values, where, args(args));
    }

    /**
     * Updates the row matching where, or inserts the values plus onInsert.
     */
    private void upsert(String table, ContentValues values, ContentValues onInsert, String where,
            Object... args) {
        // Called inside a sync, this transaction nests in the sync's own, and a failure here makes
        // the whole sync roll back.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = query(table, where, null, args);
            // Only the first matching row is updated; _id 0 stands for no match, since
            // AUTOINCREMENT ids start at 1.
            long id = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("_id")) : 0;
            cursor.close();
            if (id > 0) {
                update(table, values, "_id = ?", id);
            } else {
                // putAll changes the caller's values object; the callers build a new one for each
                // row.
                if (onInsert != null)
                    values.putAll(onInsert);
                getWritableDatabase().insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every row into a Server and closes the cursor, so the array outlives it; the
     * converters below work the same way.
     */
    private Server[] servers(Cursor cursor) {
        ArrayList<Server> rows = new ArrayList<Server>();
        while (cursor.moveToNext())
            rows.add(new Server(cursor));
        cursor.close();
        return rows.toArray(new Server[0]);
    }

    private Library[] sections(Cursor cursor) {
        ArrayList<Library> rows = new ArrayList<Library>();
        while (cursor.moveToNext())
            rows.add(new Library(cursor));
        cursor.close();
        return rows.toArray(new Library[0]);
    }

    private LibraryEntry[] entries(Cursor cursor) {
        ArrayList<LibraryEntry> rows = new ArrayList<LibraryEntry>();
        while (cursor.moveToNext())
            rows.add(new LibraryEntry(cursor));
        cursor.close();
        return rows.toArray(new LibraryEntry[0]);
    }

    private SharedUser[] friends(Cursor cursor) {
        ArrayList<SharedUser> rows = new ArrayList<SharedUser>();
        while (cursor.moveToNext())
            rows.add(new SharedUser(cursor));
        cursor.close();
        return rows.toArray(new SharedUser[0]);
    }

    private UserProfile[] users(Cursor cursor) {
        ArrayList<UserProfile> rows = new ArrayList<UserProfile>();
        while (cursor.moveToNext())
            rows.add(new UserProfile(cursor));
        cursor.close();
        return rows.toArray(new UserProfile[0]);
    }

    private NotificationMessage[] messages(Cursor cursor) {
        ArrayList<NotificationMessage> rows = new ArrayList<NotificationMessage>();
        while (cursor.moveToNext())
            rows.add(new NotificationMessage(cursor));
        cursor.close();
        return rows.toArray(new NotificationMessage[0]);
    }

    /**
     * Items and sessions are built with the application context held in context.
     */
    private MediaItem[] items(Cursor cursor) {
        ArrayList<MediaItem> rows = new ArrayList<MediaItem>();
        while (cursor.moveToNext())
            rows.add(new MediaItem(context, cursor));
        cursor.close();
        return rows.toArray(new MediaItem[0]);
    }

    private PlaybackSession[] sessions(Cursor cursor) {
        ArrayList<PlaybackSession> rows = new ArrayList<PlaybackSession>();
        while (cursor.moveToNext())
            rows.add(new PlaybackSession(context, cursor));
        cursor.close();
        return rows.toArray(new PlaybackSession[0]);
    }

    private static <T> T first(T[] rows) {
        // Null for an empty array, else the first row.
        return (rows.length > 0) ? rows[0] : null;
    }
}
