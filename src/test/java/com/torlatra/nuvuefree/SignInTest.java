package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Signs in to the plex.tv and Emby Connect stand-ins through the app's own login settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends TestSupport {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SettingsActivity settings;

    AlertDialog open(int key) {
        settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.settingsFragment.findPreference(settings.getString(key)).performClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the login dialog and presses its login button; returns the error toast, if any. */
    String login(AlertDialog dialog, String user, String password) throws Exception {
        ShadowToast.reset();
        ((TextView) dialog.findViewById(R.id.username)).setText(user);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && dialog.isShowing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void plex() throws Exception {
        AlertDialog dialog = open(R.string.pref_plex_login);
        assertEquals(settings.getString(R.string.incorrect_username_or_password), login(dialog, "alice", "wrong"));
        assertNull(prefs.getString(settings.getString(R.string.pref_plex_auth_token), null));
        assertNull(login(dialog, "alice", "harbour-lights"));
        assertEquals("11", prefs.getString(settings.getString(R.string.pref_plex_userid), null));
        assertEquals("alice@example.test", prefs.getString(settings.getString(R.string.pref_plex_email), null));
        assertEquals(36, prefs.getString(settings.getString(R.string.pref_plex_auth_token), "").length());
    }

    @Test
    public void embyConnect() throws Exception {
        AlertDialog dialog = open(R.string.pref_mediabrowser_login);
        assertEquals(settings.getString(R.string.incorrect_username_or_password), login(dialog, "dana", "north&line/1"));
        assertNull(prefs.getString(settings.getString(R.string.pref_mediabrowser_auth_token), null));
        assertNull(login(dialog, "dana", "north&line/1!"));
        assertEquals("5301", prefs.getString(settings.getString(R.string.pref_mediabrowser_userid), null));
        assertEquals("dana@example.test", prefs.getString(settings.getString(R.string.pref_mediabrowser_email), null));
        assertEquals(36, prefs.getString(settings.getString(R.string.pref_mediabrowser_auth_token), "").length());
    }
}
