package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.FriendAdapter;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.plex.PlexConnector;

/**
 * Displays a read-only list of the friends the user shares libraries with.
 */
public class SharedUsersActivity extends AppCompatActivity {

    SharedPreferences preferences = null;
    DatabaseHelper dbHelper = null;
    PlexConnector friendManager = null;
    ListView friendsList = null;
    FriendAdapter friendsAdapter = null;
    ProgressDialog progressDialog = null;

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

        // Set empty text
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText(R.string.no_nuvue_shared_friends);

        // Get friend data
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dbHelper = DatabaseHelper.getInstance(this);
        friendManager = PlexConnector.getInstance(this);

        // A fresh start syncs shared users in the background behind a progress dialog; on
        // recreation the cached rows are read directly.
        if (savedInstanceState == null) {
            // Load the friends list in the background
            SharedUsersSyncThread sharedUsersSyncThread = new SharedUsersSyncThread(this);

            progressDialog = ProgressDialog.show(
                    this, "", (getString(R.string.getting_friends_list) + "..."),
                    true, false);

            sharedUsersSyncThread.start();
        } else {
            // Lists only own friends that pass the license filter, the same rows the sync is
            // expected to refresh.
            Cursor mCursor = dbHelper.queryFriends(DatabaseHelper.LICENSE_1024_FILTER,
                    ServerType.UNKNOWN, OwnershipFilter.OWN);
            friendsAdapter = new FriendAdapter(
                    getBaseContext(), mCursor, false, false, 0);
            // The adapter is disabled and no click listener is set, so this list is read only.
            friendsAdapter.setDisabled(true);
            friendsList.setAdapter(friendsAdapter);
        }
    }

} // end SharedUsersActivity
