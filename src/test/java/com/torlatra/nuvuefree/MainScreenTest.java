/*
 * Checks MainActivity over data that a scan of the test servers stored. setUp signs in both
 * accounts and records the current version code, so opening the screen triggers no upgrade scan or
 * changelog. open() builds the activity and drains the looper. pages() reads the pager's titles,
 * and drawer() taps a drawer row by position. One test refreshes an empty list, opens an item and
 * walks the drawer entries. The other shows that the pages follow the grouping preference only
 * while the activity lives.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.ui.RecentListFragment;
import com.torlatra.nuvuefree.ui.RecentPagerAdapter;

import java.util.*;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (MainActivity) over what a scan of the stand-ins stored. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    MainActivity main;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Signs in without scanning, so the first page starts empty.
        MediaScanTest.signIn(app, true);
        // already up to date: no upgrade scan, no changelog
        prefs.edit().putInt("pref_version_code", 46).commit();
    }

    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Draining the looper lets the fragments and any posted work settle before the tests
        // inspect views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    List<String> pages() {
        ViewPager pager = main.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    void drawer(int position) {
        // The drawer list is the second child of the activity's root layout. The positions used
        // are 2 for What's Next, 4 for the web links, 5 for the changelog and 6 for settings.
        ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) layout.getChildAt(1)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenRefreshesListsAndOpens() throws Exception {
        open();
        assertEquals("What's New", main.getTitle());
        assertEquals(Arrays.asList("Recently Added"), pages());
        RecentListFragment page = (RecentListFragment) ((RecentPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getExistingFragment(0);
        ListView list = page.getListView();
        assertEquals(0, list.getCount());

        // A pull-to-refresh starts the scan service. Running it with that intent fills the
        // database, and idling lets the existing list update.
        page.onRefresh();
        TestSupport.scan(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getCount() > 0);
        // Rows with non-positive ids are skipped to reach the first item row.
        int row = 1;
        while (list.getItemIdAtPosition(row) <= 0) row++;
        // several servers: the row names its server, also on the page built before the first scan
        TextView server = list.getAdapter().getView(row, null, list).findViewById(R.id.text_server);
        assertTrue(server.getText().toString().contains(" | "));
        // Tapping the row must open the details screen with the NEW browse mode and that row's id.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(BrowseMode.NEW.ordinal(), details.getIntExtra("RECENT_TYPE", -1));
        assertEquals(list.getItemIdAtPosition(row), details.getLongExtra("RECENT_ID", 0));

        drawer(2);
        assertEquals("What's Next", main.getTitle());
        assertEquals(Arrays.asList("In Progress"), pages());

        drawer(4);
        AlertDialog web = (AlertDialog) ShadowDialog.getLatestDialog();
        // The web-links dialog lists four entries, and the first opens the app's home page.
        assertEquals(4, web.getListView().getCount());
        web.getListView().performItemClick(null, 0, 0);
        assertEquals("http://app-home.example", shadowOf(main).getNextStartedActivity().getDataString());

        drawer(5);
        assertEquals(main.getString(R.string.changelog), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        drawer(6);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesFollowTheGrouping() throws Exception {
        // The scan runs before the activity opens, so the pages are built from stored data.
        TestSupport.scan();
        prefs.edit().putString("pref_grouping", "type").commit();
        open();
        assertEquals(Arrays.asList("Movies", "TV Episodes", "Albums"), pages());
        prefs.edit().putString("pref_grouping", "server").commit();
        // Changing the grouping preference while the activity lives rebuilds the pages without
        // reopening it.
        assertEquals(Arrays.asList("Bob's Box", "Dana's Emby"), pages());
        // once destroyed, the screen no longer follows the preferences
        controller.destroy();
        prefs.edit().putString("pref_grouping", "type").commit();
        assertEquals(Arrays.asList("Bob's Box", "Dana's Emby"), pages());
    }
}
