/*
 * Shows the cached messages from DatabaseHelper in a list through a MessageAdapter, and keeps that
 * list current while the activity is alive. onCreate queries the messages, binds the adapter and
 * registers the activity as a StatusListener, and onDestroy unregisters it. Each status callback
 * posts a RefreshMessagesRunnable to the UI thread unless suppressRefresh is set. The menu actions
 * set that flag around their own database change and requery, so callbacks that arrive in that
 * window post nothing. The options menu shows the send-message item only when the friends query
 * returns at least one row.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.MessageAdapter;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.StatusListener;

/**
 * Displays a list of received messages.
 */
public class MessagingActivity extends AppCompatActivity implements StatusListener {

    DatabaseHelper dbHelper = null;
    MessageAdapter messagesAdapter = null;
    /**
     * Set to true only inside onOptionsItemSelected, for the span of a database change plus
     * requery; refreshWhenIdle reads it to skip posting a refresh.
     */
    boolean suppressRefresh = false;

    /**
     * runOnUiThread lets the listener callbacks arrive on any thread while the list refresh itself
     * runs on the UI thread.
     */
    private void refreshWhenIdle() {
        if (!suppressRefresh) {
            runOnUiThread(new RefreshMessagesRunnable(this));
        }
    }

    /**
     * Started, finished and failed events are handled the same way: each one just requests a
     * refresh of the message list.
     */
    @Override
    public void onStarted() {
        refreshWhenIdle();
    }

    @Override
    public void onFinished() {
        refreshWhenIdle();
    }

    @Override
    public void onFailed() {
        refreshWhenIdle();
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_messaging);

        // Get a reference to the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Enable the up button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get list view control
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new MessageItemClickListener(this));

        // Set empty text
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText(R.string.no_messages);

        // Get message data
        dbHelper = DatabaseHelper.getInstance(this);
        // The same query is repeated after every menu action and handed to changeCursor, so the
        // list always reflects whatever queryMessages returns at that moment.
        Cursor mCursor = dbHelper.queryMessages();
        messagesAdapter = new MessageAdapter(this, mCursor);
        listView.setAdapter(messagesAdapter);

        // Registration comes last, once messagesAdapter is assigned, and onDestroy undoes it.
        dbHelper.addListener(this);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_messaging, menu);

        boolean isSendMessageVisible = false;
        Cursor mCursor;

        // In SHARED_ONLY mode only friends with THEIRS ownership count as possible recipients. In
        // other modes any non-self friend counts, which matches the recipient types
        // SendMessageActivity offers.
        if (DisplayHelper.cacheMode == FilterMode.SHARED_ONLY) {
            mCursor = dbHelper.queryFriends(DatabaseHelper.NOT_SELF_FILTER,
                    ServerType.UNKNOWN, OwnershipFilter.THEIRS);
        } else {
            mCursor = dbHelper.queryFriends(DatabaseHelper.NOT_SELF_FILTER);
        }

        // A null cursor is treated like an empty one, so the item stays hidden. The cursor is
        // closed here because only its row count is needed.
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                isSendMessageVisible = true;
            }

            mCursor.close();
        }

        menu.findItem(R.id.menu_send_message).setVisible(isSendMessageVisible);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops later status events from reaching this
        // activity.
        dbHelper.removeListener(this);
        super.onDestroy();
    }

    /**
     * Processes action bar menu option selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_send_message:
                startActivity(new Intent(this, SendMessageActivity.class));
                break;

            case R.id.menu_mark_all_read:
                // The flag stays set from before the database write until after the adapter has
                // the new cursor. Any status callback fired by the write in between is ignored,
                // because this case already requeries.
                suppressRefresh = true;

                dbHelper.markAllMessagesRead();

                messagesAdapter.changeCursor(dbHelper.queryMessages());
                messagesAdapter.notifyDataSetChanged();

                suppressRefresh = false;
                break;

            case R.id.menu_delete_read:
                suppressRefresh = true;

                dbHelper.deleteMessages(DatabaseHelper.READ_FILTER);

                messagesAdapter.changeCursor(dbHelper.queryMessages());
                messagesAdapter.notifyDataSetChanged();

                suppressRefresh = false;
                break;

            case R.id.menu_delete_all:
                suppressRefresh = true;

                dbHelper.deleteAllMessages();

                messagesAdapter.changeCursor(dbHelper.queryMessages());
                messagesAdapter.notifyDataSetChanged();

                suppressRefresh = false;
                break;

            default:
                handled = false;
                break;
        }

        // Returns true for the three handled items; any other item, including the up button, falls
        // through to the superclass.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }
}
