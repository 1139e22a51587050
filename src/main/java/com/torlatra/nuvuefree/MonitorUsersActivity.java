/*
 * Lists the user's own friends that match MONITOR_USERS_FILTER through a FriendAdapter. Its menu
 * sets or clears the bit with value 4 in every such friend's notificationType. On a first start it
 * shows a blocking progress dialog and starts RefreshUsersThread; when restored, it builds the
 * adapter straight from the cache. Each menu change writes the database, raises the now-playing
 * filters-changed preference flag and then requeries through reloadFriends. The ListView, adapter
 * and dialog are held in fields so the other classes created here with this activity can reach
 * them.
 */
package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.FriendAdapter;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.plex.PlexConnector;

/**
 * Displays a list of the user's shared friends and their notification
 * settings.
 */
public class MonitorUsersActivity extends AppCompatActivity {

    SharedPreferences preferences = null;
    DatabaseHelper dbHelper = null;
    PlexConnector friendManager = null;
    ListView friendsList = null;
    FriendAdapter friendsAdapter = null;
    /**
     * Kept in a field rather than a local so the dialog shown in onCreate can be dismissed later.
     */
    ProgressDialog progressDialog = null;

    /**
     * Only ever writes true; nothing in this class clears the flag. commit() writes synchronously,
     * so the flag is stored before the list reloads.
     */
    final void markFiltersChanged() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(getString(R.string.pref_now_playing_filters_changed), true);
        editor.commit();
    }

    /**
     * Reloads the list of friends from the cache.
     */
    public void reloadFriends() {
        // On a first start onCreate leaves friendsAdapter null, so calls made before it is
        // assigned do nothing.
        if (friendsAdapter != null) {
            Cursor mCursor = dbHelper.queryFriends(DatabaseHelper.MONITOR_USERS_FILTER,
                    ServerType.UNKNOWN, OwnershipFilter.OWN);
            // Uses the same filter, server type and ownership as onCreate, so the reloaded list
            // holds the same set of friends with updated values.
            friendsAdapter.changeCursor(mCursor);
            friendsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.list_view_layout);

        // Get a reference to the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Enable the up button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get list view control
        friendsList = (ListView) findViewById(android.R.id.list);
        friendsList.setEmptyView(findViewById(android.R.id.empty));
        friendsList.setOnItemClickListener(new MonitorUserClickListener(this));

        // Set empty text
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText(R.string.no_nuvue_shared_friends);

        // Get friend data
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dbHelper = DatabaseHelper.getInstance(this);
        friendManager = PlexConnector.getInstance(this);

        // A null bundle means a fresh start, so the friends are fetched in the background. A
        // non-null bundle means a recreation, which reuses what is already in the cache.
        if (savedInstanceState == null) {
            RefreshUsersThread refreshUsersThread = new RefreshUsersThread(this);

            // Indeterminate and not cancelable, so the user cannot leave the dialog while the
            // thread runs.
            progressDialog = ProgressDialog.show(
                    this, "", (getString(R.string.getting_friends_list) + "..."),
                    true, false);

            refreshUsersThread.start();
        } else {
            Cursor mCursor = dbHelper.queryFriends(DatabaseHelper.MONITOR_USERS_FILTER,
                    ServerType.UNKNOWN, OwnershipFilter.OWN);
            friendsAdapter = new FriendAdapter(
                    getBaseContext(), mCursor, true, true, 4);
            friendsList.setAdapter(friendsAdapter);
        }
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_monitor_users, menu);
        return true;
    }

    /**
     * Processes action bar menu option selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_enable_all:
                // OR sets the bit without touching the others. For example, 1 becomes 5, and 5
                // stays 5, so repeating the action changes nothing.
                for (SharedUser friend : dbHelper.getFriends(DatabaseHelper.MONITOR_USERS_FILTER,
                        ServerType.UNKNOWN, OwnershipFilter.OWN)) {
                    dbHelper.setFriendNotificationType(friend.rowId,
                            (friend.notificationType | 4));
                }

                // Raised once, after all rows are written, and only when this menu changes
                // settings.
                markFiltersChanged();

                reloadFriends();
                break;

            case R.id.menu_disable_all:
                for (SharedUser friend : dbHelper.getFriends(DatabaseHelper.MONITOR_USERS_FILTER,
                        ServerType.UNKNOWN, OwnershipFilter.OWN)) {
                    // AND with the complement clears just that bit. For example, 5 becomes 1, and
                    // 1 stays 1.
                    dbHelper.setFriendNotificationType(friend.rowId,
                            (friend.notificationType & ~4));
                }

                markFiltersChanged();

                reloadFriends();
                break;

            default:
                handled = false;
                break;
        }

        // Returns true for the enable and disable items, and lets the superclass handle everything
        // else.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }
}
