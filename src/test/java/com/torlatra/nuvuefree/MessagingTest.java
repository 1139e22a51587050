/*
 * Fills the messages inbox through PushTest's push path with two user messages from the friend
 * whose PLEX user id is "12" and one broadcast. It then builds MessagingActivity and taps rows,
 * presses the read dialog's buttons and calls the toolbar menu's actions. After each step the
 * ListView count is checked against the rows DatabaseHelper.getMessages(null) returns, and the
 * main looper is idled wherever a click posts more work.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toolbar;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.NotificationMessage;
import com.torlatra.nuvuefree.cache.ServerType;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The messages inbox, filled by pushes: read, reply, delete. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends TestSupport {

    /**
     * Builds the row's view from the adapter and clicks it with the adapter's own item id, then
     * returns the newest alert dialog, which is the one this tap opened whenever the tap opens
     * one.
     */
    AlertDialog tap(MessagingActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void inbox() throws Exception {
        PushTest.signIn("carol", "quiet-valley");
        PushTest.userMessage("12", "Film night on Friday?", "1700000000");
        PushTest.userMessage("12", "Bring snacks", "1700000100");
        PushTest.push("type", "broadcast_message", "message", "Server maintenance tonight", "time", "1700000200");
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        DatabaseHelper db = activity.dbHelper;
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        // Runs the work queued on the main looper, so the toolbar menu read next reflects the
        // activity's setup.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_send_message).isVisible());

        // List positions follow the order of getMessages(null): tapping row 2 marks that entry
        // read and leaves index 1 unread.
        AlertDialog dialog = tap(activity, 2);
        assertTrue(db.getMessages(null)[2].isRead);
        assertFalse(db.getMessages(null)[1].isRead);
        // The neutral button starts SendMessageActivity with FRIEND_ID set to the row id of the
        // sender's friend entry.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(db.getFriendByUserId(ServerType.PLEX, "12").rowId, reply.getLongExtra("FRIEND_ID", 0));

        // By elimination row 0 is the broadcast: it offers no reply, and deleting it takes the
        // list from 3 rows to 2.
        dialog = tap(activity, 0);
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());

        // Only the message opened at row 2 is read, so deleting read messages leaves "Bring
        // snacks" alone in both the database and the list.
        menu.performIdentifierAction(R.id.menu_delete_read, 0);
        NotificationMessage[] left = db.getMessages(null);
        assertEquals(1, left.length);
        assertEquals("Bring snacks", left[0].message);
        assertEquals(1, list.getCount());
        menu.performIdentifierAction(R.id.menu_mark_all_read, 0);
        assertTrue(db.getMessages(null)[0].isRead);
        // Deleting everything empties the list and shows the android.R.id.empty view.
        menu.performIdentifierAction(R.id.menu_delete_all, 0);
        assertEquals(0, list.getCount());
        assertTrue(activity.findViewById(android.R.id.empty).isShown());
    }
}
