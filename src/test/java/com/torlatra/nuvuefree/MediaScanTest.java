/*
 * Runs the media scan against the test servers and checks what it leaves in the database, the
 * preferences and the notifications. signIn stores sign-in preferences and registers each
 * identity, and it is shared with the other screen tests. Each test scans once or more, sometimes
 * after changing tokens, the time zone, rows or the grouping preference. It then asserts tokens,
 * friends, shares, sections, item titles and notification titles by id.
 */
package com.torlatra.nuvuefree;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.*;
import com.torlatra.nuvuefree.plex.PlexConnector;

import java.util.*;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The media scan (AlarmReceiver -> MediaServerScanner) against the plex.tv, Plex, Emby Connect and Emby stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MediaScanTest extends TestSupport {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadow of the notification manager, used to read posted notifications by id and to count
     * them.
     */
    ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** What the sign-in settings and the identity registration leave behind: Plex as alice, Emby Connect as erin. */
    static void signIn(Context app, boolean emby) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("pref_plex_login", true).putString("pref_plex_username", "alice").putString("pref_plex_password", "harbour-lights")
                .putString("pref_plex_userid", "11").putString("pref_plex_email", "alice@example.test").putString("pref_plex_avatar", "none").commit();
        // Registers the identity at once and stores the returned token, as a completed sign-in
        // would.
        prefs.edit().putString("pref_plex_nuvue_token", NuvueApi.registerIdentity(PlexConnector.getInstance(app).getAccount(1024))).commit();
        if (emby) {
            prefs.edit().putBoolean("pref_mediabrowser_login", true).putBoolean("pref_mediabrowser_login_connect", true)
                    .putString("pref_mediabrowser_username", "erin").putString("pref_mediabrowser_password", "glass&harbour/2!").putString("pref_mediabrowser_userid", "5302").commit();
            prefs.edit().putString("pref_mediabrowser_nuvue_token", NuvueApi.registerIdentity(ServerApi.getInstance(app).getStoredUser(1024))).commit();
        }
    }

    /**
     * Display titles across all servers, sorted so the assertions do not depend on database order.
     */
    List<String> titles(BrowseMode mode) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : db.getItemsForAllServers(mode, null, 0)) titles.add(item.getDisplayTitle());
        Collections.sort(titles);
        return titles;
    }

    String title(int id) {
        return notes.getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void alarmScanSignsInSyncsAndNotifies() throws Exception {
        signIn(app, true);
        // The alarm broadcast starts the service with the wakeful extra. The test runs the scan
        // with that intent and then checks that the wake lock was released.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(service.getBooleanExtra("ALARM_WAKEFUL_SERVICE", false));
        TestSupport.scan(service);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The scan signed in with the stored passwords and saved fresh tokens for both accounts.
        assertEquals("11", servers.tokenUser(prefs.getString("pref_plex_auth_token", "")));
        assertEquals("5302", servers.tokenUser(prefs.getString("pref_mediabrowser_auth_token", "")));
        assertEquals(1024, db.getFriendByUserId(ServerType.PLEX, "12").licenseType);
        assertEquals(0, db.getFriendByUserId(ServerType.PLEX, "13").licenseType);
        assertNotNull(db.getFriendByUserId(ServerType.MEDIABROWSER, "5301"));
        assertEquals(2, db.countSharesForFriend(ServerType.PLEX, "12"));
        assertEquals(1, db.countSharesForFriend(ServerType.PLEX, "13"));
        Server own = db.getServerByMachineId(ServerType.PLEX, "4f1c0a7e9d"), shared = db.getServerByMachineId(ServerType.PLEX, "9b2d5e1173"),
                emby = db.getServerByMachineId(ServerType.MEDIABROWSER, "c0ffee42d1");
        // The account's own server is not allowed, so none of its sections are kept, while the
        // shared and Emby servers keep theirs.
        assertFalse(own.allowed);
        assertEquals(0, db.getSections(null, own.databaseId).length);
        assertEquals(1, db.getSections(null, shared.databaseId).length);
        assertEquals(3, db.getSections(null, emby.databaseId).length);
        assertEquals(Arrays.asList("Aster - Slow Signals", "Dust Road", "Glass Harbour", "Northern Line - Departure", "Northern Line - Signal Failure",
                "Northern Line - Terminus", "Winter Orchard"), titles(BrowseMode.NEW));
        assertEquals(Arrays.asList("Glass Harbour", "Northern Line - Signal Failure"), titles(BrowseMode.NEXT));
        // one summary (single grouping) and a child per item
        assertEquals("7 items added", title(0x21000000));
        // Eight notifications: one summary plus one per added item, and seven items were added.
        assertEquals(8, notes.size());
    }

    @Test
    public void embyDatesAreReadAsUtcInAnyZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // New York is behind UTC, so reading the dates as local time would shift them by hours.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            signIn(app, true);
            TestSupport.scan();
        } finally {
            TimeZone.setDefault(zone);
        }
        // the stand-in dates Glass Harbour two days back
        MediaItem film = null;
        for (MediaItem item : db.getItemsForAllServers(BrowseMode.NEW, null, 0)) if (item.getDisplayTitle().equals("Glass Harbour")) film = item;
        // Two days are 2 × 86,400,000 ms, and the ten-minute tolerance (600,000 ms) rejects any
        // whole-hour shift.
        assertEquals(System.currentTimeMillis() - 2 * 86400000L, film.addedAt.getTime(), 600000);
    }

    @Test
    public void rejectedTokenIsClearedAndTheNextRunSignsInAgain() throws Exception {
        signIn(app, false);
        // A token the servers reject.
        prefs.edit().putString("pref_plex_auth_token", "revoked-token").commit();
        TestSupport.scan();
        // The rejected token is cleared, and no notification is posted for that run.
        assertNull(prefs.getString("pref_plex_auth_token", null));
        assertEquals(0, notes.size());
        // The next run signs in again with the stored password and syncs the shared item.
        TestSupport.scan();
        assertEquals("11", servers.tokenUser(prefs.getString("pref_plex_auth_token", "")));
        assertEquals(Arrays.asList("Dust Road"), titles(BrowseMode.NEW));
    }

    @Test
    public void disallowedServerIsEmptied() throws Exception {
        signIn(app, false);
        TestSupport.scan();
        Server own = db.getServerByMachineId(ServerType.PLEX, "4f1c0a7e9d"), shared = db.getServerByMachineId(ServerType.PLEX, "9b2d5e1173");
        // Copies the shared server's sections and new items onto the disallowed server, so the
        // next scan has rows to remove.
        db.syncSections(db.getSections(null, shared.databaseId), own, new Date(), true);
        db.syncItems(BrowseMode.NEW, db.getItems(BrowseMode.NEW, null, shared.databaseId, 0), own, new Date(), false, true);
        TestSupport.scan();
        assertEquals(0, db.getSections(null, own.databaseId).length);
        assertEquals(0, db.getItems(BrowseMode.NEW, null, own.databaseId, 0).length);
        // The shared server keeps its single item.
        assertEquals(1, db.getItems(BrowseMode.NEW, null, shared.databaseId, 0).length);
    }

    @Test
    public void notificationsGroupedByTypeAndByServer() throws Exception {
        signIn(app, true);
        prefs.edit().putString("pref_notification_grouping", "type").commit();
        TestSupport.scan();
        // Type summaries use 0x22000000 OR'd with the media type ordinal. The album group holds
        // one item, so its title is that item's own.
        assertEquals("3 movies added", title(0x22000000 | MediaType.MOVIE.ordinal()));
        assertEquals("3 episodes added", title(0x22000000 | MediaType.EPISODE.ordinal()));
        assertEquals("Aster - Slow Signals", title(0x22000000 | MediaType.ALBUM.ordinal()));
        // each summary keeps its own items
        Map<String, Integer> groups = new HashMap<>();
        // Counts the active notifications by group key. The movie and episode groups each hold a
        // summary plus three items, which makes four.
        for (StatusBarNotification n : notes.getActiveNotifications()) groups.merge(String.valueOf(n.getNotification().getGroup()), 1, Integer::sum);
        assertEquals(4, (int) groups.get(Integer.toString(0x22000000 | MediaType.MOVIE.ordinal())));
        assertEquals(4, (int) groups.get(Integer.toString(0x22000000 | MediaType.EPISODE.ordinal())));

        // db is replaced with TestSupport.freshApp() before the second scan runs with server
        // grouping.
        db = TestSupport.freshApp();
        prefs.edit().putString("pref_notification_grouping", "server").commit();
        TestSupport.scan();
        Server shared = db.getServerByMachineId(ServerType.PLEX, "9b2d5e1173"), emby = db.getServerByMachineId(ServerType.MEDIABROWSER, "c0ffee42d1");
        // Server summaries use 0x24000000 OR'd with the server's database id. The shared Plex
        // server has one item, which titles its notification.
        assertEquals("Dust Road", title(0x24000000 | (int) shared.databaseId));
        assertEquals("6 items added", title(0x24000000 | (int) emby.databaseId));
    }
}
