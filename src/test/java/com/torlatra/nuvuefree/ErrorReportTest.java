/*
 * Produces a failed scan by storing Plex credentials with a wrong password. It then follows the
 * error notification into MainActivity and accepts the report dialog that appears. report()
 * returns the progress dialog shown while the report is sent. One test waits for that dialog to
 * close and reads the mail the test servers received. The other changes the SMTP port and expects
 * the failure toast and no new mail.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import javax.mail.internet.MimeMessage;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The error report: the scanner's error notification opens the report dialog, and Send mails the report. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends TestSupport {

    /** A scan that fails (wrong Plex password), then the activity its error notification opens. */
    @Before
    public void failedScan() throws Exception {
        // Written with commit so the values are in place before the scan reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_plex_login", true)
                .putString("pref_plex_username", "alice").putString("pref_plex_password", "wrong").commit();
        TestSupport.scan();
    }

    ProgressDialog report() {
        // The scan error is expected in notification id 0, titled with the scanning-error text.
        Notification error = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.error_scanning_servers), error.extras.getString(Notification.EXTRA_TITLE));
        // The notification's saved intent is replayed to open the activity, as a tap would.
        Intent intent = shadowOf(error.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_scanning_servers), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.incorrect_username_or_password), shadowOf(dialog).getMessage());
        // The positive button starts sending. Idling the looper lets the progress dialog appear,
        // so it becomes the latest dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sendMailsTheReport() throws Exception {
        ProgressDialog progress = report();
        // Sending is asynchronous, and the progress dialog closing marks its end.
        TestSupport.waitFor(() -> !progress.isShowing());
        MimeMessage mail = servers.mails()[0];
        assertEquals("[nuVue] Error report", mail.getSubject());
        assertEquals("error-reports@mail.example", mail.getAllRecipients()[0].toString());
        String body = (String) mail.getContent();
        assertTrue(body.contains(app.getString(R.string.incorrect_username_or_password)));
        // The body carries the stack trace, not only the error message.
        assertTrue(body.contains("at com.torlatra.nuvuefree.plex.PlexConnector.signIn"));
    }

    @Test
    public void unsentReportShowsTheFailureToast() throws Exception {
        // The current port is saved so the finally block can restore it.
        String port = System.getProperty("mail.smtp.port");
        // The mail count before the attempt, used to prove that no mail is added.
        int mails = servers.mails().length;
        System.setProperty("mail.smtp.port", "1");
        try {
            ProgressDialog progress = report();
            // Waits until the progress dialog has closed and the delivery-failure toast is the
            // latest one.
            TestSupport.waitFor(() -> !progress.isShowing() && app.getString(R.string.error_report_delivery_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("mail.smtp.port", port);
        }
        assertEquals(mails, servers.mails().length);
    }
}
