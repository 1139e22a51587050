package com.torlatra.nuvuefree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.plex.PlexConnector;

/**
 * Displays the available options to the user.
 */
public class SettingsActivity extends AppCompatActivity {

    SettingsFragment settingsFragment = null;
    SharedPreferences preferences = null;
    Flags signInManager = null;
    PlexConnector friendManager = null;
    ServerApi serverApi = null;
    DatabaseHelper dbHelper = null;

    /**
     * Processes results from activities started by this one and refreshes the
     * settings when they were handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the sign-in manager claims refresh the account preferences and summaries;
        // any other result is dropped.
        if (signInManager.onActivityResult(
                this, requestCode, resultCode, data)) {
            settingsFragment.updatePayItForward();
            settingsFragment.updateAllSummaries();
        }
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        // Created before the transaction so onActivityResult always has a fragment reference to
        // refresh.
        settingsFragment = new SettingsFragment();

        // Get common manager references
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The other managers are fetched here only to hold references for the activity and its
        // fragment.
        signInManager = Flags.getInstance(this);
        friendManager = PlexConnector.getInstance(this);
        serverApi = ServerApi.getInstance(this);
        dbHelper = DatabaseHelper.getInstance(this);

        // Set the title
        setTitle(R.string.menu_settings);

        // Set the toolbar (using the support library)
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add an up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show the preferences fragment
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, settingsFragment)
                .commit();
    }

} // end SettingsActivity
