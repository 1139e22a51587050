/*
 * Drives the settings screen on a signed-in, scanned database and checks what each setting changes
 * elsewhere. signedIn writes the sign-in preferences and runs a full scan, and tests call it
 * before opening the screens they check. click performs a preference's click and idles the main
 * looper; choose picks an entry in the list dialog that opens; edit confirms an
 * EditTextPreference; sync clicks and waits for the fragment's progress dialog to clear. Effects
 * are read from the alarm manager, flags such as *_filters_changed, the scanner intent the main
 * screen starts on resume, NEW items in the database, posted notifications and the main screen's
 * lists.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scan, filter, series, discovered-server, display and notification settings, and what they change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {
    /**
     * The default preferences, which signedIn writes and the checks read.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept as a controller so resumeMain can pause and resume the main screen and listed can
     * search its views.
     */
    ActivityController<MainActivity> main;
    /**
     * The helpers reach preferences through its settingsFragment, so each test sets it before
     * using them.
     */
    SettingsActivity settings;

    /** Signs in as the sign-ins store it (a Plex user or none, and Emby Connect's erin or not) and runs a full scan. */
    void signedIn(String plexUser, String plexPassword, boolean emby) {
        // A null user turns the PLEX login off, and, since putString with null removes a key,
        // clears its username and password; the stored auth token is removed in every case; the
        // MEDIABROWSER fields are always written and only its login flag follows emby.
        prefs.edit().putBoolean("pref_plex_login", plexUser != null).remove("pref_plex_auth_token").putString("pref_plex_username", plexUser).putString("pref_plex_password", plexPassword)
                .putString("pref_plex_userid", "1").putString("pref_plex_email", "e").putString("pref_plex_avatar", "a").putString("pref_plex_nuvue_token", "n1")
                .putBoolean("pref_mediabrowser_login", emby).putBoolean("pref_mediabrowser_login_connect", true).putString("pref_mediabrowser_username", "erin")
                .putString("pref_mediabrowser_userid", "5302").putString("pref_mediabrowser_password", "glass&harbour/2!").putString("pref_mediabrowser_nuvue_token", "n2").commit();
        // Runs a full scan with an explicit MediaServerScanner intent; tests read its NEW items
        // and notifications right after.
        TestSupport.scan(new Intent(app, MediaServerScanner.class));
    }

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settings = Robolectric.setupActivity(SettingsActivity.class);
    }

    Preference pref(String key) {
        // Looks the key up in the fragment's current hierarchy; the result is null when no
        // preference has that key.
        return settings.settingsFragment.findPreference(key);
    }

    void click(String key) {
        // Runs the preference's own click handling without a PreferenceScreen, then idles so any
        // dialog it posts is shown.
        pref(key).performClick(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry in a list preference's dialog. */
    void choose(String key, int index) {
        click(key);
        // Assumes the click just opened a list dialog, since it clicks an item in the newest one.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void edit(String key, String text) {
        // Saves the text through the dialog's positive button, as a user would.
        click(key);
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void sync(String key) throws Exception {
        click(key);
        // Returns once the fragment's progressDialog is null, so the caller reads the list the
        // sync loaded.
        TestSupport.waitFor(() -> settings.settingsFragment.progressDialog == null);
    }

    int count(String key) {
        // Counts the group's entries less one, so a group holding a single entry counts 0.
        return ((PreferenceGroup) pref(key)).getPreferenceCount() - 1;
    }

    int newItems() {
        // All NEW items across servers, with no filter.
        return db.getItemsForAllServers(BrowseMode.NEW, null, 0).length;
    }

    boolean changed(String key) {
        // Flags never written read as false.
        return prefs.getBoolean(key, false);
    }

    /** The scanner intent the main screen starts when it comes back to the front. */
    Intent resumeMain() {
        // Drains the services already started, so the intent returned is the one the resume
        // started, or null if it started none.
        while (shadowOf(main.get()).getNextStartedService() != null) { }
        main.pause().resume();
        return shadowOf(main.get()).getNextStartedService();
    }

    static void views(View v, Class<?> type, List<View> found) {
        // Depth-first collection of v and every descendant that is an instance of type.
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
    }

    /** Items in the main screen's lists (all pages). */
    int listed() {
        // Idles first so lists filled by posted work are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> lists = new ArrayList<>();
        views(main.get().getWindow().getDecorView(), ListView.class, lists);
        int n = 0;
        // Only ListViews with id android.R.id.list count, summed over every page present in the
        // window.
        for (View l : lists) n += l.getId() == android.R.id.list ? ((ListView) l).getAdapter().getCount() : 0;
        return n;
    }

    @Test
    public void scanFrequencyRearmsTheAlarm() throws Exception {
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Before any choice the alarm repeats every 3,600,000 ms, one hour.
        assertEquals(3600000, alarms.getScheduledAlarms().get(0).getIntervalMs());
        choose("pref_frequency", 0);
        // Entry 0 replaces it: one alarm every 900,000 ms (15 minutes) that targets AlarmReceiver.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(900000, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals("Checking: every 15 minutes", pref("pref_frequency").getSummary());
        // Entry 7 stores "0" and leaves no alarm scheduled.
        choose("pref_frequency", 7);
        assertEquals("0", prefs.getString("pref_frequency", null));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void plexServerAndLibraryFiltersNarrowTheScan() throws Exception {
        signedIn("alice", "harbour-lights", false);
        // The PLEX account alone yields 1 new item.
        assertEquals(1, newItems());
        open();
        Preference owned = ((PreferenceGroup) pref("pref_plex_servers_select")).getPreference(1);
        assertEquals("Alice's Library", owned.getTitle());
        // The server at index 1 is owned by the account, so it is disabled with a summary saying
        // only shared servers are allowed.
        assertFalse(owned.isEnabled());
        assertEquals(settings.getString(R.string.only_shared_servers), owned.getSummary());

        // Turning the server filter on sets pref_plex_filters_changed.
        sync("pref_plex_filter_servers");
        assertTrue(changed("pref_plex_filters_changed"));
        // The first click unticks the server, leaving 0 of 2 servers allowed and no libraries;
        // clicking it again through sync allows it and loads its one library.
        click("monServer_9b2d5e1173");
        assertEquals(0, count("pref_plex_libraries_select"));
        assertEquals("Found 2 servers, 0 allowed", pref("pref_discovered_servers").getSummary());
        sync("monServer_9b2d5e1173");
        assertEquals(1, count("pref_plex_libraries_select"));

        // With the library filter on, unticking library 1 leaves the server's only library
        // unchecked.
        click("pref_plex_filter_libraries");
        click("monLibrary_9b2d5e1173_1");
        assertFalse(((CheckBoxPreference) pref("monLibrary_9b2d5e1173_1")).isChecked());
        // Resuming the main screen starts a rescan with REFRESH_PLEX_SERVERS and clears the
        // changed flag; that rescan finds 0 new items because the only library is excluded.
        Intent rescan = resumeMain();
        assertTrue(rescan.getBooleanExtra("REFRESH_PLEX_SERVERS", false));
        assertFalse(changed("pref_plex_filters_changed"));
        TestSupport.scan(rescan);
        assertEquals(0, newItems());
    }

    @Test
    public void embyServerAndLibraryFiltersNarrowTheScan() throws Exception {
        signedIn(null, null, true);
        // Six new items from the MEDIABROWSER server before filtering.
        assertEquals(6, newItems());
        open();
        sync("pref_mediabrowser_filter_servers");
        click("monMbServer_c0ffee42d1");
        assertEquals(0, count("pref_mediabrowser_libraries_select"));
        sync("monMbServer_c0ffee42d1");
        assertEquals(3, count("pref_mediabrowser_libraries_select"));

        click("pref_mediabrowser_filter_libraries");
        // Unticking "lib-tv" sets the changed flag, and the rescan drops from 6 to 3 new items,
        // the 3 from that library.
        click("monMbLibrary_c0ffee42d1_lib-tv");
        assertTrue(changed("pref_mediabrowser_filters_changed"));
        Intent rescan = resumeMain();
        assertTrue(rescan.getBooleanExtra("REFRESH_MEDIABROWSER_SERVERS", false));
        TestSupport.scan(rescan);
        assertEquals(3, newItems());
    }

    @Test
    public void leavingTheScreenDuringAnEmbySync() throws Exception {
        signedIn(null, null, true);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = screen.get();
        List<Throwable> crashes = new ArrayList<>();
        // The default handler is swapped for one that collects crashes from the sync thread and is
        // restored in the finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Thread sync;
            // the sync waits at its first server until the screen is gone
            synchronized (ServerApi.getInstance(app)) {
                click("pref_mediabrowser_filter_servers");
                // The sync thread is found among all live threads by its class; waiting for
                // BLOCKED shows it is held at ServerApi's monitor.
                sync = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MediaBrowserSyncThread).findFirst().get();
                TestSupport.waitFor(() -> sync.getState() == Thread.State.BLOCKED);
                // The screen is destroyed while the lock is held; leaving the synchronized block
                // lets the sync carry on against a destroyed screen.
                screen.pause().stop().destroy();
            }
            // Waits up to 20 seconds for the sync to finish before checking.
            sync.join(20000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Compared with an empty list so that any crash is printed in the failure.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void seriesFilterStoresTheMonitoredShows() throws Exception {
        // Three empty TV libraries listed before the ones that hold the shows: each library gets its own retries.
        JSONObject plex = servers.data.getJSONObject("plex").getJSONArray("servers").getJSONObject(0);
        JSONObject emby = servers.data.getJSONObject("emby").getJSONArray("servers").getJSONObject(0);
        String[] names = {"Anime", "Cartoons", "Documentaries"};
        // Adds sections "4", "5" and "6" to the first PLEX server, shares them with user "12", and
        // adds three tvshows libraries to the MEDIABROWSER server.
        for (int i = 0; i < 3; i++) {
            String name = names[i], key = Integer.toString(4 + i);
            plex.getJSONArray("sections").put(new JSONObject().put("key", key).put("title", name).put("type", "show"));
            plex.getJSONObject("shares").getJSONArray("12").put(key);
            emby.getJSONArray("libraries").put(new JSONObject().put("Id", name).put("Name", name).put("CollectionType", "tvshows"));
        }
        try {
            seriesFromEveryLibrary();
        } finally {
            // Removing index 3 three times takes out the added sections and libraries because each
            // removal moves the next one into that index, and index 2 does the same for the
            // shares; this holds while the data starts with three sections, three libraries and
            // two shares.
            for (int i = 0; i < 3; i++) {
                plex.getJSONArray("sections").remove(3);
                plex.getJSONObject("shares").getJSONArray("12").remove(2);
                emby.getJSONArray("libraries").remove(3);
            }
        }
    }

    void seriesFromEveryLibrary() throws Exception {
        signedIn("bob", "paper-moons", true);
        settings = Robolectric.setupActivity(SettingsActivity.class);
        String[] keys = {"pref_plex", "pref_mediabrowser"};
        String[] shows = {"Harbour Lights", "Northern Line"};
        for (int i = 0; i < 2; i++) {
            click(keys[i] + "_filter_series");
            click(keys[i] + "_series_select");
            // Waits until opening the series selection has started an activity, then builds
            // SelectSeriesActivity from that intent.
            TestSupport.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
            SelectSeriesActivity select = Robolectric.buildActivity(SelectSeriesActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            ListView list = select.findViewById(android.R.id.list);
            // Exactly one show per server type is listed even with three empty libraries listed
            // first.
            assertEquals(1, list.getAdapter().getCount());
            shadowOf(list).populateItems();
            assertEquals(0, shadowOf(list).findIndexOfItemContainingText(shows[i]));
            // Cleared so that the assertion below shows the selection change itself sets it.
            prefs.edit().putBoolean(keys[i] + "_filters_changed", false).commit();
            // For PLEX, clicking the only show unticks it; for MEDIABROWSER, the disable-all
            // action does the same.
            if (i == 0) shadowOf(list).performItemClick(0);
            else shadowOf(select).clickMenuItem(R.id.menu_disable_all);
            assertTrue(changed(keys[i] + "_filters_changed"));
        }
        // Neither server type keeps a monitored series, so the query returns no rows; the cursor
        // is closed after.
        Cursor monitored = db.querySeries(DatabaseHelper.MONITORED_ITEM_FILTER);
        assertEquals(0, monitored.getCount());
        monitored.close();
    }

    @Test
    public void discoveredServersListsTheKnownServers() throws Exception {
        signedIn("bob", "paper-moons", true);
        settings = Robolectric.setupActivity(SettingsActivity.class);
        // With both accounts the summary counts 3 servers, 2 of them allowed; the one at index 1
        // shows the shared-only note.
        assertEquals("Found 3 servers, 2 allowed", pref("pref_discovered_servers").getSummary());
        click("pref_discovered_servers");
        DiscoveredServersActivity list = Robolectric.buildActivity(DiscoveredServersActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView view = list.findViewById(android.R.id.list);
        shadowOf(view).populateItems();
        assertEquals(3, view.getAdapter().getCount());
        assertEquals(1, shadowOf(view).findIndexOfItemContainingText(settings.getString(R.string.only_shared_servers)));
    }

    @Test
    public void discoveredServerWithoutProtocolIsListed() throws Exception {
        XmlPullParser device = Xml.newPullParser();
        device.setInput(new StringReader("<Device name='Attic' clientIdentifier='a1' owned='0'><Connection uri='http://10.0.0.9:32400' local='1'/></Device>"));
        // nextTag moves the parser onto the Device start tag that the Server constructor reads.
        device.nextTag();
        // The Connection element has no protocol attribute; the server is stored anyway and listed
        // at index 0.
        db.syncServers(new Server[] { new Server(device, "t", new Date()) }, ServerType.PLEX, new Date(), true);
        ListView view = Robolectric.setupActivity(DiscoveredServersActivity.class).findViewById(android.R.id.list);
        shadowOf(view).populateItems();
        assertEquals(0, shadowOf(view).findIndexOfItemContainingText("Attic"));
    }

    @Test
    public void displaySettingsChangeTheMainScreen() throws Exception {
        signedIn("bob", "paper-moons", false);
        open();
        choose("pref_grouping", 1);
        // Grouping entry 1 gives the pager two pages.
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.pager)).getAdapter().getCount());
        int all = listed();
        // Played-items entry 1 lists fewer items than before.
        choose("pref_played_items", 1);
        int unplayed = listed();
        assertTrue(unplayed < all);
        click("pref_history");
        List<View> bars = new ArrayList<>();
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class, bars);
        ((SeekBar) bars.get(0)).setProgress(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Progress 3 keeps three days of history, shown as "3 days", and lists fewer items again.
        assertEquals("3 days", pref("pref_history").getSummary());
        assertTrue(listed() < unplayed);
        choose("pref_default_view", 1);
        // Default-view entry 1 makes a freshly built MainActivity open in BrowseMode.NEXT.
        assertEquals(BrowseMode.NEXT, Robolectric.buildActivity(MainActivity.class).setup().get().recentType);
    }

    @Test
    public void notificationSettingsChangeTheScan() throws Exception {
        settings = Robolectric.setupActivity(SettingsActivity.class);
        // Grouping, vibration and ringtone are set before the scan that posts notifications, so
        // that scan uses them.
        choose("pref_notification_grouping", 1);
        click("pref_vibrate");
        prefs.edit().putString("pref_ringtone", "content://settings/system/notification_sound").commit();
        signedIn("bob", "paper-moons", false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // movies and episodes apart; only the first posted group rings and vibrates
        Notification movies = shadowOf(manager).getNotification(0x22000001), episodes = shadowOf(manager).getNotification(0x22000002);
        // Which group posts first is not fixed, so the one with nonzero defaults is taken; it
        // vibrates only and has the ringtone as sound.
        Notification first = movies.defaults != 0 ? movies : episodes;
        assertEquals(Notification.DEFAULT_VIBRATE, first.defaults);
        assertNotNull(first.sound);

        click("pref_quiet_hours_enabled");
        // Quiet hours from 0:00 to 23:59 cover the scan that follows, so its notification has no
        // defaults and no sound.
        edit("pref_quiet_hours_start", "0:00");
        edit("pref_quiet_hours_stop", "23:59");
        // Cancelling first makes the lookups find only what the next scan posts.
        manager.cancelAll();
        // Signing in as another account gives the scan new items to notify.
        signedIn("alice", "harbour-lights", false);
        assertEquals(0, shadowOf(manager).getNotification(0x22000001).defaults);
        assertNull(shadowOf(manager).getNotification(0x22000001).sound);

        // With notifications off, the scan posts nothing and leaves no item flagged new.
        click("pref_notification_enabled");
        manager.cancelAll();
        signedIn("bob", "paper-moons", false);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(0, db.getItemsForAllServers(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, 0).length);
    }
}
