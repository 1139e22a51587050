/*
 * Shows the servers found by discovery. It queries the database with DISCOVERED_SERVERS_FILTER and
 * binds the cursor to a ServerAdapter marked disabled. The screen has an up button and shows the
 * no_servers message when the list is empty.
 */
package com.torlatra.nuvuefree;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ServerAdapter;

public class DiscoveredServersActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_view_layout);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		TextView emptyTextView = (TextView) findViewById(android.R.id.empty);
		emptyTextView.setText(R.string.no_servers);

		// The query runs on the main thread during onCreate; an empty cursor leaves the empty view
		// showing.
		Cursor cursor = dbHelper.queryServers(DatabaseHelper.DISCOVERED_SERVERS_FILTER);
		
		ServerAdapter serverAdapter = new ServerAdapter(this, cursor);
		serverAdapter.setDisabled(true);
		listView.setAdapter(serverAdapter);

	}

}
