/*
 * Delivers pushes the way the system would and checks what GcmIntentService makes of them. push
 * turns key/value pairs into extras on a c2dm RECEIVE broadcast, lets the receiver start the
 * service, then builds that service and runs onHandleIntent on the test thread, so its writes to
 * the message table and notifications are done when push returns. signIn comes first in every
 * test, since it stores the account, tokens and push id that a sign-in leaves. MessagingTest and
 * SendMessageTest call these static helpers too.
 */
package com.torlatra.nuvuefree;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torlatra.nuvuefree.cache.NotificationMessage;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.plex.PlexConnector;
import com.torlatra.nuvuefree.plex.UserInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The handling of the pushes the nuVue API sends (registration at start-up: StartUpTest). */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestSupport {

    /** What the Plex sign-in setting and the start-up registrations leave: account, tokens and this device's push id. */
    static SharedPreferences signIn(String username, String password) throws Exception {
        // Signs in through PlexConnector, then writes the returned user's fields and a freshly
        // registered GCM id into the default SharedPreferences.
        Application app = RuntimeEnvironment.getApplication();
        UserInfo user = PlexConnector.getInstance(app).signIn(username, password, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("pref_plex_login", true).putString("pref_plex_username", user.username).putString("pref_plex_password", password)
                .putString("pref_plex_userid", user.id).putString("pref_plex_email", user.email).putString("pref_plex_avatar", user.thumb)
                .putString("pref_plex_auth_token", user.authenticationToken)
                .putString("pref_gcm_reg_id", GoogleCloudMessaging.getInstance(app).register("GCM_SENDER_ID_SHARED_ONLY")).commit();
        // The nuVue token is registered from getAccount(1024) in a second edit, after the account
        // fields and push id have been committed.
        prefs.edit().putString("pref_plex_nuvue_token", NuvueApi.registerIdentity(PlexConnector.getInstance(app).getAccount(1024))).commit();
        return prefs;
    }

    /** Delivers a push to the receiver the manifest declares and runs the service it starts. */
    static void push(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The app's package name as category is what a GCM receive broadcast carries.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Arguments are read in pairs, key then value: push("type", "refresh_friends") puts one
        // extra, and an odd count runs past the array's end on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        // Idling runs the receiver, which queues the service start that the next line reads.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
    }

    static void userMessage(String sender, String message, String time) {
        // Fills in the extras of a message from a PLEX user; time is in seconds and is stored as a
        // date in milliseconds, so "1700000000" becomes 1700000000000.
        push("type", "user_message", "sender_user_id", sender, "sender_server_type", "plex", "message", message, "time", time);
    }

    Notification notification(int id) {
        // Returns the notification posted under id, or null when none is.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void friendsRefreshedThenMessagesShown() throws Exception {
        signIn("carol", "quiet-valley");
        // A refresh_friends push starts a service with REFRESH_FRIENDS set; running it through
        // TestSupport.scan records license type 1024 for friend "12" and 0 for friend "11".
        push("type", "refresh_friends");
        Intent scan = shadowOf(app).getNextStartedService();
        assertTrue(scan.getBooleanExtra("REFRESH_FRIENDS", false));
        TestSupport.scan(scan);
        assertEquals(1024, db.getFriendByUserId(ServerType.PLEX, "12").licenseType);
        assertEquals(0, db.getFriendByUserId(ServerType.PLEX, "11").licenseType);

        userMessage("12", "Film night on Friday?", "1700000000");
        NotificationMessage[] messages = db.getMessages(null);
        assertEquals(1, messages.length);
        assertEquals("bob", messages[0].username);
        assertEquals(1700000000000L, messages[0].time.getTime());
        // The first message is posted under id 2, titled with the sender's username, with the text
        // as big text.
        assertEquals("bob", notification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Film night on Friday?", notification(2).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        push("type", "broadcast_message", "message", "Server maintenance tonight", "time", "1700000100");
        assertEquals("nuVue", db.getMessages(null)[0].username);
        // A second message replaces the notification under id 2 with a title counting 2 new
        // messages.
        assertEquals(app.getString(R.string.new_messages, 2), notification(2).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification(0x8000000));
        assertNotNull(notification(0x8000001));
    }

    @Test
    public void senderLookedUp() throws Exception {
        signIn("carol", "quiet-valley");
        userMessage("12", "Who is this?", "1700000000");
        // The sender's username is looked up in the friend list, and the sender's license type
        // 1024 is stored with it.
        assertEquals("bob", db.getMessages(null)[0].username);
        assertEquals(1024, db.getFriendByUserId(ServerType.PLEX, "12").licenseType);
        userMessage("13", "Note to self", "1700000100");
        // User id "13" is the signed-in account's own id, so the message shows the signed-in
        // username.
        assertEquals("carol", db.getMessages(null)[0].username);
        // A sender that is neither a friend nor the account leaves no message, so the count stays
        // at 2.
        userMessage("99", "Not a friend", "1700000200");
        assertEquals(2, db.getMessages(null).length);
    }
}
