/*
 * Drives SendMessageActivity after PushTest.signIn and checks the two ways a message reaches a
 * friend. A friend with a registered push id gets a push, recorded by servers.pushes(); a friend
 * without one gets a mail, counted by mails(); with the email-all box set, every ticked friend
 * gets a mail too. The @Before clears recorded pushes, and open waits for the recipients before
 * send ticks them by name. Outcomes are read from the latest toast or alert dialog and from
 * whether the activity is finishing.
 */
package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.torlatra.nuvuefree.api.ServerApi;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Carol messages her friends: Bob has nuVue (in-app message), Alice has not (mail). */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest extends TestSupport {
    /**
     * Set by open once its recipients have loaded.
     */
    SendMessageActivity activity;
    /**
     * The default preferences signIn filled; one test adds a second account to them.
     */
    SharedPreferences prefs;

    @Before
    public void signIn() throws Exception {
        prefs = PushTest.signIn("carol", "quiet-valley");
        // Pushes recorded during sign-in would otherwise count in the size assertions.
        servers.pushes().clear();
    }

    void open() throws Exception {
        activity = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        // send indexes friends and the recipients list, so it must wait until loading has
        // finished.
        TestSupport.waitFor(() -> activity.recipientsLoaded);
    }

    /** Ticks the recipients by name and sends the text. */
    void send(String text, String... names) {
        // Row i stands for friends[i]; each click toggles its row, so naming a friend who is
        // already ticked unticks them, and names not listed are skipped.
        ListView list = activity.recipientsList;
        for (int i = 0; i < list.getCount(); i++)
            if (Arrays.asList(names).contains(activity.friends[i].name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ((EditText) activity.findViewById(R.id.edit_message)).setText(text);
        // Blank text or no ticked recipient is refused, as refusedWithoutTextOrRecipient shows.
        activity.findViewById(R.id.btn_send).performClick();
    }

    /** The mails the SMTP stand-in received for the address with the text. */
    long mails(String address, String text) throws Exception {
        // Only the first TO address is compared, and the content is cast to String, so only
        // plain-text mails are counted.
        long count = 0;
        for (MimeMessage mail : servers.mails())
            if (mail.getRecipients(Message.RecipientType.TO)[0].toString().equals(address) && ((String) mail.getContent()).contains(text)) count++;
        return count;
    }

    @Test
    public void sendToFriends() throws Exception {
        open();
        assertEquals(2, activity.recipientsList.getCount());
        send("Film night on Friday?", "Alice", "Bob");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.message_sent_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Only the friend with a push id gets a push, and only the friend without one gets a mail;
        // sender_user_id "13" is the signed-in account's id.
        assertEquals(1, servers.pushes().size());
        JSONObject push = servers.pushes().get(0);
        assertEquals("gcm-bob-phone", push.getString("to"));
        assertEquals("13", push.getString("sender_user_id"));
        assertEquals("Film night on Friday?", push.getString("message"));
        assertEquals(1, mails("alice@example.test", "Film night on Friday?"));
        assertEquals(0, mails("bob@example.test", "Film night on Friday?"));
    }

    @Test
    public void emailAllAlsoMailsAppUsers() throws Exception {
        open();
        // Ticking email-all adds a mail for a friend who also gets the push: one push and one
        // mail.
        activity.emailAllCheckBox.performClick();
        send("Also by mail", "Bob");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(1, servers.pushes().size());
        assertEquals(1, mails("bob@example.test", "Also by mail"));
    }

    @Test
    public void failedRecipientListed() throws Exception {
        open();
        // Identity 0 holds the push id the push goes to; blanking it makes that delivery fail, and
        // the finally restores it whatever happens.
        JSONObject bob = servers.data.getJSONObject("nuvue").getJSONArray("identities").getJSONObject(0);
        bob.put("gcmRegId", "");
        try {
            send("Anyone there?", "Alice", "Bob");
            // ProgressDialog is an AlertDialog, so the wait ends once a different dialog, the
            // result, is the latest.
            TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            bob.put("gcmRegId", "gcm-bob-phone");
        }
        assertEquals(String.format(activity.getString(R.string.delivery_to_failed), "bob"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed delivery keeps the screen open and names the failed username in the dialog,
        // while the other friend's mail is still sent.
        assertFalse(activity.isFinishing());
        assertEquals(1, mails("alice@example.test", "Anyone there?"));
    }

    @Test
    public void refusedWithoutTextOrRecipient() throws Exception {
        open();
        // Whitespace-only text is refused before any progress dialog or toast.
        send("  ", "Bob");
        assertNull(activity.progressDialog);
        assertNull(ShadowToast.getLatestToast());
        // This second send clicks the same row again and unticks it, so it is refused for having
        // no recipient and nothing is pushed.
        send("Hello?", "Bob");
        assertEquals(activity.getString(R.string.no_recipients_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(servers.pushes().isEmpty());
    }

    /** Signed in to Plex and Emby Connect (erin), whose Emby friend Dana has nuVue: each gets the message from the matching account. */
    @Test
    public void embyFriendMessagedFromEmbyAccount() throws Exception {
        // Adds a MEDIABROWSER identity for user "5301" with license type 1024, so that friend
        // counts as having the app.
        servers.data.getJSONObject("nuvue").getJSONArray("identities").put(new JSONObject().put("serverType", "mediabrowser")
                .put("userId", "5301").put("gcmRegId", "gcm-dana-pc").put("deviceId", "dana-pc").put("licenseType", 1024));
            // Stores the second account's sign-in with user id "5302", then registers its nuVue
            // token from getStoredUser(1024).
            prefs.edit().putBoolean("pref_mediabrowser_login", true).putBoolean("pref_mediabrowser_login_connect", true).putString("pref_mediabrowser_username", "erin")
                .putString("pref_mediabrowser_password", "glass&harbour/2!").putString("pref_mediabrowser_userid", "5302").commit();
        prefs.edit().putString("pref_mediabrowser_nuvue_token", NuvueApi.registerIdentity(ServerApi.getInstance(app).getStoredUser(1024))).commit();
        // The scan loads that account's friends before the screen opens.
        TestSupport.scan();
        open();
        send("Hello, both of you", "Bob", "Dana");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.message_sent_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(2, servers.pushes().size());
        // Each push carries the sender account of the recipient's server type: the MEDIABROWSER
        // recipient gets sender 5302, the other recipient gets the PLEX id 13.
        for (JSONObject push : servers.pushes())
            assertEquals(push.getString("to").equals("gcm-dana-pc") ? "mediabrowser 5302" : "plex 13",
                    push.getString("sender_server_type") + " " + push.getString("sender_user_id"));
    }
}
