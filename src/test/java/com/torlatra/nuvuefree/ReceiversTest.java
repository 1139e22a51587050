/*
 * Sends system broadcasts to the app's receivers and checks what each leaves behind: the boot
 * receiver's repeating alarm, the connectivity receiver's dropping of cached PLEX and MEDIABROWSER
 * connections plus its local CONNECTIVITY_CHANGED broadcast, and the work done by the delete
 * intent of a notification grouped by media type. deliver broadcasts and idles the main looper, so
 * the receivers have run when it returns.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.*;
import com.torlatra.nuvuefree.plex.PlexConnector;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The boot, connectivity and notification-dismissed receivers, as the system delivers their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends TestSupport {

    void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRearmsTheScanAlarm() throws Exception {
        // The frequency is stored in minutes: "30" becomes an interval of 30 × 60000 = 1,800,000
        // ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_frequency", "30").commit();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(30 * 60000, alarm.getIntervalMs());
        // Firing the alarm's PendingIntent and idling starts a service with ALARM_WAKEFUL_SERVICE
        // set.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("ALARM_WAKEFUL_SERVICE", false));
    }

    @Test
    public void connectivityChangeClearsCachedConnections() throws Exception {
        // Signing in with both accounts and scanning stores one PLEX and one MEDIABROWSER server
        // to look up by machine id.
        MediaScanTest.signIn(app, true);
        TestSupport.scan();
        Server plex = db.getServerByMachineId(ServerType.PLEX, "9b2d5e1173"), emby = db.getServerByMachineId(ServerType.MEDIABROWSER, "c0ffee42d1");
        // Both connections are opened first, so the checks after the broadcast show them cleared
        // rather than never cached.
        assertTrue(PlexConnector.getInstance(app).acquire(plex, plex.accessToken, null));
        assertTrue(ServerApi.getInstance(app).openSession(emby, "5302", true, null));
        // A one-element array, because the anonymous receiver can only capture an effectively
        // final local.
        boolean[] told = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("CONNECTIVITY_CHANGED"));
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(PlexConnector.getInstance(app).isCached(plex));
        assertFalse(ServerApi.getInstance(app).hasSession(emby));
        assertTrue(told[0]);
    }

    @Test
    public void connectivityChangeDeliveredAfterTheScreenWent() throws Exception {
        MediaScanTest.signIn(app, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_default_view", "playing").putInt("pref_version_code", 46).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // sent while the now playing page is up, delivered once it has gone
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("CONNECTIVITY_CHANGED"));
        // LocalBroadcastManager delivers on the main looper, so the broadcast sent above reaches
        // its receivers only at the idle below, after MainActivity is destroyed; the test passes
        // as long as that delivery throws nothing.
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dismissedNotificationClearsItsNewFlags() throws Exception {
        MediaScanTest.signIn(app, true);
        // Grouping by type posts one notification per media type, its id the type's ordinal OR'd
        // into 0x22000000.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_notification_grouping", "type").commit();
        TestSupport.scan();
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the movie notification's delete intent does what the system does when the user
        // dismisses it.
        shadowOf(notes).getNotification(0x22000000 | MediaType.MOVIE.ordinal()).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // the three movies are no longer new; the episodes and the album still are
        assertEquals(4, db.getItemsForAllServers(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, 0).length);
    }
}
