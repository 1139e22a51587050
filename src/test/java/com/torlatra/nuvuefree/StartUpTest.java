/*
 * Launches MainActivity with settings preset in the default SharedPreferences, then checks what
 * the start-up threads leave behind: the stored version code, tokens, the changelog dialog, the
 * scanner start, the self friend rows, and the identities the local API recorded. launch blocks
 * until the start-up thread classes tied to that activity have exited. identity searches the API's
 * recorded identities, and self reads the single self row per server type. Tests that aim the app
 * at another API swap the nuvue.api.url system property and restore it in finally.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start-up account check: version bookkeeping, the self friend rows and the identity registrations. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends TestSupport {
    /**
     * These are the same default preferences the app reads, so a commit here is what the activity
     * sees on start.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Waits until no thread of the given classes that the activity started is left running. */
    static void finished(MainActivity activity, Class<?>... threads) throws InterruptedException {
        // Each poll walks all live threads. A thread counts only if its class is one of those
        // given and its activity field holds this very activity, so threads left from an earlier
        // launch in the same test do not block. A listed class without a declared activity field
        // fails the test through the AssertionError.
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> {
            try {
                return Arrays.asList(threads).contains(t.getClass()) && t.getClass().getDeclaredField("activity").get(t) == activity;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }));
        // A last idle runs whatever the threads posted just before they exited.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finished(activity, PlexLoginThread.class, PlexTokenRegistrationThread.class, RegisterIdentityThread.class, InitWaitThread.class);
        return activity;
    }

    JSONObject identity(String serverType, String userId) throws Exception {
        // Linear scan over the API's nuvue.identities, returning the first entry matching both
        // serverType and userId, or null. Callers then call getString on the result, so a missing
        // identity surfaces as a NullPointerException.
        for (int i = 0; i < servers.data.getJSONObject("nuvue").getJSONArray("identities").length(); i++) {
            JSONObject id = servers.data.getJSONObject("nuvue").getJSONArray("identities").getJSONObject(i);
            if (id.getString("serverType").equals(serverType) && id.getString("userId").equals(userId)) return id;
        }
        return null;
    }

    SharedUser self(ServerType type) {
        // Asserting exactly one row makes a missing or duplicated self row fail here rather than
        // in the caller.
        SharedUser[] rows = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getFriends(DatabaseHelper.SELF_FILTER, type, null);
        assertEquals(1, rows.length);
        return rows[0];
    }

    SharedPreferences.Editor signedIn() {
        // Returns the editor uncommitted, so callers add their own keys and write everything with
        // a single commit().
        return prefs.edit().putBoolean("pref_plex_login", true).putString("pref_plex_username", "alice").putString("pref_plex_password", "harbour-lights")
                .putBoolean("pref_mediabrowser_login", true).putString("pref_mediabrowser_username", "dana").putString("pref_mediabrowser_userid", "5301");
    }

    @Test
    public void upgradeFetchesProfileRegistersBothAccountsAndShowsChangelog() throws Exception {
        // The stored version code 30 is below the 46 the run leaves, so this start counts as an
        // upgrade.
        signedIn().putInt("pref_version_code", 30).commit();
        MainActivity activity = launch();

        // get(0) requires the changelog to be the first dialog shown.
        AlertDialog changelog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.changelog), shadowOf(changelog).getTitle());
        assertEquals(46, prefs.getInt("pref_version_code", 0));
        // getNextStartedService pops the first recorded service start; here it must be the
        // scanner.
        assertEquals(MediaServerScanner.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // No email was preset, so this value came from the profile fetched with the saved username
        // and password.
        assertEquals("alice@example.test", prefs.getString("pref_plex_email", null));
        String gcm = prefs.getString("pref_gcm_reg_id", null);
        JSONObject plex = identity("plex", "11"), emby = identity("mediabrowser", "5301");
        assertEquals(plex.getString("authToken"), prefs.getString("pref_plex_nuvue_token", null));
        assertEquals(emby.getString("authToken"), prefs.getString("pref_mediabrowser_nuvue_token", null));
        // Both registrations carry the one GCM id the app stored.
        assertEquals(gcm, plex.getString("gcmRegId"));
        assertEquals(gcm, emby.getString("gcmRegId"));
        assertEquals(1024, plex.getLong("licenseType"));
        // The Plex user id 11 was never preset; the self row took it from the fetched profile.
        assertEquals("11", self(ServerType.PLEX).userId);
        assertEquals("5301", self(ServerType.MEDIABROWSER).userId);
        // No toast means no start-up step reported an error.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void versionGroupingAndScanOnOpen() throws Exception {
        String token = "kept-token";
        // The whole Plex profile and a token are preset, the last scan was one minute ago, and the
        // version code is 40.
        prefs.edit().putBoolean("pref_plex_login", true).putString("pref_plex_username", "alice").putString("pref_plex_userid", "11")
                .putString("pref_plex_email", "alice@example.test").putString("pref_plex_avatar", "a.png").putString("pref_plex_nuvue_token", token)
                .putString("pref_grouping", "server").putBoolean("pref_scan_on_open", true).putLong("pref_last_scan", System.currentTimeMillis() - 60000)
                .putInt("pref_version_code", 40).commit();
        MainActivity activity = launch();
        // Only the changelog is shown. The count is still 1 after the second launch, because by
        // then the version code is current.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // With the last scan one minute old, scan-on-open starts nothing.
        assertNull(shadowOf(activity).getNextStartedService());
        // The old pref_grouping value is carried over to pref_notification_grouping.
        assertEquals("server", prefs.getString("pref_notification_grouping", null));
        assertEquals("alice@example.test", self(ServerType.PLEX).email);
        // The preset token is replaced during this start.
        assertNotEquals(token, prefs.getString("pref_plex_nuvue_token", null));

        token = prefs.getString("pref_plex_nuvue_token", null);
        // Moving the last scan to six minutes ago makes the next launch start the scanner, so the
        // threshold lies between 60 and 360 seconds.
        prefs.edit().putLong("pref_last_scan", System.currentTimeMillis() - 360000).commit();
        activity = launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(MediaServerScanner.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The second launch keeps the token saved by the first.
        assertEquals(token, prefs.getString("pref_plex_nuvue_token", null));
    }

    @Test
    public void failedProfileAndRegistrationStillReleaseTheUpgrade() throws Exception {
        // The wrong password makes the profile fetch fail, and version 45 still marks an upgrade.
        signedIn().putString("pref_plex_password", "wrong").putInt("pref_version_code", 45).commit();
        String api = System.getProperty("nuvue.api.url");
        // Nothing listens on loopback port 1, so every identity registration gets a refused
        // connection.
        System.setProperty("nuvue.api.url", "http://127.0.0.1:1/api/");
        try {
            launch();
        } finally {
            System.setProperty("nuvue.api.url", api);
        }
        // Exactly one toast appears, and it is the Emby registration error; the failed profile
        // fetch shows none of its own.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_registering_mb_identity), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // Since the profile fetch failed, no Plex user id was stored.
        assertNull(prefs.getString("pref_plex_userid", null));
        assertNull(prefs.getString("pref_mediabrowser_nuvue_token", null));
    }

    @Test
    public void refusedEmbyRegistrationSavesNoToken() throws Exception {
        // the maker's API takes the Plex identity and refuses the Emby one
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler answers by request body: any body containing "mediabrowser" gets a 500, and
        // every other body gets a 200 with a fixed Plex token.
        api.createContext("/", x -> {
            byte[] out = "{\"status\":\"OK\",\"authToken\":\"plex-token\"}".getBytes();
            boolean emby = new String(x.getRequestBody().readAllBytes()).contains("mediabrowser");
            // A length of -1 sends no body; out.length sets the Content-Length of the JSON reply.
            x.sendResponseHeaders(emby ? 500 : 200, emby ? -1 : out.length);
            if (!emby) x.getResponseBody().write(out);
            x.close();
        });
        // Port 0 on the loopback address picks a free port, which is read back when building the
        // URL.
        api.start();
        signedIn().commit();
        String url = System.getProperty("nuvue.api.url");
        System.setProperty("nuvue.api.url", "http://127.0.0.1:" + api.getAddress().getPort() + "/");
        try {
            // refreshLoginTokens runs on this thread without an activity, so both prefs are
            // settled once it returns.
            Flags.getInstance(RuntimeEnvironment.getApplication()).refreshLoginTokens();
        } finally {
            System.setProperty("nuvue.api.url", url);
            api.stop(0);
        }
        assertEquals("plex-token", prefs.getString("pref_plex_nuvue_token", null));
        // The 500 leaves the Emby token unset, while the Plex token from the 200 reply is saved.
        assertNull(prefs.getString("pref_mediabrowser_nuvue_token", null));
    }
}
