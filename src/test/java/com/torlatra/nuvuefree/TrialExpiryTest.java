/*
 * Checks the expiry notice MainActivity shows at start. Each test puts trial entries for DEVICE_ID
 * into the local API's nuvue.trials array, launches the activity, waits for ExpiryCheckThread to
 * exit, then checks the stored end time and the dialogs. The array is shared by the class and
 * emptied before each test.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The trial expiry notice: the update check at start asks the API for this device's trials. */
@RunWith(RobolectricTestRunner.class)
public class TrialExpiryTest extends TestSupport {
    static JSONArray trials;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void start() throws Exception {
        // This is the live array inside the server data, so puts and removes here change what the
        // API answers.
        trials = servers.data.getJSONObject("nuvue").getJSONArray("trials");
    }

    @Before
    public void fresh() throws Exception {
        while (trials.length() > 0) trials.remove(0);
    }

    MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartUpTest.finished(activity, ExpiryCheckThread.class);
        return activity;
    }

    long trial(long endsFromNow) throws Exception {
        // The end time is in epoch seconds, and the app stores it in milliseconds, which is why
        // the tests compare against ends * 1000.
        long ends = System.currentTimeMillis() / 1000 + endsFromNow;
        trials.put(new JSONObject().put("deviceId", TestSupport.DEVICE_ID).put("feature", 128).put("ends", ends));
        return ends;
    }

    @Test
    public void endedTrialShowsTheNoticeOnce() throws Exception {
        // The trial ended 60 s ago.
        long ends = trial(-60);
        MainActivity activity = launch();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pay_it_forward_expired), shadowOf(notice).getMessage());
        assertEquals(ends * 1000, prefs.getLong("pay_it_forward_trial", 0));
        // Pressing the positive button ends, in this environment, with the in-app purchase error
        // toast.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_initializing_iap), ShadowToast.getTextOfLatestToast());

        // The second launch adds no dialog, so the notice is shown only once.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noNoticeWhileTheTrialRunsOrWithoutOne() throws Exception {
        // The trial ends one day from now, so no dialog appears, but the end time is still stored.
        long ends = trial(86400);
        launch();
        assertEquals(ends * 1000, prefs.getLong("pay_it_forward_trial", 0));
        trials.remove(0);
        launch();
        // With no trial listed, the stored end time is reset to 0 rather than keeping the old one.
        assertEquals(0, prefs.getLong("pay_it_forward_trial", -1));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(prefs.getBoolean("pay_it_forward_expired", false));
    }
}
