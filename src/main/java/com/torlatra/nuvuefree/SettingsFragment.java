/*
 * Builds and maintains a preference screen for two kinds of media server accounts, their cached
 * servers and libraries, notification scheduling and a purchasable sharing feature. onCreate loads
 * the XML preferences and fills the server and library checkbox lists from DatabaseHelper. It then
 * wires the click and change listeners, refreshes every summary and registers a local broadcast
 * receiver. Between onStart and onStop the fragment listens to SharedPreferences, so each stored
 * change passes through onSharedPreferenceChanged, which rewrites summaries, enables dependent
 * entries, reschedules the repeating alarm or starts a sync thread. Helpers and the progress
 * dialog sit in package-visible fields that the separate listener, receiver and thread classes
 * reach through the fragment reference they are given.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.plex.PlexConnector;
import com.torlatra.nuvuefree.ui.ToolbarPreference;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Each change listener is built once per fragment and gets a reference back to it, so it can
     * call the fragment's update and scheduling methods.
     */
    private Preference.OnPreferenceChangeListener frequencyChangeListener = new FrequencyChangeListener(this);

    private Preference.OnPreferenceChangeListener nowPlayingChangeListener = new NowPlayingPreferenceChangeListener(this);

    /**
     * One click listener instance per server type serves every server checkbox that
     * populatePlexServers or populateMediaBrowserServers creates, so the listener must work out
     * from the clicked preference which server it belongs to.
     */
    private Preference.OnPreferenceClickListener mediaBrowserServerClickListener =
            new MediaBrowserServerClickListener(this);
    private Preference.OnPreferenceClickListener plexServerClickListener =
            new PlexServerClickListener(this);

    /**
     * Shared library click listeners, attached by the two library populate methods to every
     * library checkbox of the matching server type.
     */
    private Preference.OnPreferenceClickListener mediaBrowserLibraryClickListener =
            new MediaBrowserLibraryClickListener(this);
    private Preference.OnPreferenceClickListener plexLibraryClickListener =
            new PlexLibraryClickListener(this);

    /**
     * Package-visible helpers, each set in onCreate from getInstance(getActivity()). They stay
     * null until then, so the populate and update methods, which read dbHelper, must not run
     * before onCreate.
     */
    DisplayHelper appSettings = null;
    DatabaseHelper dbHelper = null;
    PlexConnector plexConnector = null;
    ServerApi serverApi = null;
    Flags serverDiscovery = null;

    /**
     * Created in onCreate and registered there with LocalBroadcastManager; onDestroy unregisters
     * the same instance, so this reference must not be replaced in between.
     */
    private RefreshBroadcastReceiver scanCompleteReceiver = null;

    /**
     * Holds the dialog from the most recent startPlexSync or startMediaBrowserSync call; each call
     * overwrites the reference with a newly shown dialog.
     */
    ProgressDialog progressDialog = null;

    /**
     * Holds the MediaBrowser server filter category while it is detached from its screen, so it
     * can be added back without reloading the XML. It is cleared to null once re-added, so a
     * second re-add is skipped.
     */
    private PreferenceCategory mediaBrowserFilterCategory = null;
    /**
     * Holds the pay-it-forward category after updatePayItForward removes it from the screen. It is
     * not cleared on re-adding, and the later checks depend on findPreference returning null for
     * the detached category.
     */
    private PreferenceCategory payItForwardCategory = null;
    /**
     * Keeps the purchase entry after it is removed for a bought product, so it can be put back if
     * the purchased flag later reads false.
     */
    private Preference purchasePreference = null;

    /**
     * Replays onSharedPreferenceChanged for each listed key with the values already stored, so
     * summaries and enabled states match storage without any real change happening. Keys whose
     * preference is not on the screen are dropped by that method's null check. The two login keys
     * also refresh the discovered servers summary, and they call updatePayItForward when the
     * account is signed out.
     */
    void updateAllSummaries() {
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_plex_login));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_mediabrowser_login));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_mediabrowser_query_limit));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_pay_it_forward_grouping));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_pay_it_forward_frequency));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_pay_it_forward_send_days));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_pay_it_forward_send_at));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_frequency));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_history));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_default_view));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_grouping));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_played_items));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_notification_grouping));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_ringtone));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_quiet_hours_start));
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_quiet_hours_stop));

        // The now playing keys are replayed only in FULL mode. In other modes onCreate removes
        // their category, so findPreference would return null for them anyway.
        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_now_playing));
            onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_now_playing_frequency));
            onSharedPreferenceChanged(sharedPreferences, getString(R.string.pref_now_playing_ringtone));
        }
    }

    /**
     * Rebuilds the Plex server sub-screen from the database on each call, adding one row per Plex
     * server after a leading toolbar preference that reuses the screen's key and title. Checkboxes
     * are non-persistent, so toggling one writes nothing to SharedPreferences and does not reach
     * onSharedPreferenceChanged. Their checked state comes only from server.monitored in the
     * cache.
     */
    final void populatePlexServers() {
        PreferenceScreen serversPreference = (PreferenceScreen) findPreference(getString(R.string.pref_plex_servers_select));

        // When the sub-screen is not in the hierarchy the method does nothing.
        if (serversPreference != null) {
            Server[] servers = dbHelper.getServers(DatabaseHelper.PLEX_TYPE_FILTER);
            ToolbarPreference toolbar = new ToolbarPreference(getActivity(), null);
            CheckBoxPreference serverCheckbox;

            // Old children are cleared before anything is added, so repeated calls after a sync do
            // not duplicate rows.
            serversPreference.removeAll();
            toolbar.setKey(serversPreference.getKey());
            toolbar.setTitle(serversPreference.getTitle());
            serversPreference.addPreference(toolbar);

            for (Server server : servers) {
                // Allowed servers become clickable checkboxes keyed by machine id. Others become
                // disabled plain rows whose summary depends on ownership: an owned, not-allowed
                // server shows only_shared_servers, and a not-owned one shows
                // not_licensed_for_shared.
                if (server.allowed) {
                    serverCheckbox = new CheckBoxPreference(getActivity());
                    serverCheckbox.setTitle(server.name);
                    serverCheckbox.setKey("monServer_" + server.machineId);
                    serverCheckbox.setChecked(server.monitored);
                    serverCheckbox.setPersistent(false);
                    serverCheckbox.setOnPreferenceClickListener(plexServerClickListener);
                    serversPreference.addPreference(serverCheckbox);
                } else {
                    Preference tempPreference = new Preference(getActivity());
                    tempPreference.setTitle(server.name);
                    tempPreference.setEnabled(false);

                    if (server.owned) {
                        tempPreference.setSummary(R.string.only_shared_servers);
                    } else {
                        tempPreference.setSummary(R.string.not_licensed_for_shared);
                    }

                    serversPreference.addPreference(tempPreference);
                }
            }
        }
    }

    /**
     * Rebuilds the Plex library list, looking up each library's server one at a time. A library is
     * skipped when its server is missing, not allowed or not of PLEX type. When
     * pref_plex_filter_servers is true, a listed library is disabled unless its server is
     * monitored, so it stays visible but cannot be toggled.
     */
    final void populatePlexLibraries() {
        PreferenceScreen librariesPreference = (PreferenceScreen) findPreference(getString(R.string.pref_plex_libraries_select));
        if (librariesPreference != null) {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            Library[] libraries = dbHelper.getSections(DatabaseHelper.SECTIONS_FILTER);
            String[] typeTitles = getResources().getStringArray(R.array.recent_type_titles);

            boolean filterServers = sharedPreferences.getBoolean(getString(R.string.pref_plex_filter_servers), false);

            ToolbarPreference toolbar = new ToolbarPreference(getActivity(), null);
            librariesPreference.removeAll();
            toolbar.setKey(librariesPreference.getKey());
            toolbar.setTitle(librariesPreference.getTitle());
            librariesPreference.addPreference(toolbar);

            for (Library library : libraries) {
                Server server = dbHelper.getServer(library.serverId);
                if (server != null && server.allowed && server.type == ServerType.PLEX) {
                    boolean enabled = true;
                    if (filterServers) {
                        enabled = server.monitored;
                    }

                    CheckBoxPreference libraryCheckbox = new CheckBoxPreference(getActivity());
                    libraryCheckbox.setTitle(library.title);
                    // The key joins machine id and numeric section key; for example, machine id
                    // "abc" with key 7 gives "monLibrary_abc_7".
                    libraryCheckbox.setKey("monLibrary_" + server.machineId + "_" + Long.toString(library.key));
                    // The library type's ordinal indexes recent_type_titles, so that array must
                    // follow the enum's declaration order and have an entry for every constant.
                    libraryCheckbox.setSummary(typeTitles[library.type.ordinal()] + " | " + server.name);
                    libraryCheckbox.setChecked(library.monitored);
                    libraryCheckbox.setEnabled(enabled);
                    libraryCheckbox.setPersistent(false);
                    libraryCheckbox.setOnPreferenceClickListener(plexLibraryClickListener);
                    librariesPreference.addPreference(libraryCheckbox);
                }
            }
        }
    }

    /**
     * Same rebuild as populatePlexServers for MediaBrowser servers, using the "monMbServer_" key
     * prefix and the MediaBrowser server click listener.
     */
    final void populateMediaBrowserServers() {
        PreferenceScreen serversPreference = (PreferenceScreen) findPreference(getString(R.string.pref_mediabrowser_servers_select));
        if (serversPreference != null) {
            Server[] servers = dbHelper.getServers(DatabaseHelper.MEDIABROWSER_TYPE_FILTER);
            CheckBoxPreference serverCheckbox;

            ToolbarPreference toolbar = new ToolbarPreference(getActivity(), null);
            serversPreference.removeAll();
            toolbar.setKey(serversPreference.getKey());
            toolbar.setTitle(serversPreference.getTitle());
            serversPreference.addPreference(toolbar);

            for (Server server : servers) {
                if (server.allowed) {
                    serverCheckbox = new CheckBoxPreference(getActivity());
                    serverCheckbox.setTitle(server.name);
                    serverCheckbox.setKey("monMbServer_" + server.machineId);
                    serverCheckbox.setChecked(server.monitored);
                    serverCheckbox.setPersistent(false);
                    serverCheckbox.setOnPreferenceClickListener(mediaBrowserServerClickListener);
                    serversPreference.addPreference(serverCheckbox);
                } else {
                    Preference tempPreference = new Preference(getActivity());
                    tempPreference.setTitle(server.name);
                    tempPreference.setEnabled(false);

                    if (server.owned) {
                        tempPreference.setSummary(R.string.only_shared_servers);
                    } else {
                        tempPreference.setSummary(R.string.not_licensed_for_shared);
                    }

                    serversPreference.addPreference(tempPreference);
                }
            }
        }
    }

    /**
     * Rebuilds the MediaBrowser library list. Unlike the Plex version, it only requires the server
     * to exist with MEDIABROWSER type: it has no allowed check, no enabled state driven by server
     * filtering, and it builds the key from the string keyString instead of the numeric key.
     */
    final void populateMediaBrowserLibraries() {
        PreferenceScreen librariesPreference = (PreferenceScreen) findPreference(getString(R.string.pref_mediabrowser_libraries_select));
        if (librariesPreference != null) {
            Library[] libraries = dbHelper.getSections(DatabaseHelper.SECTIONS_FILTER);
            CheckBoxPreference libraryCheckbox;

            String[] typeTitles = getResources().getStringArray(R.array.recent_type_titles);

            ToolbarPreference toolbar = new ToolbarPreference(getActivity(), null);
            librariesPreference.removeAll();
            toolbar.setKey(librariesPreference.getKey());
            toolbar.setTitle(librariesPreference.getTitle());
            librariesPreference.addPreference(toolbar);

            for (Library library : libraries) {
                Server server = dbHelper.getServer(library.serverId);
                if (server != null && server.type == ServerType.MEDIABROWSER) {
                    libraryCheckbox = new CheckBoxPreference(getActivity());
                    libraryCheckbox.setTitle(library.title);
                    libraryCheckbox.setKey("monMbLibrary_" + server.machineId + "_" + library.keyString);
                    libraryCheckbox.setSummary(typeTitles[library.type.ordinal()] + " | " + server.name);
                    libraryCheckbox.setChecked(library.monitored);
                    libraryCheckbox.setPersistent(false);
                    libraryCheckbox.setOnPreferenceClickListener(mediaBrowserLibraryClickListener);
                    librariesPreference.addPreference(libraryCheckbox);
                }
            }
        }
    }

    /**
     * Rebuilds only the library list and the discovered servers summary; the Plex server list is
     * left as it was.
     */
    final void onPlexSyncFinished() {
        populatePlexLibraries();
        updateDiscoveredServersSummary();
    }

    final void onMediaBrowserSyncFinished() {
        populateMediaBrowserLibraries();
        updateDiscoveredServersSummary();
    }

    /**
     * Counts usable servers for the discovered servers entry. Plex servers count only when
     * allowed, and also monitored if server filtering is on; other types count whenever allowed.
     * Example: three servers, namely an allowed monitored Plex server, an allowed unmonitored Plex
     * server with filtering on, and a not-allowed MediaBrowser server, give found_servers
     * formatted with 3 and 1.
     */
    public void updateDiscoveredServersSummary() {
        // Reads the default SharedPreferences, not getPreferenceManager().getSharedPreferences()
        // as most other methods here do.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        boolean plexLoggedIn = sharedPreferences.getBoolean(getString(R.string.pref_plex_login), false);
        boolean mediaBrowserLoggedIn = sharedPreferences.getBoolean(getString(R.string.pref_mediabrowser_login), false);

        Preference discoveredServers = findPreference(getString(R.string.pref_discovered_servers));
        Server[] servers;
        int allowed = 0;

        if (plexLoggedIn || mediaBrowserLoggedIn) {
            servers = dbHelper.getServers();
            boolean filterServers = sharedPreferences.getBoolean(getString(R.string.pref_plex_filter_servers), false);

            for (Server server : servers) {
                if (server.allowed) {
                    if (server.type == ServerType.PLEX) {
                        if (!filterServers || server.monitored) {
                            allowed += 1;
                        }
                    } else {
                        allowed += 1;
                    }
                }
            }

            discoveredServers.setEnabled(true);

            // The total array length chooses the wording, while allowed fills the count. A single
            // server therefore shows found_server with 0 or 1, depending on whether it was
            // counted.
            if (servers.length == 0) {
                discoveredServers.setSummary(R.string.no_servers_found);
            } else if (servers.length == 1) {
                discoveredServers.setSummary(String.format(getString(R.string.found_server), allowed));
            } else {
                discoveredServers.setSummary(String.format(getString(R.string.found_servers), servers.length, allowed));
            }
        } else {
            discoveredServers.setEnabled(false);
            discoveredServers.setSummary("");
        }
    }

    /**
     * Decides whether the pay-it-forward category is on the screen and configures its entries. The
     * trial start is read under the product id plus "_trial" and the purchased flag under the bare
     * product id. A missing trial start reads as 0, so trialEnds is 0 and only a purchase makes
     * the feature available. The category is shown only in FULL mode, and there only when the
     * feature is available or the friends query returns at least one row.
     */
    public void updatePayItForward() {
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        long trialStart = sharedPreferences.getLong(getString(R.string.PRODUCT_ID_PAY_IT_FORWARD) + "_trial", 0L);
        long trialEnds = trialStart;
        long now = (new Date()).getTime();
        boolean purchased = sharedPreferences.getBoolean(getString(R.string.PRODUCT_ID_PAY_IT_FORWARD), false);
        boolean available = purchased || now <= trialEnds;
        PreferenceCategory payItForward = (PreferenceCategory) findPreference(getString(R.string.pref_pay_it_forward_category));

        boolean show = false;
        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            if (available) {
                show = true;
            } else {
                // Unavailable features still show the category when there is at least one friend
                // row for the filters passed here; a null cursor counts as no rows.
                Cursor friendsCursor = dbHelper.queryFriends(
                        DatabaseHelper.NOT_SELF_FILTER,
                        ServerType.UNKNOWN,
                        OwnershipFilter.OWN);
                if (friendsCursor != null) {
                    if (friendsCursor.getCount() > 0) {
                        show = true;
                    }

                    // The cursor is closed once its count is read, since only the count is used.
                    friendsCursor.close();
                }
            }
        }

        // Re-adds the stored category only when findPreference no longer finds it on the screen.
        if (show) {
            if (payItForward == null && payItForwardCategory != null) {
                getPreferenceScreen().addPreference(payItForwardCategory);
                payItForward = payItForwardCategory;
            }

            Preference purchase = findPreference(getString(R.string.pref_pay_it_forward_purchase));
            Preference notifications = findPreference(getString(R.string.pref_pay_it_forward_notifications));
            Preference recipients = findPreference(getString(R.string.pref_pay_it_forward_recipients));
            Preference sendDays = findPreference(getString(R.string.pref_pay_it_forward_send_days));
            Preference nuvueShared = findPreference(getString(R.string.pref_pay_it_forward_nuvue_shared));

            // A purchase removes the buy entry and stashes it in purchasePreference. Without a
            // purchase, the stashed entry is put back if it is currently absent.
            if (purchased) {
                if (purchase != null) {
                    purchasePreference = purchase;
                    payItForward.removePreference(purchase);
                }
            } else {
                if (purchase == null && purchasePreference != null) {
                    payItForwardCategory.addPreference(purchasePreference);
                    purchase = findPreference(getString(R.string.pref_pay_it_forward_purchase));
                }

                // A positive trial start means a trial has been recorded. The summary is then
                // either the trial end, formatted with the default locale's date-time format, or
                // the trial-ended text. With no recorded trial, the title offers purchase and
                // trial together.
                if (trialStart > 0L) {
                    purchase.setTitle(R.string.purchase);

                    if (now <= trialEnds) {
                        Date date = new Date(trialEnds);
                        purchase.setSummary(String.format(getString(R.string.trial_ends),
                                DateFormat.getDateTimeInstance().format(date)));
                    } else {
                        purchase.setSummary(R.string.pay_it_forward_trial_ended_purchase_summary);
                    }
                } else {
                    purchase.setTitle(R.string.purchase_and_trial);
                    purchase.setSummary(R.string.pay_it_forward_purchase_summary);
                }

                // A new click listener is attached on every call and carries the trial start read
                // in this call.
                purchase.setOnPreferenceClickListener(new PayItForwardClickListener(this, trialStart));
            }

            // The notifications and shared-users entries are enabled only while the feature is
            // available. The recipients, send days and shared-users click listeners are attached
            // only in that case.
            notifications.setEnabled(available);
            nuvueShared.setEnabled(available);
            if (available) {
                recipients.setOnPreferenceClickListener(new ForwardNotificationClickListener(this));
                sendDays.setOnPreferenceClickListener(new DaysPickerClickListener(this));
                nuvueShared.setOnPreferenceClickListener(new SharedUsersClickListener(this));
            }
        } else if (payItForward != null) {
            payItForwardCategory = payItForward;
            getPreferenceScreen().removePreference(payItForward);
        }
    }

    /**
     * Only in FULL mode: cancels any previous send alarm, then schedules an inexact daily
     * RTC_WAKEUP alarm for "daily" or "custom" frequency. Any other frequency value leaves no
     * alarm. The lookup with FLAG_NO_CREATE returns null instead of creating an intent when none
     * exists, and request code 0 with the same intent matches the PendingIntent created further
     * down, so the cancel removes the earlier schedule.
     */
    public void scheduleSendAtAlarm() {
        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getActivity(), ForwardNotificationAlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_NO_CREATE);
            String frequency = getPreferenceManager().getSharedPreferences().getString(
                    getString(R.string.pref_pay_it_forward_frequency),
                    getString(R.string.pref_pay_it_forward_frequency_default));

            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
            }

            if (frequency.equals("daily") || frequency.equals("custom")) {
                String sendAt = getPreferenceManager().getSharedPreferences().getString(
                        getString(R.string.pref_pay_it_forward_send_at),
                        getString(R.string.pref_pay_it_forward_send_at_default));
                // The send time is stored as "H:M". A value that does not split into exactly two
                // parts schedules nothing, so the alarm stays cancelled.
                String[] parts = sendAt.split(":");
                if (parts.length == 2) {
                    Calendar calendar = Calendar.getInstance();
                    int hour = Integer.parseInt(parts[0]);
                    int minute = Integer.parseInt(parts[1]);
                    calendar.setTimeInMillis(System.currentTimeMillis());

                    // Move to tomorrow if today's send time has already passed
                    int daysToAdd = 0;
                    // Example: at 18:30 with send-at "18:15", the hours are equal and 30 > 15, so
                    // the first alarm is tomorrow at 18:15. With "18:30" the minutes are not
                    // greater, so it is today at 18:30. Seconds and milliseconds are kept from the
                    // current time.
                    if (calendar.get(Calendar.HOUR_OF_DAY) > hour ||
                            (calendar.get(Calendar.HOUR_OF_DAY) == hour &&
                                    calendar.get(Calendar.MINUTE) > minute)) {
                        daysToAdd = 1;
                    }

                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    if (daysToAdd > 0) {
                        calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
                    }

                    // Flags of 0 create or reuse the PendingIntent matched by the earlier lookup.
                    alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
                    // The alarm repeats every day for both "daily" and "custom"; this method does
                    // not read the send days bitmask.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                }
            }
        }
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog with an empty title, then starts the
     * MediaBrowser sync thread. progressDialog is therefore already assigned when the thread
     * begins running.
     */
    public void startMediaBrowserSync() {
        Thread updater = new MediaBrowserSyncThread(this);

        progressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.updating_libraries) + "...", true, false);
        updater.start();
    }

    /**
     * Same as startMediaBrowserSync, but for the Plex sync thread; both methods write the same
     * progressDialog field.
     */
    public void startPlexSync() {
        Thread updater = new PlexSyncThread(this);

        progressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.updating_libraries) + "...", true, false);
        updater.start();
    }

    /**
     * Sets the Plex filters-changed flag. commit() writes synchronously, so the value is stored
     * before this method returns.
     */
    public void markPlexFiltersChanged() {
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putBoolean(getString(R.string.pref_plex_filters_changed), true);
        editor.commit();
    }

    /**
     * MediaBrowser counterpart of markPlexFiltersChanged, writing its own flag key synchronously.
     */
    public void markMediaBrowserFiltersChanged() {
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putBoolean(getString(R.string.pref_mediabrowser_filters_changed), true);
        editor.commit();
    }

    /**
     * Sets up the helpers, the action bar and the preference screen.
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helpers must be set before populating, since the populate and update methods read
        // dbHelper.
        appSettings = DisplayHelper.getInstance(getActivity());
        dbHelper = DatabaseHelper.getInstance(getActivity());
        plexConnector = PlexConnector.getInstance(getActivity());
        serverApi = ServerApi.getInstance(getActivity());
        serverDiscovery = Flags.getInstance(getActivity());

        // Created here but registered only at the end of onCreate.
        this.scanCompleteReceiver = new RefreshBroadcastReceiver(this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // In FULL mode the now playing choices depend on hasNoTelephony, which picks the wifi
        // arrays or the regular ones. Other modes remove the whole now playing category and
        // restrict the default view to the shared arrays. Entries must be set before
        // updateAllSummaries, because ListPreference.getEntry resolves the stored value against
        // them.
        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            ListPreference nowPlaying = (ListPreference) findPreference(getString(R.string.pref_now_playing));
            if (appSettings.hasNoTelephony()) {
                nowPlaying.setEntries(R.array.pref_now_playing_wifi_entries);
                nowPlaying.setEntryValues(R.array.pref_now_playing_wifi_values);
            } else {
                nowPlaying.setEntries(R.array.pref_now_playing_entries);
                nowPlaying.setEntryValues(R.array.pref_now_playing_values);
            }

            ListPreference defaultView = (ListPreference) findPreference(getString(R.string.pref_default_view));
            defaultView.setEntries(R.array.pref_view_entries);
            defaultView.setEntryValues(R.array.pref_view_values);
        } else {
            PreferenceCategory nowPlaying = (PreferenceCategory) findPreference(getString(R.string.pref_now_playing_category));
            getPreferenceScreen().removePreference(nowPlaying);

            ListPreference defaultView = (ListPreference) findPreference(getString(R.string.pref_default_view));
            defaultView.setEntries(R.array.pref_view_shared_entries);
            defaultView.setEntryValues(R.array.pref_view_shared_values);
        }

        // The lists are built from the database before the summaries are refreshed.
        populatePlexServers();
        populatePlexLibraries();

        populateMediaBrowserServers();
        populateMediaBrowserLibraries();

        // The series and discovered servers entries are expected in the XML; their click listeners
        // receive the fragment so they can call back into it.
        Preference plexSeries = findPreference(getString(R.string.pref_plex_series_select));
        plexSeries.setOnPreferenceClickListener(new PlexSeriesRefreshClickListener(this));

        Preference mediaBrowserSeries = findPreference(getString(R.string.pref_mediabrowser_series_select));
        mediaBrowserSeries.setOnPreferenceClickListener(new MediaBrowserSeriesRefreshClickListener(this));

        Preference discoveredServers = findPreference(getString(R.string.pref_discovered_servers));
        discoveredServers.setOnPreferenceClickListener(new DiscoveredServersClickListener(this));

        // Summaries are refreshed once the entries and lists exist. updatePayItForward is called
        // explicitly because updateAllSummaries reaches it only through the login branches, and
        // only when signed out.
        updateAllSummaries();

        updatePayItForward();

        // The change listener is attached after updateAllSummaries, so the replayed summaries do
        // not go through it.
        Preference frequency = findPreference(getString(R.string.pref_frequency));
        frequency.setOnPreferenceChangeListener(frequencyChangeListener);

        // These entries exist only in FULL mode; otherwise their category was removed above and
        // findPreference would return null.
        if (DisplayHelper.cacheMode == FilterMode.FULL) {
            Preference nowPlayingUsers = findPreference(getString(R.string.pref_now_playing_users));
            nowPlayingUsers.setOnPreferenceClickListener(new MonitorUsersClickListener(this));

            Preference nowPlaying = findPreference(getString(R.string.pref_now_playing));
            nowPlaying.setOnPreferenceChangeListener(nowPlayingChangeListener);

            Preference nowPlayingFrequency = findPreference(getString(R.string.pref_now_playing_frequency));
            nowPlayingFrequency.setOnPreferenceChangeListener(nowPlayingChangeListener);
        }

        // Register to receive scan complete notifications
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.scanCompleteReceiver, MediaServerScanner.intentFilterForAll());
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, using the instance registered in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scanCompleteReceiver);

        super.onDestroy();
    }

    /**
     * Fired on shared preference changed
     *
     * @param sharedPreferences current shared preferences
     * @param key key of the changed preference
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Acts only for keys whose preference is on the current screen. Changes to keys in removed
        // categories, or keys with no preference, are ignored.
        Preference preference = findPreference(key);
        if (preference != null) {
            // The login and logout keys both rebuild the Plex state from the login flag. The login
            // entry is disabled while signed in, while logout and the filters entry are enabled
            // only then, and the screen entry mirrors the description. After a sign-out the
            // pay-it-forward visibility is recomputed.
            if (key.equals(getString(R.string.pref_plex_login))
                    || key.equals(getString(R.string.pref_plex_logout))) {
                boolean loggedIn = sharedPreferences.getBoolean(getString(R.string.pref_plex_login), false);

                String description;
                if (loggedIn) {
                    String userName = sharedPreferences.getString(getString(R.string.pref_plex_username),
                            getString(R.string.unknown));
                    description = String.format(getString(R.string.signed_in_as), userName);
                } else {
                    description = getString(R.string.not_signed_in);
                }

                preference = findPreference(getString(R.string.pref_plex_login));
                preference.setEnabled(!loggedIn);
                preference.setSummary(description);

                preference = findPreference(getString(R.string.pref_screen_plex));
                preference.setSummary(description);

                preference = findPreference(getString(R.string.pref_plex_logout));
                preference.setEnabled(loggedIn);

                preference = findPreference(getString(R.string.pref_plex_filters));
                preference.setEnabled(loggedIn);

                updateDiscoveredServersSummary();

                if (!loggedIn) {
                    updatePayItForward();
                }
            } else if (key.equals(getString(R.string.pref_mediabrowser_login))
                    || key.equals(getString(R.string.pref_mediabrowser_logout))) {
                // The MediaBrowser name falls back from display name to user name, and then to the
                // unknown string. The description tells a connect sign-in apart from a local one.
                PreferenceScreen mediaBrowserFilters = (PreferenceScreen) findPreference(getString(R.string.pref_mediabrowser_filters));
                PreferenceCategory mediaBrowserServerFilterCategory = (PreferenceCategory) findPreference(getString(R.string.pref_mediabrowser_filter_servers_category));

                boolean loggedIn = sharedPreferences.getBoolean(getString(R.string.pref_mediabrowser_login), false);
                boolean loggedInConnect = sharedPreferences.getBoolean(getString(R.string.pref_mediabrowser_login_connect), false);
                String displayName = sharedPreferences.getString(getString(R.string.pref_mediabrowser_displayname), "");
                if (displayName.isEmpty()) {
                    displayName = sharedPreferences.getString(getString(R.string.pref_mediabrowser_username),
                            getString(R.string.unknown));
                }

                String description;
                if (loggedIn) {
                    if (loggedInConnect) {
                        description = String.format(getString(R.string.signed_in_connect_as), displayName);
                    } else {
                        description = String.format(getString(R.string.signed_in_local_as), displayName);
                    }
                } else {
                    description = getString(R.string.not_signed_in);
                }

                preference = findPreference(getString(R.string.pref_mediabrowser_login));
                preference.setEnabled(!loggedIn);
                preference.setSummary(description);

                preference = findPreference(getString(R.string.pref_screen_mediabrowser));
                preference.setSummary(description);

                preference = findPreference(getString(R.string.pref_mediabrowser_logout));
                preference.setEnabled(loggedIn);

                preference = findPreference(getString(R.string.pref_mediabrowser_query_limit));
                preference.setEnabled(loggedIn);

                preference = findPreference(getString(R.string.pref_mediabrowser_filters));
                preference.setEnabled(loggedIn);

                updateDiscoveredServersSummary();

                if (!loggedIn) {
                    updatePayItForward();
                }

                // The server filter category belongs only to a connect sign-in. When removed it is
                // stored in mediaBrowserFilterCategory, and once re-added the field is cleared so
                // it is not added twice.
                if (loggedIn && loggedInConnect) {
                    // Add filters category if needed
                    if (mediaBrowserServerFilterCategory == null && mediaBrowserFilterCategory != null) {
                        mediaBrowserFilters.addPreference(mediaBrowserFilterCategory);
                        mediaBrowserFilterCategory = null;
                    }
                } else if (mediaBrowserServerFilterCategory != null) {
                    // Removed filters category
                    mediaBrowserFilterCategory = mediaBrowserServerFilterCategory;
                    mediaBrowserFilters.removePreference(mediaBrowserServerFilterCategory);
                }
            } else if (key.equals(getString(R.string.pref_mediabrowser_query_limit))) {
                // A missing value reads as 30; for example, 30 gives "30 " followed by the items
                // string.
                int numItems = sharedPreferences.getInt(key, 30);
                preference.setSummary(Integer.toString(numItems) + " " + getString(R.string.items));
            } else if (key.equals(getString(R.string.pref_pay_it_forward_grouping))) {
                ListPreference listPreference = (ListPreference) preference;
                CharSequence item = listPreference.getEntry();
                preference.setSummary(item);
            } else if (key.equals(getString(R.string.pref_pay_it_forward_frequency))) {
                ListPreference listPreference = (ListPreference) preference;
                Preference sendAt = findPreference(getString(R.string.pref_pay_it_forward_send_at));
                Preference sendDays = findPreference(getString(R.string.pref_pay_it_forward_send_days));
                // "daily" and "custom" enable the send time, and only "custom" enables send days;
                // for example, "daily" enables the time and disables the days. The alarm is
                // rescheduled at once so the new frequency takes effect.
                String value = sharedPreferences.getString(key, getString(R.string.pref_pay_it_forward_frequency_default));
                if (value.equals("daily") || value.equals("custom")) {
                    sendAt.setEnabled(true);
                } else {
                    sendAt.setEnabled(false);
                }
                if (value.equals("custom")) {
                    sendDays.setEnabled(true);
                } else {
                    sendDays.setEnabled(false);
                }
                CharSequence item = listPreference.getEntry();
                preference.setSummary(item);
                scheduleSendAtAlarm();
            } else if (key.equals(getString(R.string.pref_pay_it_forward_send_days))) {
                // The stored bitmask sets bit n for Calendar DAY_OF_WEEK value n, from SUNDAY = 1
                // to SATURDAY = 7. The default 0xFF sets bits 0 to 7, so every day is listed. The
                // walk starts at the locale's first day and wraps from max back to min, covering
                // each day once.
                Calendar today = Calendar.getInstance(Locale.getDefault());
                int first = today.getFirstDayOfWeek();
                int min = today.getMinimum(Calendar.DAY_OF_WEEK);
                int max = today.getMaximum(Calendar.DAY_OF_WEEK);
                int day = first;
                int numDays = max - min + 1;
                int bitmask = sharedPreferences.getInt(key, 0xFF);
                String summary = null;

                // Walk the week from the locale's first day, listing each day whose bit is set
                for (int i = 0; i < numDays; ++i) {
                    // Example: first day MONDAY (2) and bitmask 0x42 (bits 1 and 6, Sunday and
                    // Friday). The walk meets Friday at day 6, then wraps to Sunday at day 1,
                    // giving "FRI, SUN" in an English locale.
                    if ((bitmask & (1 << day)) != 0) {
                        today.set(Calendar.DAY_OF_WEEK, day);
                        if (summary == null) {
                            summary = today.getDisplayName(
                                    Calendar.DAY_OF_WEEK,
                                    Calendar.SHORT_FORMAT,
                                    Locale.getDefault());
                        } else {
                            summary += ", " + today.getDisplayName(
                                    Calendar.DAY_OF_WEEK,
                                    Calendar.SHORT_FORMAT,
                                    Locale.getDefault());
                        }
                    }

                    if (++day > max) {
                        day = min;
                    }
                }

                // A bitmask with none of the day bits set yields no names and shows
                // no_days_selected.
                if (summary == null) {
                    preference.setSummary(getString(R.string.no_days_selected));
                } else {
                    preference.setSummary(summary.toUpperCase(Locale.getDefault()));
                }
            } else if (key.equals(getString(R.string.pref_frequency))) {
                ListPreference listPreference = (ListPreference) preference;
                CharSequence item = listPreference.getEntry();
                // The chosen entry text is inserted into the every_frequency format string.
                preference.setSummary(String.format(getString(R.string.every_frequency), item));
            } else if (key.equals(getString(R.string.pref_default_view))) {
                ListPreference listPreference = (ListPreference) preference;
                CharSequence item = listPreference.getEntry();
                preference.setSummary(item);
            } else if (key.equals(getString(R.string.pref_grouping))) {
                ListPreference listPreference = (ListPreference) preference;
                CharSequence item = listPreference.getEntry();
                preference.setSummary(item);
            } else if (key.equals(getString(R.string.pref_played_items))) {
                ListPreference listPreference = (ListPreference) preference;
                CharSequence item = listPreference.getEntry();
                preference.setSummary(item);
            } else if (key.equals(getString(R.string.pref_history))) {
                // A missing value reads as 14 days.
                int numDays = sharedPreferences.getInt(key, 14);
                preference.setSummary(Integer.toString(numDays) + " " + getString(R.string.days));
            } else if (key.equals(getString(R.string.pref_now_playing))) {
                ListPreference listPreference = (ListPreference) preference;
                String value = sharedPreferences.getString(key, getString(R.string.pref_now_playing));
                boolean enableGlobal = true;

                // "disabled" turns off the users entry and every dependent setting. "manual" keeps
                // the users entry but turns off frequency, ongoing notification, ringtone and
                // vibrate. Any other value enables all of them.
                if (value.equals("disabled") || value.equals("manual")) {
                    enableGlobal = false;
                }

                findPreference(getString(R.string.pref_now_playing_users)).setEnabled(!value.equals("disabled"));
                findPreference(getString(R.string.pref_now_playing_frequency)).setEnabled(enableGlobal);
                findPreference(getString(R.string.pref_now_playing_ongoing_notification)).setEnabled(enableGlobal);
                findPreference(getString(R.string.pref_now_playing_ringtone)).setEnabled(enableGlobal);
                findPreference(getString(R.string.pref_now_playing_vibrate)).setEnabled(enableGlobal);

                CharSequence item = listPreference.getEntry();
                preference.setSummary(item);
            } else if (key.equals(getString(R.string.pref_now_playing_frequency))) {
                ListPreference listPreference = (ListPreference) preference;
                CharSequence item = listPreference.getEntry();
                preference.setSummary(String.format(getString(R.string.every_frequency), item));
            } else if (key.equals(getString(R.string.pref_notification_grouping))) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            } else if (key.equals(getString(R.string.pref_ringtone))
                    || key.equals(getString(R.string.pref_now_playing_ringtone))) {
                // An empty stored URI shows ringtone_none. The same summary appears when
                // RingtoneManager returns null for a URI it cannot resolve.
                Ringtone ringtone = null;
                String ringtoneUri = sharedPreferences.getString(key, "");

                if (!ringtoneUri.isEmpty()) {
                    ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUri));
                }

                if (ringtone != null) {
                    preference.setSummary(ringtone.getTitle(getActivity()));
                } else {
                    preference.setSummary(R.string.ringtone_none);
                }
            } else if (key.equals(getString(R.string.pref_pay_it_forward_send_at)) ||
                    key.equals(getString(R.string.pref_quiet_hours_start)) ||
                    key.equals(getString(R.string.pref_quiet_hours_stop))) {
                // Each of the three time keys falls back to its own default string; all are stored
                // as 24-hour "H:M".
                String sendAt;
                if (key.equals(getString(R.string.pref_pay_it_forward_send_at))) {
                    sendAt = sharedPreferences.getString(key,
                            getString(R.string.pref_pay_it_forward_send_at_default));
                } else if (key.equals(getString(R.string.pref_quiet_hours_start))) {
                    sendAt = sharedPreferences.getString(key,
                            getString(R.string.pref_quiet_hours_start_default));
                } else {
                    sendAt = sharedPreferences.getString(key,
                            getString(R.string.pref_quiet_hours_stop_default));
                }

                if (!sendAt.isEmpty()) {
                    String[] parts = sendAt.split(":");
                    if (parts.length == 2) {
                        int hours = Integer.parseInt(parts[0]);
                        int minutes = Integer.parseInt(parts[1]);
                        String summary;

                        // Example: "0:05" shows "12:05 AM", "12:00" shows "12:00 PM" and "13:30"
                        // shows "1:30 PM" on a 12-hour device, while a 24-hour device shows
                        // "07:05" for "7:5". Locale.US keeps the digits ASCII. Values that do not
                        // split into two parts leave the summary unchanged.
                        if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
                            summary = String.format(Locale.US, "%02d:%02d", hours, minutes);
                        } else if (hours < 12) {
                            if (hours == 0) {
                                hours = 12;
                            }
                            summary = String.format(Locale.US, "%d:%02d AM", hours, minutes);
                        } else {
                            hours -= 12;
                            if (hours == 0) {
                                hours = 12;
                            }
                            summary = String.format(Locale.US, "%d:%02d PM", hours, minutes);
                        }

                        preference.setSummary(summary);
                    }
                }

                // Only the send time feeds the alarm, so quiet-hour changes do not reschedule it.
                if (key.equals(getString(R.string.pref_pay_it_forward_send_at))) {
                    scheduleSendAtAlarm();
                }
            } else if (key.equals(getString(R.string.pref_plex_filter_servers))) {
                markPlexFiltersChanged();
                startPlexSync();
            } else if (key.equals(getString(R.string.pref_plex_filter_libraries))) {
                markPlexFiltersChanged();
            } else if (key.equals(getString(R.string.pref_plex_filter_series))) {
                markPlexFiltersChanged();
            } else if (key.equals(getString(R.string.pref_mediabrowser_filter_servers))) {
                markMediaBrowserFiltersChanged();
                startMediaBrowserSync();
            } else if (key.equals(getString(R.string.pref_mediabrowser_filter_libraries))) {
                markMediaBrowserFiltersChanged();
            } else if (key.equals(getString(R.string.pref_mediabrowser_filter_series))) {
                markMediaBrowserFiltersChanged();
            }
        }
    }

    /**
     * Starts listening for shared preference changes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts only until onStop; changes made while the fragment is stopped are not
        // delivered to it.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stops listening for shared preference changes.
     */
    @Override
    public void onStop() {
        super.onStop();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
