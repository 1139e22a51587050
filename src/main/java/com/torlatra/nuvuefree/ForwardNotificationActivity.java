/*
 * Lists friend rows with a non-empty email, queried with ServerType.UNKNOWN and
 * OwnershipFilter.OWN, and offers menu actions that set or clear the lowest bit of each friend's
 * notificationType. On a fresh start it shows a progress dialog and starts
 * ForwardNotificationSyncThread with this activity. After recreation it queries the database
 * directly and builds the FriendAdapter. refreshAdapter re-runs the same query and swaps the
 * cursor after a menu action changes the rows.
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
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.FriendAdapter;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.plex.PlexConnector;

public class ForwardNotificationActivity extends AppCompatActivity {
	
	/**
	 * These references are filled in onCreate and stay null before it runs.
	 */
	SharedPreferences preferences = null;
	DatabaseHelper friendStore = null;
	PlexConnector serverManager = null;
	
	ListView listView = null;
	FriendAdapter adapter = null;
	ProgressDialog progressDialog = null;
	
	/**
	 * When adapter is still null the call does nothing; changeCursor closes the previous cursor,
	 * so callers need not close it.
	 */
	public void refreshAdapter() {
		if(adapter != null) {
			Cursor cursor = friendStore.queryFriends("email IS NOT NULL AND email != ''", ServerType.UNKNOWN, OwnershipFilter.OWN);
			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.list_view_layout);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new ForwardNotificationItemClickListener(this));

		TextView emptyTextView = (TextView) findViewById(android.R.id.empty);
		emptyTextView.setText(R.string.no_non_nuvue_friends);


		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		friendStore = DatabaseHelper.getInstance(this);
		serverManager = PlexConnector.getInstance(this);
		
		if (savedInstanceState == null) {
			Thread syncThread= new ForwardNotificationSyncThread(this);

			// The dialog cannot be cancelled by the user, so it stays until code dismisses it
			// through the progressDialog field.
			progressDialog = ProgressDialog.show(this, "", getString(R.string.getting_friends_list)+"...", true, false);

			syncThread.start();	
		}
		else {
			Cursor cursor = friendStore.queryFriends("email IS NOT NULL AND email != ''", ServerType.UNKNOWN, OwnershipFilter.OWN);
			
			// Restore path: the list is rebuilt from rows already in the database, with no new
			// sync.
			adapter = new FriendAdapter(getBaseContext(), cursor, true, true, 1);
			
			listView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_forward_notifications, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_enable_all:
				
				for(SharedUser friend: friendStore.getFriends("email IS NOT NULL AND email != ''", ServerType.UNKNOWN, OwnershipFilter.OWN)) {
					int notificationType = friend.notificationType;
					
					// OR with 1 sets only the lowest bit and keeps the others; for example type 2
					// becomes 3, and a friend already at 3 stays 3.
					friendStore.setFriendNotificationType(friend.rowId, notificationType | 1);
				}
				
				refreshAdapter();
				
				break;

			case R.id.menu_enable_all_non_nuvue:
				
				// Same as enable-all, but the where clause is narrowed with LICENSE_NONE_FILTER.
				for(SharedUser friend: friendStore.getFriends("email IS NOT NULL AND email != '' AND " + DatabaseHelper.LICENSE_NONE_FILTER, ServerType.UNKNOWN, OwnershipFilter.OWN)) {
					int notificationType = friend.notificationType;
					
					friendStore.setFriendNotificationType(friend.rowId, notificationType | 1);
				}
				
				refreshAdapter();
				
				break;
				
			case R.id.menu_disable_all:
				
				for(SharedUser friend: friendStore.getFriends("email IS NOT NULL AND email != ''", ServerType.UNKNOWN, OwnershipFilter.OWN)) {
					int notificationType = friend.notificationType;
					
					// AND with ~1 clears only the lowest bit; for example 3 becomes 2, and 2 stays
					// 2.
					friendStore.setFriendNotificationType(friend.rowId, notificationType & ~1);
				}
				
				refreshAdapter();
				
				break;
				
			default:
				handled = false;
				break;
		}
		// Handled ids return true; any other id goes to the superclass.
		return handled ? handled : super.onOptionsItemSelected(item);
	}
}
