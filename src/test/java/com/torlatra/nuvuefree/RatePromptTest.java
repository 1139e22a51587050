/*
 * Checks when RatePrompt.maybeShowRatePrompt shows its dialog and what each button writes to the
 * private "promote" preferences, which hold launch_count, first_launch and do_not_disturb.
 * launched presets the counters so that the next call is the tenth launch, and prompt makes that
 * call and returns the latest dialog, which is null while none has been shown. Buttons are clicked
 * and the main looper idled before the stored values are read.
 */
package com.torlatra.nuvuefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.torlatra.rateprompt.RatePrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt: after 10 launches and 3 days, with Rate, Later and Never. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    static final long DAY = 86400000;
    SharedPreferences promote = RuntimeEnvironment.getApplication().getSharedPreferences("promote", Activity.MODE_PRIVATE);

    /** Nine launches so far, the first one the given time ago. */
    void launched(long ago) {
        // With 9 stored, the call under test counts the tenth launch.
        promote.edit().putLong("launch_count", 9).putLong("first_launch", System.currentTimeMillis() - ago).commit();
    }

    AlertDialog prompt(Activity activity) {
        RatePrompt.maybeShowRatePrompt(activity);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tenthLaunchAfterThreeDaysAsksAndRateOpensTheStore() throws Exception {
        TestSupport.freshApp();
        // Three days and one minute is just past the waiting time; building MainActivity counts
        // the launch and shows the prompt without prompt() being called.
        launched(3 * DAY + 60000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_rate_app), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.label_rate), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Rate starts a market URI for the app's package and sets do_not_disturb.
        assertEquals("market://details?id=com.torlatra.nuvuefree", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(promote.getBoolean("do_not_disturb", false));
    }

    @Test
    public void rateWithoutAStoreAppStillStopsAsking() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With activity checking on, starting an intent that no activity can handle throws, as on
        // a device without a store app; Rate must still set do_not_disturb.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launched(4 * DAY);
        prompt(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(promote.getBoolean("do_not_disturb", false));
    }

    @Test
    public void waitsForBothTenLaunchesAndThreeDays() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertNull(prompt(activity));
        // From empty preferences one call records launch 1 and sets first_launch to now.
        assertEquals(1, promote.getLong("launch_count", 0));
        assertTrue(System.currentTimeMillis() - promote.getLong("first_launch", 0) < DAY);
        // Ten launches but a minute short of three days: no prompt.
        launched(3 * DAY - 60000);
        assertNull(prompt(activity));
        // Four days but only the ninth launch gives no prompt; the following call is the tenth and
        // shows it.
        promote.edit().putLong("launch_count", 8).putLong("first_launch", System.currentTimeMillis() - 4 * DAY).commit();
        assertNull(prompt(activity));
        assertNotNull(prompt(activity));
    }

    @Test
    public void laterWaitsAgainNeverStopsForGood() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        launched(4 * DAY);
        AlertDialog dialog = prompt(activity);
        // Later resets launch_count to 0 and leaves do_not_disturb false, so the ten launches
        // start over.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(promote.getBoolean("do_not_disturb", false));
        assertEquals(0, promote.getLong("launch_count", -1));
        launched(4 * DAY);
        dialog = prompt(activity);
        // Never sets do_not_disturb and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(promote.getBoolean("do_not_disturb", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        launched(4 * DAY);
        RatePrompt.maybeShowRatePrompt(activity);
        // After Never, a tenth launch shows no third dialog and leaves launch_count at 9, so
        // counting stops as well.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(9, promote.getLong("launch_count", 0));
    }
}
