/*
 * Exercises DatabaseHelper through the calls the scanner, screens and notification paths make, on
 * a database deleted before each test. The helpers build Server, MediaItem and SharedUser from
 * small XML snippets, with a pull parser placed on a named start tag, so the constructors parse
 * exactly as they would a server reply. Each test syncs rows, reads them back through filters and
 * adapters, and checks flags, counts and what a later sync keeps or drops.
 */
package com.torlatra.nuvuefree.cache;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import com.torlatra.nuvuefree.Identity;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.TestSupport;
import com.torlatra.nuvuefree.ui.RecentItem;
import com.torlatra.nuvuefree.ui.RecentItemsAdapter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static final long DAY = 86400000L;
    /**
     * There is one fixed instant per test; later syncs pass now + 1 or + 2 ms, so each sync
     * carries a distinct, later time.
     */
    private final Date now = new Date();
    /**
     * This is in seconds, the unit the XML addedAt attributes use.
     */
    private final long nowSec = now.getTime() / 1000;
    private Context context;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshApp();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The cursor is closed once counted, so count() can wrap a query call directly.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static XmlPullParser at(String xml, String tag) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Skips events until the first start tag with this name and leaves the parser on it; the
        // tag must be present in the XML.
        while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals(tag)) { }
        return parser;
    }

    private Server plexServer(String machineId, int owned) throws Exception {
        // owned='1' marks a server the account owns and '0' one shared with it; each server gets
        // one local http connection.
        return new Server(at("<Device name='" + machineId + "' clientIdentifier='" + machineId + "' owned='"
                + owned + "'><Connection protocol='http' uri='http://127.0.0.1:32400' local='1'/></Device>",
                "Device"), "token", now);
    }

    // Walks a Plex MediaContainer the way PlexConnector.parseMediaItems does.
    private MediaItem[] plexItems(Server server, String videos) throws Exception {
        // Every start tag inside MediaContainer becomes one item. The Video elements are empty, so
        // their end tags are simply skipped.
        XmlPullParser xml = at("<MediaContainer>" + videos + "</MediaContainer>", "MediaContainer");
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG)
                items.add(new MediaItem(context, xml, server.databaseId, 2, "TV", now));
        }
        return items.toArray(new MediaItem[0]);
    }

    private SharedUser plexFriend(String id, String servers) throws Exception {
        return new SharedUser(at("<User id='" + id + "' title='U" + id + "' username='u" + id + "'>" + servers
                + "</User>", "User"), now);
    }

    @Test
    public void scanSyncThenMainScreenLists() throws Exception {
        // One shared Plex server is synced, then read back so its databaseId is known.
        db.syncServers(new Server[] { plexServer("m1", 0) }, ServerType.PLEX, now, true);
        Server server = db.getServers(DatabaseHelper.PLEX_TYPE_FILTER)[0];
        MediaItem[] scanned = plexItems(server,
                "<Video ratingKey='11' type='episode' title='Pilot' grandparentTitle='Show' index='1'"
                + " parentIndex='1' grandparentRatingKey='10' duration='1000' viewOffset='500' addedAt='" + nowSec + "'/>"
                + "<Video ratingKey='21' type='movie' title='Film' viewCount='1' addedAt='" + (nowSec - 1) + "'/>");
        db.syncItems(BrowseMode.NEW, scanned, server, now, false, true);
        // MediaServerScanner collects the new rows for its notification.
        MediaItem[] fresh = db.getItems(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, server.databaseId, 0);
        assertEquals(2, fresh.length);
        // The episode comes first, since its addedAt is one second later than the movie's.
        assertEquals("Show - Pilot", fresh[0].getDisplayTitle());
        // A viewOffset of 500 out of a duration of 1000 gives 50.
        assertEquals(50, fresh[0].percentPlayed);

        // MainActivity's pages: types in MediaType order, servers with items.
        assertEquals(Arrays.asList(MediaType.MOVIE, MediaType.EPISODE),
                Arrays.asList(db.queryMediaTypes(BrowseMode.NEW, 14)));
        assertEquals(2, db.countItems(BrowseMode.NEW, DatabaseHelper.SERVER_FILTER, server.databaseId, 14));
        // Only the movie is played (viewCount 1), so the played filter for MOVIE yields one row.
        assertEquals(1, count(db.queryItems(BrowseMode.NEW, DatabaseHelper.SHOW_PLAYED_FILTER, MediaType.MOVIE, 14)));

        // RecentListFragment with played items hidden: a Today header and the episode.
        int[] ids = { R.id.text_title, R.id.text_subtitle, R.id.text_subsubtitle, R.id.text_server,
                R.id.text_date, R.id.image_thumb, R.id.image_type, R.id.image_unplayed_flag };
        // NOT_PLAYED_FILTER leaves only the episode, and the adapter puts a date header row in
        // front of it, giving two rows.
        RecentItemsAdapter adapter = new RecentItemsAdapter(context, BrowseMode.NEW, "single",
                db.queryItems(BrowseMode.NEW, DatabaseHelper.NOT_PLAYED_FILTER, 14), ids);
        assertEquals(2, adapter.getCount());
        // Header rows have ids of 0 or less, which keeps them apart from database row ids.
        assertTrue(adapter.getItemId(0) <= 0);
        long id = adapter.getItemId(1);
        assertEquals(fresh[0].rowId, id);
        assertEquals("Pilot", db.getItem(BrowseMode.NEW, id).title);
        RecentItem header = (RecentItem) adapter.getItem(0);
        // Collapsing the header hides its episode, and expanding it brings the same row back at
        // position 1.
        adapter.collapseGroup(header);
        assertEquals(1, adapter.getCount());
        adapter.expandGroup(header);
        assertEquals(id, adapter.getItemId(1));

        // A tapped notification clears the flags; the next scan flags only what is new and
        // drops what the server no longer lists.
        db.dispatchFlags(0x20000000 | 0x1000000);
        // In the resync, Pilot is listed again, Trailer is new and Film is gone. So only Trailer
        // is flagged, and Film's row is dropped.
        db.syncItems(BrowseMode.NEW, plexItems(server, "<Video ratingKey='11' type='episode' title='Pilot'/>"
                + "<Video ratingKey='31' type='clip' title='Trailer'/>"), server, new Date(now.getTime() + 1), false, true);
        fresh = db.getItems(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, server.databaseId, 0);
        assertEquals(1, fresh.length);
        assertEquals("Trailer", fresh[0].title);
        // A null filter with 0 returns every row: Pilot and Trailer.
        assertEquals(2, db.getItemsForAllServers(BrowseMode.NEW, null, 0).length);
    }

    @Test
    public void messageAddedReadAndDeleted() throws Exception {
        db.syncFriends(ServerType.PLEX, new SharedUser[] { plexFriend("7", "<Server owned='0' numLibraries='2'/>") },
                new int[] { 1024 }, now);
        int[] finished = new int[1];
        // The listener counts onFinished calls; any onFailed fails the test immediately.
        db.addListener(new StatusListener() {
            public void onStarted() { }
            public void onFinished() { finished[0]++; }
            public void onFailed() { fail(); }
        });
        // GcmIntentService
        SharedUser sender = db.getFriendByUserId(ServerType.PLEX, "7");
        db.addMessage(new NotificationMessage(sender, "hello", now));
        NotificationMessage[] fresh = db.getMessages(DatabaseHelper.NEW_MESSAGE_FILTER);
        assertEquals(1, fresh.length);
        // The message takes its username from the sender's friend row.
        assertEquals("u7", fresh[0].username);
        // MessagingActivity / MessageItemClickListener / NotificationReceiver
        assertEquals(1, count(db.queryMessages(DatabaseHelper.UNREAD_FILTER)));
        db.markMessageRead(db.getMessage(fresh[0].rowId).rowId);
        // Once the message is marked read and flag 2 is dispatched, it is neither new nor unread.
        db.dispatchFlags(2);
        assertEquals(0, db.getMessages(DatabaseHelper.NEW_MESSAGE_FILTER).length);
        assertEquals(0, db.getMessages(DatabaseHelper.UNREAD_FILTER).length);
        // The only message is read, so deleting read messages leaves none.
        db.deleteMessages(DatabaseHelper.READ_FILTER);
        assertEquals(0, count(db.queryMessages()));
        // The writes above report four onFinished calls in total.
        assertEquals(4, finished[0]);
    }

    @Test
    public void serversAllowedMonitoredAndDropped() throws Exception {
        // The shared server has owned='0' and the owned one has owned='1'.
        db.syncServers(new Server[] { plexServer("shared", 0), plexServer("own", 1) }, ServerType.PLEX, now, true);
        Server own = db.getServerByMachineId(ServerType.PLEX, "own");
        // The shared-only build serves only servers shared with the account.
        assertTrue(db.getServerByMachineId(ServerType.PLEX, "shared").allowed);
        assertFalse(own.allowed);
        db.syncItems(BrowseMode.NEW, plexItems(own, "<Video ratingKey='1' type='movie' title='M'/>"), own, now, false, true);
        db.setServerMonitored(ServerType.PLEX, "shared", false);
        // This later sync lists only the shared server. The owned server and its items are
        // dropped, while the shared server keeps monitored = false.
        db.syncServers(new Server[] { plexServer("shared", 0) }, ServerType.PLEX, new Date(now.getTime() + 1), true);
        assertFalse(db.getServerByMachineId(ServerType.PLEX, "shared").monitored);
        assertNull(db.getServerByMachineId(ServerType.PLEX, "own"));
        assertEquals(0, db.getItemsForAllServers(BrowseMode.NEW, null, 0).length);
        // A null array removes every Plex server.
        db.syncServers(null, ServerType.PLEX, now, true);
        assertEquals(0, db.countServers());
    }

    @Test
    public void friendsOwnershipSelfAndNotificationType() throws Exception {
        // Friend 1 shares an owned server, friend 2 a non-owned one, and friend 3 both.
        SharedUser[] friends = { plexFriend("1", "<Server owned='1'/>"), plexFriend("2", "<Server owned='0'/>"),
                plexFriend("3", "<Server owned='1'/><Server owned='0'/>") };
        db.syncFriends(ServerType.PLEX, friends, null, now);
        Identity me = new Identity(ServerType.PLEX, "Me", "9", null, null, null, null, null, 1024);
        db.saveFriend(new SharedUser(me));
        // Saving the same self identity twice still leaves a single self row.
        db.saveFriend(new SharedUser(me));
        assertEquals(1, count(db.queryFriends(DatabaseHelper.SELF_FILTER, ServerType.PLEX)));
        // OWN and THEIRS both match BOTH.
        SharedUser[] own = db.getFriends(DatabaseHelper.NOT_SELF_FILTER, ServerType.UNKNOWN, OwnershipFilter.OWN);
        assertEquals(Arrays.asList("1", "3"), Arrays.asList(own[0].userId, own[1].userId));
        // THEIRS yields friends 2 and 3.
        assertEquals(2, count(db.queryFriends(DatabaseHelper.NOT_SELF_FILTER, ServerType.UNKNOWN, OwnershipFilter.THEIRS)));
        db.setFriendNotificationType(own[0].rowId, 5);
        // The resync lists only friend 1, with license 1024. Friend 1 keeps the notification type
        // set just before.
        db.syncFriends(ServerType.PLEX, new SharedUser[] { friends[0] }, new int[] { 1024 }, new Date(now.getTime() + 1));
        SharedUser kept = db.getFriendByUserId(ServerType.PLEX, "1");
        assertEquals(5, kept.notificationType);
        assertEquals(1024, kept.licenseType);
        // Friend 1 and the self row remain, since the resync drops friends 2 and 3.
        assertEquals(2, db.getFriends(null).length);
    }

    @Test
    public void historySeriesFilterAndNotificationFlags() throws Exception {
        db.syncServers(new Server[] { plexServer("m1", 0) }, ServerType.PLEX, now, true);
        Server server = db.getServers()[0];
        // The movie was added 30 days ago and the episode now; the episode's series key is 10.
        MediaItem[] items = plexItems(server, "<Video ratingKey='1' type='movie' title='Old' addedAt='" + (nowSec - 30 * 86400) + "'/>"
                + "<Video ratingKey='2' type='episode' title='E' grandparentRatingKey='10' addedAt='" + nowSec + "'/>");
        db.syncItems(BrowseMode.NEW, items, server, now, true, true);
        // With 14 the 30-day-old movie is left out; with 0 both rows count.
        assertEquals(1, count(db.queryItems(BrowseMode.NEW, null, 14)));
        assertEquals(2, count(db.queryItems(BrowseMode.NEW, null, 0)));
        // Episodes of an unmonitored series are left out when series are filtered.
        Cursor series = db.querySeries(DatabaseHelper.PLEX_SERVER_FILTER);
        assertTrue(series.moveToFirst());
        db.setSeriesMonitored(new LibraryEntry(series).rowId, false);
        series.close();
        // Resyncing with series filtering on drops the episode, leaving only the movie.
        db.syncItems(BrowseMode.NEW, items, server, new Date(now.getTime() + 1), true, true);
        assertEquals(1, db.getItems(BrowseMode.NEW, null, server.databaseId, 0).length);
        // Resyncing with filtering off brings the episode back for the flag checks below.
        db.syncItems(BrowseMode.NEW, items, server, new Date(now.getTime() + 2), false, true);
        // Notification ids: type grouping clears only that type, server grouping the server.
        db.dispatchFlags(0x20000000 | 0x2000000 | MediaType.EPISODE.ordinal());
        MediaItem[] fresh = db.getItems(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, server.databaseId, 0);
        assertEquals(1, fresh.length);
        assertEquals(MediaType.MOVIE, fresh[0].mediaType);
        // The server's databaseId, cast to short, fills the low 16 bits, and every flag left on
        // that server is cleared.
        db.dispatchFlags(0x20000000 | 0x4000000 | (short) server.databaseId);
        assertEquals(0, db.getItems(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, server.databaseId, 0).length);
    }
}
