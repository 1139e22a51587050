/*
 * Lists the cached series for one server kind through a CheckboxAdapter, and lets the menu mark
 * all of them monitored or unmonitored at once. The kind comes from the intent extras: PLEX_SERIES
 * is checked first, then MEDIABROWSER_SERIES. If neither is set, seriesSource stays null and null
 * is passed to the queries. Each menu action writes through setSeriesMonitoredWhere, raises the
 * filters-changed preference for the matching kind, and requeries with reloadSeries.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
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

import com.torlatra.nuvuefree.cache.CheckboxAdapter;
import com.torlatra.nuvuefree.cache.DatabaseHelper;

/**
 * Displays a list of series and whether each one is monitored.
 */
public class SelectSeriesActivity extends AppCompatActivity {

    DatabaseHelper dbHelper = null;

    private CheckboxAdapter seriesAdapter = null;
    private boolean isPlexSeries = false;
    private boolean isMediaBrowserSeries = false;
    /**
     * Assigned once in onCreate and used by every query and bulk update, so the list and the menu
     * actions always refer to the same source.
     */
    private String seriesSource = null;

    /**
     * If neither series flag is set, no key is written and the commit stores nothing new.
     */
    final void markFiltersChanged() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (isPlexSeries) {
            editor.putBoolean(getString(R.string.pref_plex_filters_changed), true);
        } else if (isMediaBrowserSeries) {
            editor.putBoolean(getString(R.string.pref_mediabrowser_filters_changed), true);
        }
        editor.commit();
    }

    /**
     * Reloads the list of series from the cache.
     */
    public void reloadSeries() {
        // Guards against calls made before onCreate has built the adapter.
        if (seriesAdapter != null) {
            Cursor mCursor = dbHelper.querySeries(seriesSource);
            seriesAdapter.changeCursor(mCursor);
            seriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        isPlexSeries = intent.getBooleanExtra("PLEX_SERIES", false);
        isMediaBrowserSeries = intent.getBooleanExtra("MEDIABROWSER_SERIES", false);

        // If both extras are true, the Plex branch wins and the MediaBrowser source is never used.
        if (isPlexSeries) {
            seriesSource = DatabaseHelper.PLEX_SERVER_FILTER;
        } else if (isMediaBrowserSeries) {
            seriesSource = DatabaseHelper.MEDIABROWSER_SERVER_FILTER;
        }

        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.list_view_layout);

        // Get a reference to the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Enable the up button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get list view and set its empty view
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new SeriesItemClickListener(this));

        // Set empty text
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText(R.string.no_series);

        // Get series data
        dbHelper = DatabaseHelper.getInstance(this);
        // The cursor goes straight to the adapter; reloadSeries later swaps it for a fresh one
        // through changeCursor.
        Cursor mCursor = dbHelper.querySeries(seriesSource);
        seriesAdapter = new CheckboxAdapter(this, mCursor);
        listView.setAdapter(seriesAdapter);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_select_series, menu);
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
                // Updates every series for the current source in one call, then flags the change
                // and redraws the list.
                dbHelper.setSeriesMonitoredWhere(seriesSource, true);
                markFiltersChanged();
                reloadSeries();
                break;

            case R.id.menu_disable_all:
                dbHelper.setSeriesMonitoredWhere(seriesSource, false);
                markFiltersChanged();
                reloadSeries();
                break;

            default:
                handled = false;
                break;
        }

        // Returns true for the two handled items; other items go to the superclass.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

} // end SelectSeriesActivity
