/*
 * Runs the app's main screen: a ViewPager of recent-media pages (new, next or now playing) built
 * from the local database, chosen from a side drawer, plus the chores done at start-up. On a fresh
 * launch onCreate picks the browse mode, schedules repeating alarms, checks accounts and
 * registration, and starts background threads; on a restore it reuses the saved mode. Then it
 * calls refreshRecentList, which rebuilds the pages only when their ids change. Notification
 * intents, in onCreate or onNewIntent, choose the mode and page from the NOTIFICATION_ID extra.
 * Preference changes, database status callbacks and onResume feed back into the page list, the
 * messaging menu item and MediaServerScanner.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torlatra.licensing.LicenseChecker;
import com.torlatra.licensing.LicenseStatus;
import com.torlatra.licensing.LicenseStatusListener;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.cache.StatusListener;
import com.torlatra.nuvuefree.plex.PlexConnector;
import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.ui.RecentPageDescriptor;
import com.torlatra.nuvuefree.ui.RecentPagerAdapter;
import com.torlatra.rateprompt.RatePrompt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LicenseStatusListener, StatusListener {

    /**
     * Both latches start with a count of zero, so a wait on them returns at once; onCreate gives
     * them real counts only on a fresh launch, just before the setup calls that count them down.
     */
    CountDownLatch gcmLatch = new CountDownLatch(0);
    /**
     * On a fresh launch this latch gets a count of two, one per account type; checkAccountSetup
     * counts it down for each account that is logged out or already holds its token.
     */
    CountDownLatch serverLatch = new CountDownLatch(0);

    private LicenseChecker licenseChecker = null;
    /**
     * Restored from the "license_checked" bundle entry in onCreate and replaced by
     * onStatusChanged; while it is NOT_CHECKED, a fresh launch of the full Google build starts a
     * license check.
     */
    private LicenseStatus licenseStatus = LicenseStatus.NOT_CHECKED;

    SharedPreferences prefs = null;
    DatabaseHelper mediaDatabase = null;
    PlexConnector plexAccount = null;
    ServerApi mediaBrowserAccount = null;
    Flags sessionManager = null;
    private RefreshReceiver scanReceiver = null;

    private RecentPagerAdapter recentPagesAdapter = null;
    /**
     * Selects which set of pages refreshRecentList builds; its ordinal is saved in
     * onSaveInstanceState and mapped back through BrowseMode.values() on restore, so the enum
     * order must stay stable.
     */
    BrowseMode recentType = BrowseMode.UNKNOWN;
    /**
     * Holds the RecentPageDescriptor list now shown in the adapter, so refreshRecentList can
     * compare it with a new query; it is null when signed out or before the first build.
     */
    private ArrayList recentPages = null;

    private Toolbar toolbar = null;
    private Drawer.Result drawer = null;

    /**
     * Stays null until onCreateOptionsMenu runs, and updateMessagingMenuItem does nothing while it
     * is null.
     */
    MenuItem messagingMenuItem = null;
    /**
     * Set by the scan-on-open check or the version upgrade check, and consumed by onResume, which
     * starts one full scan and clears it.
     */
    private boolean needsScan = false;

    ArrayList<MenuEntry> socialLinks = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the shared Flags instance.
        sessionManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The alarm objects are reused for the refresh, now-playing and pay-it-forward schedules
        // below.
        AlarmManager alarmManager;
        Intent alarmIntent;
        PendingIntent alarmPending;

        Context context = getApplicationContext();
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        Intent intent = this.getIntent();
        Date currentDate = new Date();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Read before the saved-state branch, but used only on a fresh launch to pick the starting
        // browse mode.
        String startView = prefs.getString(getString(R.string.pref_default_view), getString(R.string.pref_view_default));
        String licenseString;

        // A restore recovers the browse mode and the license result; the drawer state is handed to
        // the builder separately through withSavedInstance.
        if (savedInstanceState != null) {
            licenseString = savedInstanceState.getString("license_checked");

            int recentTypeIndex = savedInstanceState.getInt("recent_type");
            recentType = BrowseMode.values()[recentTypeIndex];

            if (licenseString != null) {
                licenseStatus = LicenseStatus.valueOf(licenseString);
            }
        }

        // All four helpers are fetched with getInstance, and onDestroy later clears caches and
        // sessions on the same objects.
        mediaDatabase = DatabaseHelper.getInstance(context);
        plexAccount = PlexConnector.getInstance(context);
        mediaBrowserAccount = ServerApi.getInstance(context);
        sessionManager = Flags.getInstance(context);

        scanReceiver = new RefreshReceiver(this);
        socialLinks = new ArrayList<>();

        // The receiver is registered on the local broadcast manager for every action the scanner's
        // filter names, and onDestroy unregisters it before anything else.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, MediaServerScanner.intentFilterForAll());

        // Each entry takes a label, a primary URI, an optional second URI and an icon; only one
        // entry here supplies the second URI.
        socialLinks.add(new MenuEntry(this, R.string.website, "http://app-home.example", null, R.drawable.ic_notify));
        socialLinks.add(new MenuEntry(this, R.string.google_plus, "https://plus.google.com/communities/000000000000000000000", null, R.drawable.ic_google_plus));
        socialLinks.add(new MenuEntry(this, R.string.facebook, "fb://page/000000000000000", "https://www.facebook.com/exampleapppage", R.drawable.ic_facebook));
        socialLinks.add(new MenuEntry(this, R.string.email, "mailto:support@developer.example", null, R.drawable.ic_email));

        // A license checker exists only in the full Google build, and every later use of
        // licenseChecker sits behind the same pair of checks.
        if (DisplayHelper.cacheMode == FilterMode.FULL && DisplayHelper.imageSource == StoreVendor.GOOGLE) {
            licenseChecker = new LicenseChecker(this, this.getString(R.string.BASE64_PUBLIC_KEY), licenseStatus);
            licenseChecker.setStatusListener(this);
        }

        // The activity calls super.onCreate only after the helpers and license checker exist, and
        // before it inflates the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //<editor-fold desc="Drawer building">
        Drawer drawerBuilder = new Drawer();
        drawerBuilder.withActivity(this);
        drawerBuilder.withToolbar(toolbar);
        drawerBuilder.withHeader(R.layout.drawer_header);
        drawerBuilder.withActionBarDrawerToggle(true);
        drawerBuilder.withTranslucentStatusBar(false);
        drawerBuilder.withHeaderDivider(false);
        drawerBuilder.withSavedInstance(savedInstanceState);

        // Drawer identifiers are MainMenuItem ordinals, so the click listener can map a clicked
        // item back to the enum.
        IDrawerItem newOption = new PrimaryDrawerItem().withName(R.string.menu_whats_new).withIcon(R.drawable.ic_new).withIdentifier(MainMenuItem.WHATS_NEW.ordinal());
        IDrawerItem nextOption = new PrimaryDrawerItem().withName(R.string.menu_whats_next).withIcon(R.drawable.ic_next).withIdentifier(MainMenuItem.WHATS_NEXT.ordinal());

        // These two items take drawer positions 0 and 1, the positions the browse-mode switch
        // below selects for NEW and NEXT.
        drawerBuilder.addDrawerItems(newOption, nextOption);

        // The now-playing item is added only in the FULL cache mode, where it becomes position 2.
        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            IDrawerItem nowPlayingOption = new PrimaryDrawerItem().withName(R.string.menu_whats_playing).withIcon(R.drawable.ic_notify_playing).withIdentifier(MainMenuItem.WHATS_PLAYING.ordinal());
            drawerBuilder.addDrawerItems(nowPlayingOption);
        }

        drawerBuilder.addDrawerItems(new DividerDrawerItem(),
            new SecondaryDrawerItem().withName(R.string.menu_on_the_web).withIcon(R.drawable.ic_globe).withCheckable(false).withIdentifier(MainMenuItem.ON_THE_WEB.ordinal()),
            new SecondaryDrawerItem().withName(R.string.changelog).withIcon(R.drawable.ic_list).withCheckable(false).withIdentifier(MainMenuItem.CHANGELOG.ordinal()),
            new SecondaryDrawerItem().withName(R.string.menu_settings).withIcon(R.drawable.ic_settings).withCheckable(false).withIdentifier(MainMenuItem.SETTINGS.ordinal())
        );

        drawerBuilder.withOnDrawerItemClickListener(new DrawerItemClickListener(this));
        //</editor-fold>

        if (savedInstanceState == null) {
            // Only a fresh launch gives the latches real counts and runs the registration, account
            // and image-purge work; a restored activity keeps the zero-count latches.
            gcmLatch = new CountDownLatch(1);
            serverLatch = new CountDownLatch(2);

            ensureGcmRegistered();
            checkAccountSetup();

            mediaDatabase.purgeExpiredImages();
        }

        // Registers for database status callbacks; onStarted, onFinished and onFailed each refresh
        // the unread-chat icon, and onDestroy removes the listener.
        mediaDatabase.addListener(this);

        // With readAgain false, default values are written only the first time, so settings the
        // user has changed are left as they are.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        alarmIntent = new Intent(this, AlarmReceiver.class);
        // FLAG_NO_CREATE returns null when no matching broadcast is pending, so the repeating
        // refresh alarm is registered once and not stacked on every launch.
        alarmPending = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);

        // The frequency preference is stored as a string of minutes; zero or a negative value
        // turns the periodic check off.
        int checkInterval = Integer.parseInt(prefs.getString(getString(R.string.pref_frequency), getString(R.string.pref_frequency_default)));

        if (alarmPending == null && checkInterval > 0) {

            alarmPending = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

            // Minutes become milliseconds: for example, a 30 minute setting gives 30 * 60 * 1000 =
            // 1,800,000 ms, used both as the first delay and as the repeat interval.
            int intervalMillis = checkInterval * 60 * 1000;

            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis,
                intervalMillis, alarmPending
            );
        }

        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            Intent nowPlayingIntent = new Intent(this, CheckNowPlayingAlarmReceiver.class);
            // Same once-only check as the refresh alarm, but for the now-playing receiver.
            PendingIntent nowPlayingPending = PendingIntent.getBroadcast(this, 0, nowPlayingIntent, PendingIntent.FLAG_NO_CREATE);

            String playingMode = prefs.getString(getString(R.string.pref_now_playing), getString(R.string.pref_now_playing_default));
            int playingInterval = Integer.parseInt(prefs.getString(getString(R.string.pref_now_playing_frequency), getString(R.string.pref_now_playing_frequency_default)));

            // The now-playing alarm is skipped when the mode is "disabled" or "manual" or the
            // interval is not positive, and when one is already pending.
            if (nowPlayingPending == null && !playingMode.equals("disabled") && !playingMode.equals("manual") && playingInterval > 0) {

                nowPlayingPending = PendingIntent.getBroadcast(this, 0, nowPlayingIntent, 0);

                int intervalMillis = playingInterval * 60 * 1000;

                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + intervalMillis,
                    intervalMillis, nowPlayingPending
                );
            }
        }

        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            boolean forwardEnabled = prefs.getBoolean(getString(R.string.PRODUCT_ID_PAY_IT_FORWARD), false);
            // The trial end is a stored epoch time in milliseconds; with the default of 0 the
            // trial test fails, so only a paid flag or a future trial end passes.
            long forwardTrialEnd = prefs.getLong(getString(R.string.PRODUCT_ID_PAY_IT_FORWARD) + "_trial", 0);

            String forwardFrequency = prefs.getString(getString(R.string.pref_pay_it_forward_frequency),
                getString(R.string.pref_pay_it_forward_frequency_default));

            // A daily notification alarm is needed only while the feature is paid or in trial, and
            // only for the "daily" or "custom" frequencies.
            if ((forwardEnabled || currentDate.getTime() <= forwardTrialEnd) && (forwardFrequency.equals("daily") || forwardFrequency.equals("custom"))) {
                Intent forwardAlarmIntent = new Intent(this, ForwardNotificationAlarmReceiver.class);
                PendingIntent forwardAlarmPending = PendingIntent.getBroadcast(this, 0, forwardAlarmIntent, PendingIntent.FLAG_NO_CREATE);

                if (forwardAlarmPending == null) {
                    // The send time is an "HH:MM" string; a value that does not split into exactly
                    // two parts schedules nothing.
                    String[] sendAt = prefs.getString(getString(R.string.pref_pay_it_forward_send_at),
                        getString(R.string.pref_pay_it_forward_send_at_default)).split(":");

                    if (sendAt.length == 2) {
                        Calendar alarmTime = Calendar.getInstance();
                        int dayAdd = 0;

                        int hour = Integer.parseInt(sendAt[0]);
                        int min = Integer.parseInt(sendAt[1]);

                        alarmTime.setTimeInMillis(System.currentTimeMillis());

                        // A send time already passed today moves the first alarm to tomorrow: at
                        // 21:15 with "20:30", hour 21 > 20 so dayAdd is 1; at exactly 20:30
                        // neither test holds and it stays today.
                        if (alarmTime.get(Calendar.HOUR_OF_DAY) > hour || (alarmTime.get(Calendar.HOUR_OF_DAY) == hour && alarmTime.get(Calendar.MINUTE) > min)) {
                            dayAdd = 1;
                        }

                        // Only hour and minute are set, so seconds and milliseconds keep the
                        // values from the current time.
                        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
                        alarmTime.set(Calendar.MINUTE, min);

                        if (dayAdd > 0) {
                            alarmTime.add(Calendar.DAY_OF_YEAR, dayAdd);
                        }

                        forwardAlarmPending = PendingIntent.getBroadcast(this, 0, forwardAlarmIntent, 0);

                        // RTC_WAKEUP uses wall-clock time, as the Calendar value is, and
                        // INTERVAL_DAY repeats it roughly daily.
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                            alarmTime.getTimeInMillis(),
                            AlarmManager.INTERVAL_DAY, forwardAlarmPending
                        );
                    }
                }
            }
        }

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        // The adapter must exist before refreshRecentList runs in either launch branch, because
        // that method always reaches recentPagesAdapter.
        this.recentPagesAdapter = new RecentPagerAdapter(this, pager);

        if (savedInstanceState == null) {
            String startPage = null;
            Intent startIntent = null;

            boolean scanOnOpen = prefs.getBoolean(getString(R.string.pref_scan_on_open), false);

            // Both extras default to 0, and zero means no notification launched the activity.
            long recentId = intent.getLongExtra("RECENT_ID", 0);
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);

            // The default-view preference picks the start mode; any unknown value falls back to
            // NEW.
            if (startView.equals("new")) {
                recentType = BrowseMode.NEW;
            }
            else if (startView.equals("next")) {
                recentType = BrowseMode.NEXT;
            }
            else if (startView.equals("playing")) {
                recentType = BrowseMode.NOW_PLAYING;
            }
            else {
                recentType = BrowseMode.NEW;
            }

            // Notification ids route the launch: 2 opens messaging, 99 shows the crash dialog, 3
            // opens now playing, and any other positive id is read as a page id.
            if (notificationId > 0) {
                if (notificationId == 2) {
                    startIntent = new Intent(this, MessagingActivity.class);
                    // Clearing the new-message marks here means opening from the notification
                    // counts as reading them.
                    mediaDatabase.clearNewMessages();
                }
                else if (notificationId == 99) {
                    //crash report intent
                    showCrashReportDialog(
                        intent.getStringExtra("MESSAGE_TITLE"),
                        intent.getStringExtra("MESSAGE_BODY"),
                        intent.getStringExtra("MESSAGE_STACK_TRACE")
                    );
                }
                else if (notificationId == 3) {
                    mediaDatabase.clearNewNowPlaying();
                    // The start page tag is the id in decimal, here "3", which is also the page id
                    // refreshRecentList gives the single now-playing page.
                    startPage = Integer.toString(notificationId);
                    recentType = BrowseMode.NOW_PLAYING;
                }
                else {
                    //select page based on notification ID
                    if ((notificationId & 0x20000000) != 0) {
                        recentType = BrowseMode.NEW;
                    }
                    else if ((notificationId & 0x40000000) != 0) {
                        recentType = BrowseMode.NEXT;
                    }

                    startPage = Integer.toString(notificationId);
                    // The notification id is handed to the database's dispatchFlags as it stands.
                    mediaDatabase.dispatchFlags(notificationId);

                    // A RECENT_ID also opens the details screen on top, passing the mode ordinal
                    // and item id that MediaDetailsActivity reads.
                    if (recentId > 0) {
                        startIntent = new Intent(this, MediaDetailsActivity.class);
                        startIntent.putExtra("RECENT_TYPE", recentType.ordinal());
                        startIntent.putExtra("RECENT_ID", recentId);
                    }
                }
            }

            // Drawer positions follow the order the primary items were added: new 0, next 1, now
            // playing 2.
            switch (recentType) {
                case NEXT:
                    drawerBuilder.withSelectedItem(1);
                    break;
                case NOW_PLAYING:
                    drawerBuilder.withSelectedItem(2);
                    break;
                default:
                    drawerBuilder.withSelectedItem(0);
                    break;
            }

            // Pages must be built before selecting an item or page below, since both selections
            // search the adapter's current pages.
            refreshRecentList();

            if (recentId > 0) {
                recentPagesAdapter.selectItemById(recentId);
            }
            else if (startPage != null) {
                recentPagesAdapter.selectPageByTag(startPage);
            }

            if (startIntent != null) {
                startActivity(startIntent);
            }

            if (scanOnOpen) {
                long lastScan = prefs.getLong(getString(R.string.pref_last_scan), 0);

                // A scan on open is requested when none was ever recorded or the last one is over
                // 300000 ms (five minutes) old: a scan 6 minutes ago qualifies, one 4 minutes ago
                // does not.
                if (lastScan == 0 || (lastScan + 300000) < currentDate.getTime()) {
                    needsScan = true;
                }
            }

            // With the Google full build, the license result triggers the rate prompt in
            // onStatusChanged. Other builds prompt directly.
            if (DisplayHelper.cacheMode == FilterMode.FULL && DisplayHelper.imageSource == StoreVendor.GOOGLE) {
                if (licenseStatus == LicenseStatus.NOT_CHECKED) {
                    // The check runs only when no result was restored; the result reaches
                    // onStatusChanged, which may show the rate prompt.
                    licenseChecker.checkLicense();
                }
            }
            else {
                RatePrompt.maybeShowRatePrompt(this);
            }
        }
        else {
            refreshRecentList();
        }

        // The drawer is built last, after withSelectedItem has been set on a fresh launch.
        drawer = drawerBuilder.build();
        sessionManager.bindBillingService();

        startUpdateCheck();
        // Registered at the end of onCreate and unregistered in onDestroy, so preference edits
        // made during setup do not trigger onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Saved so updateMessagingMenuItem can toggle its visibility later from other callbacks.
        messagingMenuItem = menu.findItem(R.id.menu_messaging);

        updateMessagingMenuItem();
        // Posts the unread-chat icon update to the UI thread now that the menu item exists.
        refreshOnUiThread();

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the scan receiver before super.onDestroy, balancing the registration in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        super.onDestroy();

        plexAccount.clearCache();
        mediaBrowserAccount.clearSessions();

        mediaDatabase.removeListener(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // Billing is unbound only in Google builds, and the license checker is destroyed only in
        // the full Google build, the one case where onCreate created it.
        if (DisplayHelper.imageSource == StoreVendor.GOOGLE) {
            if (DisplayHelper.cacheMode == FilterMode.FULL) {
                licenseChecker.destroy();
            }

            sessionManager.unbindBilling();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intent mediaDetailsIntent;
        BrowseMode selectType;

        // Extras are read the same way as in onCreate, where 0 means the intent did not come from
        // a notification.
        long recentId = intent.getLongExtra("RECENT_ID", 0);
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);

        super.onNewIntent(intent);

        if (notificationId > 0) {
            if (notificationId == 2) {
                mediaDetailsIntent = new Intent(this, MessagingActivity.class);
                mediaDatabase.clearNewMessages();
                startActivity(mediaDetailsIntent);
            }
            else if (notificationId == 99) {
                //crash report intent
                showCrashReportDialog(
                    intent.getStringExtra("MESSAGE_TITLE"),
                    intent.getStringExtra("MESSAGE_BODY"),
                    intent.getStringExtra("MESSAGE_STACK_TRACE")
                );
            }
            else if (notificationId == 3) {
                mediaDatabase.clearNewNowPlaying();

                // The page list is rebuilt only when the mode actually changes, and the single
                // now-playing page is then selected by its tag "3".
                if (recentType != BrowseMode.NOW_PLAYING) {
                    recentType = BrowseMode.NOW_PLAYING;
                    refreshRecentList();
                }

                recentPagesAdapter.selectPageByTag(Integer.toString(notificationId));
            }
            else {
                //select page based on notification ID
                selectType = BrowseMode.UNKNOWN;

                if ((notificationId & 0x20000000) != 0) {
                    selectType = BrowseMode.NEW;
                }
                else if ((notificationId & 0x40000000) != 0) {
                    selectType = BrowseMode.NEXT;
                }

                mediaDatabase.dispatchFlags(notificationId);

                // Changing the mode rebuilds the pages before selection, so the target page or
                // item is among the adapter's pages.
                if (recentPagesAdapter != null) {
                    if (selectType != recentType) {
                        recentType = selectType;
                        refreshRecentList();
                    }

                    if (recentId > 0) {
                        recentPagesAdapter.selectItemById(recentId);
                    }
                    else {
                        // Long.toString and Integer.toString give the same decimal text for this
                        // id, matching the tag form used in onCreate.
                        recentPagesAdapter.selectPageByTag(Long.toString(notificationId));
                    }
                }

                if (recentId > 0) {
                    mediaDetailsIntent = new Intent(this, MediaDetailsActivity.class);
                    // The details screen gets the mode worked out from the id, which may differ
                    // from the one shown before this intent.
                    mediaDetailsIntent.putExtra("RECENT_TYPE", selectType.ordinal());
                    mediaDetailsIntent.putExtra("RECENT_ID", recentId);
                    startActivity(mediaDetailsIntent);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Intent startIntent;

        switch (item.getItemId()) {
            case R.id.menu_messaging:
                startIntent = new Intent(this, MessagingActivity.class);
                startActivity(startIntent);
                break;
            default:
                consumed = false;
                break;
        }

        // Only the messaging item is handled here; every other item goes to the superclass.
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Intent serviceIntent = null;

        // The three change flags are set elsewhere and read on every resume; each is cleared once
        // acted on, so each change starts work once.
        boolean plexChanged = prefs.getBoolean(getString(R.string.pref_plex_filters_changed), false);
        boolean mBrowseChanged = prefs.getBoolean(getString(R.string.pref_mediabrowser_filters_changed), false);
        boolean playingSettingsChanged = prefs.getBoolean(getString(R.string.pref_now_playing_filters_changed), false);

        super.onResume();

        // A pending full scan is sent as a plain intent with no extras.
        if (needsScan) {
            serviceIntent = new Intent(this, MediaServerScanner.class);
        }

        if (plexChanged || mBrowseChanged) {
            SharedPreferences.Editor editor = prefs.edit();

            if (serviceIntent == null) {
                serviceIntent = new Intent(this, MediaServerScanner.class);
            }

            if (plexChanged) {
                editor.putBoolean(getString(R.string.pref_plex_filters_changed), false);

                // The refresh extras are added only when no full scan is pending; with needsScan
                // set the intent stays plain.
                if (!needsScan) {
                    serviceIntent.putExtra("REFRESH_PLEX_SERVERS", true);
                }
            }

            if (mBrowseChanged) {
                editor.putBoolean(getString(R.string.pref_mediabrowser_filters_changed), false);

                if (!needsScan) {
                    serviceIntent.putExtra("REFRESH_MEDIABROWSER_SERVERS", true);
                }
            }

            // commit writes the cleared flags at once, so a quick pause and resume does not repeat
            // the refresh.
            editor.commit();
        }

        if (serviceIntent != null) {
            // Cleared as the scanner service starts, so the next resume does not scan again.
            needsScan = false;
            startService(serviceIntent);
        }

        // A now-playing settings change sends a separate scanner intent asking only for a
        // now-playing check.
        if (playingSettingsChanged) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.pref_now_playing_filters_changed), false);
            editor.commit();

            Intent playingIntent = new Intent(this, MediaServerScanner.class);
            playingIntent.putExtra("CHECK_NOW_PLAYING", true);

            startService(playingIntent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The drawer adds its state to the bundle and returns it, and that bundle then goes to the
        // superclass and gets the entries below.
        outState = drawer.saveInstanceState(outState);
        super.onSaveInstanceState(outState);

        // Saved as an ordinal, to be read back through BrowseMode.values() in onCreate.
        outState.putInt("recent_type", recentType.ordinal());

        // The license result is saved only when the checker reports a license, so an unlicensed or
        // pending result is not restored.
        if (DisplayHelper.cacheMode == FilterMode.FULL && DisplayHelper.imageSource == StoreVendor.GOOGLE && licenseChecker.isLicensed()) {
            outState.putString("license_checked", licenseStatus.toString());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Signing in or out of either service can add or remove every page, so these keys always
        // rebuild the list.
        if (key.equals(getString(R.string.pref_plex_login)) ||
            key.equals(getString(R.string.pref_plex_logout)) ||
            key.equals(getString(R.string.pref_mediabrowser_login)) ||
            key.equals(getString(R.string.pref_mediabrowser_logout))) {

            refreshRecentList();
        }

        // Grouping, played-item and history settings shape only the new and next pages, so they
        // are ignored while now playing is shown.
        if ((key.equals(getString(R.string.pref_grouping)) ||
            key.equals(getString(R.string.pref_played_items)) ||
            key.equals(getString(R.string.pref_history))) && recentType != BrowseMode.NOW_PLAYING) {


            refreshRecentList();
        }
        else if (key.equals(getString(R.string.pref_now_playing))) {
            if (recentType == BrowseMode.NOW_PLAYING) {
                refreshRecentList();
            }
        }

        // A Plex sign-in saves the account as a self friend and starts a token sync that also
        // refreshes servers; a sign-out deletes the self records, starts deregistration and clears
        // Plex friends.
        if (key.equals(getString(R.string.pref_plex_login))) {
            if (prefs.getBoolean(key, false)) {
                registerPlexAccount();
                startPlexSync(true);
            }
            else {
                removePlexServers();
                startPlexLogout();
                // Null lists with the current time are passed for the Plex type, and the messaging
                // item is rechecked since friends may be gone.
                mediaDatabase.syncFriends(ServerType.PLEX, null, null, new Date());
                updateMessagingMenuItem();
            }
        }

        // Same sign-in and sign-out handling as Plex, for the MediaBrowser account.
        if (key.equals(getString(R.string.pref_mediabrowser_login))) {
            if (prefs.getBoolean(key, false)) {
                registerMediaBrowserAccount();
                startMediaBrowserSync(true);
            }
            else {
                removeMediaBrowserServers();
                startMediaBrowserLogout();
                mediaDatabase.syncFriends(ServerType.MEDIABROWSER, null, null, new Date());
                updateMessagingMenuItem();
            }
        }
    }

    final void refreshRecentList() {
        //<editor-fold desc="Setup UI elements">
        boolean refreshPages = false;
        // Pages are shown only if at least one of the two services is signed in; otherwise the
        // empty view shows the not-signed-in text.
        boolean signedIn = prefs.getBoolean(getString(R.string.pref_plex_login), false) || prefs.getBoolean(getString(R.string.pref_mediabrowser_login), false);

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        TextView view = (TextView)findViewById(R.id.empty);
        RecentPageDescriptor pageDescriptor;
        //</editor-fold>

        if (!signedIn) {
            view.setText(R.string.not_signed_in);
            setTitle(R.string.app_name);

            if (recentPages != null) {
                recentPages.clear();
                // Setting the list to null makes the next signed-in refresh treat the pages as new
                // and rebuild them.
                recentPages = null;
            }

            recentPagesAdapter.clearPages();

            pager.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
        else {
            //<editor-fold desc="Query database">
            ArrayList tempPages = new ArrayList();
            String pageTitle;

            if (recentType == BrowseMode.NOW_PLAYING) {
                pageTitle = getString(R.string.now_playing);
                // Now playing has one page with id 3, the id a now-playing notification carries,
                // so onNewIntent can select it by tag "3".
                pageDescriptor = new RecentPageDescriptor(pageTitle, recentType, null, null, MediaType.UNKNOWN, 0, 3);
                tempPages.add(pageDescriptor);
                setTitle(R.string.menu_whats_playing);
            }
            else {
                String grouping = prefs.getString(getString(R.string.pref_grouping), getString(R.string.pref_grouping_default));
                String played = prefs.getString(getString(R.string.pref_played_items), getString(R.string.pref_played_items_default));

                int history;
                int flag;

                // The next list uses a history of 0 and flag 0x40000000; the new list uses the
                // stored history (default 14) and flag 0x20000000.
                if (recentType == BrowseMode.NEXT) {
                    setTitle(R.string.menu_whats_next);
                    history = 0;
                    flag = 0x40000000;
                }
                else {
                    setTitle(R.string.menu_whats_new);
                    history = prefs.getInt(getString(R.string.pref_history), 14);
                    flag = 0x20000000;
                }

                // page ids combine the grouping bit, the recent type flag and the group's own value
                if (grouping.equals("single")) {
                    pageTitle = (recentType == BrowseMode.NEXT) ? getString(R.string.in_progress) : getString(R.string.recently_added);

                    // Single grouping yields one page, for example id 0x1000000 | 0x20000000 =
                    // 0x21000000 for the new list.
                    pageDescriptor = new RecentPageDescriptor(pageTitle, recentType, grouping, played, MediaType.UNKNOWN, 0, 0x1000000 | flag);
                    tempPages.add(pageDescriptor);
                }
                else if (grouping.equals("type")) {
                    // One page per media type the database reports for this mode and history; the
                    // type's ordinal indexes the title array and makes the low bits of the id.
                    MediaType[] types = mediaDatabase.queryMediaTypes(recentType, history);
                    String[] titles = getResources().getStringArray(R.array.recent_type_titles);

                    for (MediaType type : types) {
                        pageTitle = titles[type.ordinal()];

                        // For example, type ordinal 2 in the new list gives 0x2000000 | 0x20000000
                        // | 2 = 0x22000002.
                        pageDescriptor = new RecentPageDescriptor(pageTitle, recentType, grouping, played, type, 0, 0x2000000 | flag | type.ordinal());
                        tempPages.add(pageDescriptor);
                    }
                }
                else if (grouping.equals("server")) {
                    boolean showServer = false;
                    Server[] servers = mediaDatabase.getServers();
                    boolean filterServers = prefs.getBoolean(getString(R.string.pref_plex_filter_servers), false);

                    for (Server server : servers) {
                        // With the Plex filter setting on, Plex servers that are not monitored are
                        // left out; every other server is considered.
                        showServer = !(server.type == ServerType.PLEX && filterServers && !server.monitored);

                        if (showServer) {
                            // A server gets a page only when it has at least one item for this
                            // mode within the history window.
                            if (mediaDatabase.countItems(recentType, DatabaseHelper.SERVER_FILTER, server.databaseId, history) > 0) {
                                pageTitle = server.name;
                                // Server page ids OR the server's database id, narrowed to a
                                // short, into the low bits after the grouping and mode flags.
                                pageDescriptor = new RecentPageDescriptor(pageTitle, recentType, grouping, played, MediaType.UNKNOWN, server.databaseId, 0x4000000 | flag | (short)server.databaseId);
                                tempPages.add(pageDescriptor);
                            }
                        }
                    }
                }
            }
            //</editor-fold>

            if (recentPages == null) {
                recentPages = new ArrayList();
                refreshPages = true;
            }
            else if (recentPages.size() != tempPages.size()) {
                refreshPages = true;
            }
            else {
                int index = 0;

                for (Object tempPage : tempPages) {
                    pageDescriptor = (RecentPageDescriptor)tempPage;
                    RecentPageDescriptor oldPage = (RecentPageDescriptor)recentPages.get(index);

                    if (pageDescriptor.getPageId() != oldPage.getPageId()) {
                        refreshPages = true;
                        break;
                    }

                    index++;
                }
            }

            if (refreshPages) {
                int currentSelection = recentPagesAdapter.getCurrentPosition();
                // The tag of the visible page is kept so the same page can be reselected after the
                // rebuild, if it still exists.
                String currentRatingKey = (currentSelection >= 0)
                    ? recentPagesAdapter.getFragmentTag(currentSelection)
                    : null;

                recentPages.clear();
                recentPagesAdapter.clearPages();

                if (!tempPages.isEmpty()) {
                    pager.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);

                    // Pages are added between startUpdate and finishUpdate so the pager applies
                    // them as one batch.
                    recentPagesAdapter.startUpdate(pager);

                    for (Object tempPage : tempPages) {
                        pageDescriptor = (RecentPageDescriptor)tempPage;
                        recentPages.add(pageDescriptor);
                        recentPagesAdapter.addPage(pageDescriptor);
                    }

                    recentPagesAdapter.finishUpdate(pager);

                    if (currentRatingKey != null) {
                        recentPagesAdapter.selectPageByTag(currentRatingKey);
                    }
                }
                else {
                    // An empty result shows a message for the mode; UNKNOWN matches no case and
                    // keeps the previous text.
                    switch (recentType) {
                        case NEW:
                            view.setText(R.string.no_recently_added);
                            break;
                        case NEXT:
                            view.setText(R.string.no_next);
                            break;
                        case NOW_PLAYING:
                            view.setText(R.string.no_playing);
                            break;
                    }

                    pager.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else {
                // With unchanged page ids the pager keeps its pages and is only told to redraw
                // their contents.
                recentPagesAdapter.notifyDataSetChanged();
            }
        }
    }

    final void updateMessagingMenuItem() {
        if (messagingMenuItem != null) {
            // The menu item shows when any message exists; only if there is none does the friend
            // query decide.
            Cursor results = mediaDatabase.queryMessages();
            boolean visible = false;

            if (results != null) {
                visible = results.getCount() > 0;
                results.close();
            }

            if (!visible) {
                // In the shared-only cache mode only friends marked THEIRS count, and the self
                // account is excluded in both queries.
                if (DisplayHelper.cacheMode == FilterMode.SHARED_ONLY) {
                    results = mediaDatabase.queryFriends(DatabaseHelper.NOT_SELF_FILTER, ServerType.UNKNOWN, OwnershipFilter.THEIRS);
                }
                else {
                    results = mediaDatabase.queryFriends(DatabaseHelper.NOT_SELF_FILTER);
                }

                if (results != null) {
                    visible = results.getCount() > 0;
                    results.close();
                }
            }

            messagingMenuItem.setVisible(visible);
        }
    }

    private void refreshOnUiThread() {
        // runOnUiThread keeps the icon update on the main thread whichever thread calls this.
        runOnUiThread(new UnreadChatIconUpdater(this));
    }

    final void showChangelog() {
        AlertDialog.Builder aboutAlertBuilder;
        AlertDialog changelogAlert;
        LayoutInflater inflater;
        View textView;
        WindowManager.LayoutParams layoutParams;

        aboutAlertBuilder = new AlertDialog.Builder(this);
        inflater = this.getLayoutInflater();
        layoutParams = new WindowManager.LayoutParams();

        // Full builds show the full changelog layout; other builds show the shared-only one.
        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            textView = inflater.inflate(R.layout.changelog_layout, null);
        }
        else {
            textView = inflater.inflate(R.layout.changelog_shared_layout, null);
        }

        aboutAlertBuilder.setTitle(R.string.changelog);
        aboutAlertBuilder.setIcon(R.drawable.ic_list);
        aboutAlertBuilder.setView(textView);
        aboutAlertBuilder.setPositiveButton(android.R.string.ok, null);

        changelogAlert = aboutAlertBuilder.create();
        // The dialog's own window attributes are copied first, so only the width and height change
        // to fill the screen.
        layoutParams.copyFrom(changelogAlert.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        changelogAlert.show();
        // The sized attributes are applied once the dialog is showing.
        changelogAlert.getWindow().setAttributes(layoutParams);
    }

    private void showCrashReportDialog(String messageTitle, String messageBody, String stackTrace) {
        AlertDialog.Builder aboutAlertBuilder;

        aboutAlertBuilder = new AlertDialog.Builder(this);

        aboutAlertBuilder.setTitle(messageTitle);
        aboutAlertBuilder.setMessage(messageBody);
        aboutAlertBuilder.setNegativeButton(android.R.string.ok, null);
        // Cancel just closes the dialog; the send button passes the title, body and stack trace to
        // ErrorReportClickListener.
        aboutAlertBuilder.setPositiveButton(R.string.send_report, new ErrorReportClickListener(this, messageTitle, messageBody, stackTrace));

        aboutAlertBuilder.show();
    }

    void startPlexSync(boolean refreshServers) {
        // The thread gets this activity and the refresh flag; sign-in passes true, while the
        // start-up check passes false.
        PlexTokenRegistrationThread acctSync = new PlexTokenRegistrationThread(this, refreshServers);
        acctSync.start();
    }

    private void startMediaBrowserSync(boolean refreshServers) {
        RegisterIdentityThread acctSync = new RegisterIdentityThread(this, refreshServers);
        acctSync.start();
    }

    private void checkAccountSetup() {
        boolean fullSync = false;
        // Installs older than version 46 get the upgrade thread, and those older than 35 with Plex
        // signed in also get a full scan.
        int currentVersion = 46;
        int versionCode = 0;

        String oldNotificationSetting = prefs.getString(getString(R.string.pref_notification_grouping), null);

        boolean plexLogin = prefs.getBoolean(getString(R.string.pref_plex_login), false);
        boolean mBrowserLogin = prefs.getBoolean(getString(R.string.pref_mediabrowser_login), false);

        int oldVersion = prefs.getInt(getString(R.string.pref_version_code), 0);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = pInfo.versionCode;

            // The stored version code is updated at once, so the upgrade work and the changelog
            // run only on the first launch after a version change.
            if (oldVersion != versionCode) {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putInt(getString(R.string.pref_version_code), versionCode);
                editor.commit();

                if (oldVersion < 35 && plexLogin) {
                    needsScan = true;
                }

                if (oldVersion < currentVersion) {
                    startUpgradeTask();
                }

                // A stored version of 0 means a first install, which skips the changelog; only
                // upgrades show it.
                if (oldVersion > 0) {
                    showChangelog();
                }
            }
        }
        catch (Exception exc) {
            //ignore
        }

        // When the notification grouping was never saved, it takes the current page grouping, or
        // the notification default if that too is unset.
        if (oldNotificationSetting == null) {
            //Migration for notification setting
            String setting = prefs.getString(
                getString(R.string.pref_grouping),
                getString(R.string.pref_notification_grouping_default));

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.pref_notification_grouping), setting);
            editor.commit();
        }

        //update Plex account details if needed
        if (plexLogin) {
            String plexUserId = prefs.getString(getString(R.string.pref_plex_userid), null);
            String plexEmail = prefs.getString(getString(R.string.pref_plex_email), null);
            String plexAvatar = prefs.getString(getString(R.string.pref_plex_avatar), null);
            String plexNuvueToken = prefs.getString(getString(R.string.pref_plex_nuvue_token), null);

            Cursor account = mediaDatabase.queryFriends(DatabaseHelper.SELF_FILTER, ServerType.PLEX);

            // If the database has no Plex self record, one is built from the stored account and
            // saved.
            if (!account.moveToFirst()) {
                //if account not stored in local database - save it
                registerPlexAccount();
            }

            account.close();

            // Missing user id, email or avatar starts a login thread to fetch them, and the server
            // latch is not counted down on this path.
            if (plexUserId == null || plexUserId.isEmpty() || plexEmail == null ||
                plexEmail.isEmpty() || plexAvatar == null || plexAvatar.isEmpty()) {

                //if account details not stored in settings - fetch it from Plex and save it
                PlexLoginThread accountThread = new PlexLoginThread(this);
                accountThread.start();
            }
            else {
                // Without a stored token a sync starts and the latch keeps its count; with a token
                // the Plex share of the latch is released here.
                if (plexNuvueToken == null || plexNuvueToken.isEmpty()) {
                    fullSync = true;
                }
                else {
                    serverLatch.countDown();
                }

                if (fullSync) {
                    startPlexSync(false);
                }
            }
        }
        else {
            // A signed-out Plex account has nothing to wait for, so its share of the latch is
            // released.
            serverLatch.countDown();
        }

        if (mBrowserLogin) {
            String mbToken = prefs.getString(getString(R.string.pref_mediabrowser_nuvue_token), null);

            Cursor account = mediaDatabase.queryFriends(DatabaseHelper.SELF_FILTER, ServerType.MEDIABROWSER);

            if (!account.moveToFirst()) {
                registerMediaBrowserAccount();
            }

            account.close();

            // As with Plex, a missing MediaBrowser token starts a sync and the latch keeps its
            // count; otherwise, or when signed out, it is counted down.
            if (mbToken == null || mbToken.isEmpty()) {
                //if the MediaBrowser account token is not stored in settings - sync with server
                startMediaBrowserSync(false);
            }
            else {
                serverLatch.countDown();
            }
        }
        else {
            serverLatch.countDown();
        }
    }

    private void registerPlexAccount() {
        // The stored account, with the current purchase flags, is wrapped as a SharedUser and
        // saved as a friend, which later makes the messaging item visible.
        Identity account = plexAccount.getAccount(sessionManager.getPurchaseFlags());
        SharedUser user = new SharedUser(account);

        mediaDatabase.saveFriend(user);
    }

    private void removePlexServers() {
        // Deletes only the self friend records of the Plex type; MediaBrowser records are
        // untouched.
        mediaDatabase.deleteSelfFriends(ServerType.PLEX);
    }

    private void registerMediaBrowserAccount() {
        // Same as registerPlexAccount, using the stored MediaBrowser user.
        Identity account = mediaBrowserAccount.getStoredUser(sessionManager.getPurchaseFlags());
        SharedUser user = new SharedUser(account);

        mediaDatabase.saveFriend(user);
    }

    private void removeMediaBrowserServers() {
        mediaDatabase.deleteSelfFriends(ServerType.MEDIABROWSER);
    }

    private void startPlexLogout() {
        PlexDeregistrationThread logoutThread = new PlexDeregistrationThread(this);
        logoutThread.start();
    }

    private void startMediaBrowserLogout() {
        DeregisterIdentityThread logoutThread = new DeregisterIdentityThread(this);
        logoutThread.start();
    }

    private void startUpgradeTask() {
        InitWaitThread upgradeThread = new InitWaitThread(this);
        upgradeThread.start();
    }

    private void startUpdateCheck() {
        // Started at the end of every onCreate, fresh or restored.
        ExpiryCheckThread check = new ExpiryCheckThread(this);
        check.start();
    }

    private void ensureGcmRegistered() {
        String registrationId;

        // Without usable Play Services, or with a stored registration id, there is nothing to wait
        // for and the latch is counted down; otherwise registration runs in an async task.
        if (checkPlayServices()) {
            registrationId = prefs.getString(getString(R.string.pref_gcm_reg_id), "");

            if (registrationId.isEmpty()) {
                //re-register
                registerGcmAsync();
            }
            else {
                gcmLatch.countDown();
            }
        }
        else {
            gcmLatch.countDown();
        }
    }

    private boolean checkPlayServices() {
        // A non-success result shows the service's recovery dialog when the problem is
        // recoverable, or a short toast otherwise, and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                    9000).show();
            }
            else {
                Toast.makeText(this,
                    R.string.error_with_google_play_services,
                    Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        return true;
    }

    private void registerGcmAsync() {
        // The task runs off the main thread, so ensureGcmRegistered returns before registration
        // ends.
        new GcmRegistrationTask(this).execute();
    }

    //<editor-fold desc="Callbacks and Event Handlers">
    @Override
    public void onStatusChanged(LicenseStatus licenseStatus) {
        // Stored so onSaveInstanceState can save it; the rate prompt is offered only when the
        // checker reports a license.
        this.licenseStatus = licenseStatus;

        if (licenseChecker.isLicensed()) {
            RatePrompt.maybeShowRatePrompt(this);
        }
    }

    @Override
    public void onStarted() {
        // Database sync start, finish and failure callbacks all refresh the unread-chat icon
        // through the UI thread.
        refreshOnUiThread();
    }

    @Override
    public void onFinished() {
        refreshOnUiThread();
    }

    @Override
    public void onFailed() {
        refreshOnUiThread();
    }
    //</editor-fold>
}
