/*
 * Drives the settings screen's Plex and Emby Connect sign-in and sign-out preferences while a
 * MainActivity is running, then checks stored preferences, the cache database and the identities
 * registered for this device on the test servers. open() must run first, because pref, signedIn
 * and click all resolve keys and preferences through the settings activity. Sign-in goes through
 * the real dialog: click opens it, login fills and submits it, and the test waits for the started
 * refresh service before scanning with it. The sign-out tests either sign in first or seed the
 * preferences through account. They then confirm that the tokens, cached servers, friends,
 * sections and registrations are all gone.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.plex.PlexConnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Plex and Emby Connect accounts from the settings, while the main screen runs: identity registration, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends TestSupport {
    MainActivity main;
    SettingsActivity settings;
    /**
     * Uses the application's default preferences, the same store the activities write to, so
     * assertions see sign-in and sign-out changes without reopening anything.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * MainActivity is built and kept running first, so that it can start the refresh service. The
     * settings activity is built next, since its fragment holds the account preferences.
     */
    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = Robolectric.setupActivity(SettingsActivity.class);
    }

    /**
     * Reads a string preference by resource key and returns null when it is unset; the sign-out
     * checks rely on that null.
     */
    String pref(int key) {
        return prefs.getString(settings.getString(key), null);
    }

    /**
     * Returns false when the flag was never written, which is also what a cleared sign-in looks
     * like.
     */
    boolean signedIn(int key) {
        return prefs.getBoolean(settings.getString(key), false);
    }

    /**
     * Taps the preference as a user would, then drains the main looper so any dialog or posted
     * work has run before the caller looks.
     */
    void click(int key) {
        settings.settingsFragment.findPreference(settings.getString(key)).performClick(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the sign-in dialog and presses its login button; returns the error toast, or null once the dialog closed. */
    String login(AlertDialog dialog, String user, String password) throws Exception {
        // Cleared first so that a toast left by an earlier attempt cannot be read as this
        // attempt's result.
        ShadowToast.reset();
        ((TextView) dialog.findViewById(R.id.username)).setText(user);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The login completes asynchronously, so either outcome ends the wait: the dialog closing
        // on success, or a toast on refusal. After the reset, the latest toast text stays null
        // when no toast was shown.
        TestSupport.waitFor(() -> !dialog.isShowing() || ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the sign-in dialog: the wrong password is refused with a toast and leaves no token, then the right one signs in. */
    void signIn(int key, int token, String user, String wrong, String password) throws Exception {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The same dialog is reused for both attempts, so a refused login must leave it open.
        assertEquals(settings.getString(R.string.incorrect_username_or_password), login(dialog, user, wrong));
        assertNull(pref(token));
        assertNull(login(dialog, user, password));
    }

    /** The user ids this device has registered with the nuVue API stand-in for a server type. */
    List<String> registered(String type) throws Exception {
        List<String> ids = new ArrayList<>();
        // Only entries whose deviceId equals this test device and whose serverType matches are
        // collected. optString lets entries without a deviceId be skipped instead of throwing.
        JSONArray all = servers.data.getJSONObject("nuvue").getJSONArray("identities");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optString("deviceId").equals(TestSupport.DEVICE_ID) && all.getJSONObject(i).getString("serverType").equals(type))
                ids.add(all.getJSONObject(i).getString("userId"));
        return ids;
    }

    /** Plex and Emby Connect accounts as the sign-ins store them (profile and nuVue tokens included), with the given sign-in token. */
    void account(String token) {
        // Written with commit so the values are on disk before open() builds the activities. The
        // same token goes into both accounts, and an empty one leaves nothing to revoke remotely.
        prefs.edit().putBoolean("pref_plex_login", true).putString("pref_plex_username", "alice").putString("pref_plex_userid", "11")
                .putString("pref_plex_email", "alice@example.test").putString("pref_plex_avatar", "a").putString("pref_plex_nuvue_token", "n1")
                .putString("pref_plex_auth_token", token).putBoolean("pref_mediabrowser_login", true).putBoolean("pref_mediabrowser_login_connect", true)
                .putString("pref_mediabrowser_username", "erin").putString("pref_mediabrowser_userid", "5302")
                .putString("pref_mediabrowser_nuvue_token", "n2").putString("pref_mediabrowser_auth_token", token).commit();
    }

    /**
     * Counts friend rows matching SELF_FILTER for one server type, with ownership UNKNOWN; a
     * completed sign-in is expected to leave exactly one.
     */
    int selfFriends(ServerType type) {
        return db.getFriends(DatabaseHelper.SELF_FILTER, type, com.torlatra.nuvuefree.cache.OwnershipFilter.UNKNOWN).length;
    }

    @Test
    public void plexSignInRegistersAndSignOutClearsAll() throws Exception {
        open();
        signIn(R.string.pref_plex_login, R.string.pref_plex_auth_token, "alice", "wrong", "harbour-lights");
        String token = pref(R.string.pref_plex_auth_token);
        // The stored token must resolve to user id 11 on the test servers, proving it came from
        // the successful attempt.
        assertEquals("11", servers.tokenUser(token));
        assertEquals("alice@example.test", pref(R.string.pref_plex_email));
        // Registration and the refresh service follow the dialog closing, so the test waits for a
        // started service before checking them.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedService() != null);
        assertEquals(List.of("11"), registered("plex"));
        assertNotNull(pref(R.string.pref_plex_nuvue_token));
        assertEquals(1, selfFriends(ServerType.PLEX));
        Intent refresh = shadowOf(main).getNextStartedService();
        assertTrue(refresh.getBooleanExtra("REFRESH_PLEX_SERVERS", false));
        // Running the scan with the captured intent fills the database with two servers and other
        // users' friends, so the sign-out below has rows to remove.
        TestSupport.scan(refresh);
        assertEquals(2, db.getServers().length);
        assertTrue(db.getFriends(DatabaseHelper.NOT_SELF_FILTER).length > 0);

        click(R.string.pref_plex_logout);
        // Sign-out is asynchronous; the test waits for the registration token to disappear before
        // checking the rest.
        TestSupport.waitFor(() -> pref(R.string.pref_plex_nuvue_token) == null);
        assertFalse(signedIn(R.string.pref_plex_login));
        assertNull(pref(R.string.pref_plex_auth_token));
        assertNull(pref(R.string.pref_plex_password));
        // A sum of zero proves that servers, friends and sections were all cleared.
        assertEquals(0, db.getServers().length + db.getFriends(null).length + db.getSections(null).length);
        assertTrue(registered("plex").isEmpty());
        // The old token must also be dead remotely: fetching servers with it has to throw with the
        // invalid-token message.
        try {
            PlexConnector.getInstance(settings).fetchPlexServers(token, new Date());
            fail("the token still works at plex.tv");
        } catch (Exception expected) {
            assertEquals(settings.getString(R.string.invalid_authorization_token), expected.getMessage());
        }
    }

    @Test
    public void embyConnectSignInRegistersAndSignOutClearsAll() throws Exception {
        open();
        // the password's & / ! are escaped before it is hashed
        signIn(R.string.pref_mediabrowser_login, R.string.pref_mediabrowser_auth_token, "erin", "glass&harbour/2", "glass&harbour/2!");
        String token = pref(R.string.pref_mediabrowser_auth_token);
        // This flow mirrors the Plex test, with user id 5302 on Emby Connect.
        assertEquals("5302", servers.tokenUser(token));
        assertEquals("erin@example.test", pref(R.string.pref_mediabrowser_email));
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedService() != null);
        assertEquals(List.of("5302"), registered("mediabrowser"));
        assertNotNull(pref(R.string.pref_mediabrowser_nuvue_token));
        assertEquals(1, selfFriends(ServerType.MEDIABROWSER));
        Intent refresh = shadowOf(main).getNextStartedService();
        assertTrue(refresh.getBooleanExtra("REFRESH_MEDIABROWSER_SERVERS", false));
        TestSupport.scan(refresh);
        // This account yields one server with three sections, all of which sign-out must remove.
        assertEquals(1, db.getServers().length);
        assertEquals(3, db.getSections(null).length);

        click(R.string.pref_mediabrowser_logout);
        TestSupport.waitFor(() -> pref(R.string.pref_mediabrowser_nuvue_token) == null);
        assertFalse(signedIn(R.string.pref_mediabrowser_login));
        assertNull(pref(R.string.pref_mediabrowser_auth_token));
        // Here the stored user id must be removed as well as the token.
        assertNull(pref(R.string.pref_mediabrowser_userid));
        assertEquals(0, db.getServers().length + db.getFriends(null).length + db.getSections(null).length);
        assertTrue(registered("mediabrowser").isEmpty());
        try {
            ServerApi.getInstance(settings).getServers("5302", token, new Date());
            fail("the token still works at Emby Connect");
        } catch (Exception expected) {
            assertEquals(settings.getString(R.string.invalid_authorization_token), expected.getMessage());
        }
    }

    /** Signed in by the stored prefs, without a token to revoke: signing out is local and at once. */
    @Test
    public void signOutWithoutTokenIsLocal() throws Exception {
        // An empty token is stored, so there is nothing to revoke and both sign-outs should finish
        // without any dialog.
        account("");
        open();
        click(R.string.pref_plex_logout);
        click(R.string.pref_mediabrowser_logout);
        // Neither a progress dialog nor a prompt was shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(signedIn(R.string.pref_plex_login) || signedIn(R.string.pref_mediabrowser_login));
        assertNull(pref(R.string.pref_plex_username));
        assertNull(pref(R.string.pref_mediabrowser_userid));
        // The Plex screen's summary falls back to the not-signed-in text.
        assertEquals(settings.getString(R.string.not_signed_in),
                settings.settingsFragment.findPreference(settings.getString(R.string.pref_screen_plex)).getSummary());
    }

    /** When plex.tv or Emby Connect can't be reached, the user is offered the forced sign-out; cancel keeps the account. */
    @Test
    public void unreachableSignOutOffersForcedSignOut() throws Exception {
        account("t");
        open();
        // The current URL properties are saved so the finally block can put them back.
        String plexTv = System.getProperty("plex.tv.url"), connect = System.getProperty("emby.connect.url");
        // Both services are pointed at an address the test expects to be unreachable, so every
        // sign-out request fails.
        System.setProperty("plex.tv.url", "http://127.0.0.1:1/");
        System.setProperty("emby.connect.url", "http://127.0.0.1:1/service/");
        try {
            // Each account is signed out twice. Cancel comes first and must keep the account, so
            // the second pass prompts again. The positive button then forces the local sign-out.
            for (int key : new int[] {R.string.pref_plex_logout, R.string.pref_mediabrowser_logout}) {
                for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                    // The previous dialog is remembered, so the wait ends only on a new dialog and
                    // not while the progress dialog is still the latest.
                    Dialog before = ShadowDialog.getLatestDialog();
                    click(key);
                    TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
                    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
                    assertEquals(settings.getString(R.string.force_sign_out), shadowOf(prompt).getMessage());
                    // The account is still signed in while the prompt is showing, including after
                    // an earlier cancel.
                    assertTrue(signedIn(key == R.string.pref_plex_logout ? R.string.pref_plex_login : R.string.pref_mediabrowser_login));
                    prompt.getButton(button).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        } finally {
            // Restored even when an assertion fails, so later tests reach their usual addresses.
            System.setProperty("plex.tv.url", plexTv);
            System.setProperty("emby.connect.url", connect);
        }
        // After both forced sign-outs, the login flags and tokens are cleared.
        assertFalse(signedIn(R.string.pref_plex_login) || signedIn(R.string.pref_mediabrowser_login));
        assertNull(pref(R.string.pref_plex_auth_token));
        assertNull(pref(R.string.pref_mediabrowser_auth_token));
    }
}
