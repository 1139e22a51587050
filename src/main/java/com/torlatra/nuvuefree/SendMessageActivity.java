/*
 * Lets the user choose a recipient group from a spinner, tick individual recipients, and send a
 * message on a background thread. onCreate builds the spinner, offering only library owners in
 * SHARED_ONLY mode. It shows the email-all checkbox only when a GCM registration id is stored. It
 * then either starts LoadRecipientsThread behind a progress dialog or, when restored, marks the
 * recipients loaded and calls updateRecipients at once. updateRecipients fills friends and the
 * parallel selectedFlags array. The click listeners and menu actions read and change those arrays.
 * A friend passed in as FRIEND_ID is preselected on the first fill only.
 */
package com.torlatra.nuvuefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.plex.PlexConnector;

import java.util.ArrayList;

/**
 * Sends an instant message to the selected users.
 */
public class SendMessageActivity extends AppCompatActivity {

    Activity activity = null;
    SharedPreferences preferences = null;
    DatabaseHelper dbHelper = null;
    PlexConnector friendManager = null;
    ListView recipientsList = null;
    /**
     * True when the stored GCM registration id is non-empty. It decides whether the email-all
     * checkbox is offered at all.
     */
    boolean hasGcmRegistration = false;
    /**
     * Gate for updateRecipients; it is false until set to true, as onCreate does when restoring.
     */
    boolean recipientsLoaded = false;
    /**
     * Looked up once from the FRIEND_ID extra and cleared at the end of the first
     * updateRecipients.
     */
    SharedUser preselectedFriend = null;
    Spinner recipientsSpinner = null;
    CheckBox emailAllCheckBox = null;
    String selectedRecipientType = null;
    /**
     * friends and selectedFlags are parallel: selectedFlags[pos] is whether friends[pos] is
     * ticked, and both are replaced together whenever the spinner selection is applied.
     */
    SharedUser[] friends = null;
    boolean[] selectedFlags = null;
    String pendingMessage = null;
    ArrayList<SharedUser> selectedFriends = null;
    ArrayList<SharedUser> allFriends = null;
    ProgressDialog progressDialog = null;

    /**
     * Returns early until recipientsLoaded is set, so calls made before loading finishes do
     * nothing. Each call rebuilds the adapter and resets every tick from scratch, so ticks made
     * under one spinner entry are lost when switching entries.
     */
    final void updateRecipients() {
        if (!recipientsLoaded) {
            return;
        }

        boolean defaultSelected = false;

        selectedRecipientType = recipientsSpinner.getSelectedItem().toString();
        // Owners start unselected. Users start all selected when no friend was preselected; with a
        // preselected friend, only that friend starts ticked.
        if (selectedRecipientType.equals(getString(R.string.shared_library_owners))) {
            defaultSelected = false;
            friends = dbHelper.getFriends(DatabaseHelper.NOT_SELF_FILTER,
                    ServerType.UNKNOWN, OwnershipFilter.THEIRS);
        } else if (selectedRecipientType.equals(getString(R.string.shared_library_users))) {
            defaultSelected = (preselectedFriend == null);
            friends = dbHelper.getFriends(DatabaseHelper.NOT_SELF_FILTER,
                    ServerType.UNKNOWN, OwnershipFilter.OWN);
        } else {
            // An unrecognized spinner entry leaves friends null, which leads to the error toast
            // and finish below.
            friends = null;
            selectedFlags = null;
        }

        if (friends != null) {
            RecipientAdapter friendsListAdapter = new RecipientAdapter(
                    this, getBaseContext(), R.layout.friend_row_layout, friends);

            // Initialize the selected friends based on the default selection
            // state, except for the preselected user, who is always selected.
            int preselectedPos = -1;

            // For example, with 3 users and a preselected friend at position 1 and defaultSelected
            // false, the flags are false, true, false and preselectedPos is 1.
            selectedFlags = new boolean[friends.length];
            for (int pos = 0; pos < friends.length; pos += 1) {
                if ((preselectedFriend != null) && (friends[pos].rowId == preselectedFriend.rowId)) {
                    selectedFlags[pos] = true;
                    preselectedPos = pos;
                } else {
                    selectedFlags[pos] = defaultSelected;
                }
            }

            // Show the recipients
            recipientsList.setAdapter(friendsListAdapter);

            // Maybe set the preselected item in the UI
            if (preselectedPos != -1) {
                // Scrolls only when the preselected row is off screen. If it is above, it becomes
                // the first row. If it is below, the list is moved down by the visible span; for
                // example, with rows 0 to 7 visible and preselectedPos 12, the selection becomes
                // 12 - 7 = 5.
                int firstVisible = recipientsList.getFirstVisiblePosition();
                int lastVisible = recipientsList.getLastVisiblePosition();

                if (preselectedPos < firstVisible) {
                    recipientsList.setSelection(preselectedPos);
                } else if (preselectedPos > lastVisible) {
                    recipientsList.setSelection(preselectedPos - (lastVisible - firstVisible));
                }
            }

            // With no recipients, the message box and send button are hidden, leaving only the
            // empty view.
            if (friends.length > 0) {
                // Only show this checkbox with a messaging registration and a recipient with a
                // license type set
                findViewById(R.id.check_email_all).setVisibility(View.GONE);
                for (SharedUser friend : friends) {
                    // A non-zero licenseType on any recipient is what makes the email-all checkbox
                    // show, when messaging is registered.
                    if (hasGcmRegistration && friend.licenseType != 0) {
                        findViewById(R.id.check_email_all).setVisibility(View.VISIBLE);
                        break;
                    }
                }

                findViewById(R.id.edit_message).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_send).setVisibility(View.VISIBLE);

                // The soft keyboard is forced open only when the message field actually took
                // focus.
                if (findViewById(R.id.edit_message).requestFocus()) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            } else {
                findViewById(R.id.check_email_all).setVisibility(View.GONE);
                findViewById(R.id.edit_message).setVisibility(View.GONE);
                findViewById(R.id.btn_send).setVisibility(View.GONE);
            }
        } else {
            // Finishing the activity is the only handling for an unknown recipient type.
            Toast.makeText(activity, R.string.error_getting_friends_list, Toast.LENGTH_SHORT).show();
            activity.finish();
        }

        // Clearing it means later spinner changes fall back to the default selection and no longer
        // scroll to that friend.
        if (preselectedFriend != null) {
            preselectedFriend = null;
        }

    }

    /**
     * The dialog is shown before the thread starts and is kept in the field, so the thread's work
     * runs behind a non-cancelable dialog.
     */
    final void sendMessage() {
        SendMessageThread sendMessageThread = new SendMessageThread(this);

        progressDialog = ProgressDialog.show(
                this, "", (getString(R.string.sending_message) + "..."),
                true, false);

        sendMessageThread.start();
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // 0 is the default when the extra is missing, and only positive ids are looked up. A null
        // result from getFriend behaves the same as no preselection.
        long preselectId = intent.getLongExtra("FRIEND_ID", 0);
        ArrayList recipientTypes = new ArrayList();

        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_send_message);

        // Get a reference to the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Enable the up button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get list view control
        recipientsList = (ListView) findViewById(android.R.id.list);
        recipientsList.setEmptyView(findViewById(android.R.id.empty));
        recipientsList.setOnItemClickListener(new RecipientClickListener(this));

        // Set empty text
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText(R.string.no_friends);

        activity = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dbHelper = DatabaseHelper.getInstance(this);
        friendManager = PlexConnector.getInstance(this);

        // Check whether a GCM registration id is stored
        hasGcmRegistration = !preferences.getString(getString(R.string.pref_gcm_reg_id), "").isEmpty();

        selectedFriends = new ArrayList();
        allFriends = new ArrayList();

        // See if we need to preselect a user
        if (preselectId > 0) {
            preselectedFriend = dbHelper.getFriend(preselectId);
        }

        recipientsSpinner = (Spinner) findViewById(R.id.spinner_recipients);

        // The owners entry is always present and always first; the users entry is added only
        // outside SHARED_ONLY mode.
        if (DisplayHelper.cacheMode == FilterMode.SHARED_ONLY) {
            recipientTypes.add(getString(R.string.shared_library_owners));
        } else {
            recipientTypes.add(getString(R.string.shared_library_owners));
            recipientTypes.add(getString(R.string.shared_library_users));
        }

        ArrayAdapter<String> recipientsAdapter = new ArrayAdapter(
                this, android.R.layout.simple_spinner_item, recipientTypes);
        recipientsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recipientsSpinner.setAdapter(recipientsAdapter);
        recipientsSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

        emailAllCheckBox = (CheckBox) findViewById(R.id.check_email_all);

        // The checkbox starts from the stored pref_message_email_all value, which defaults to
        // false. Without a registration it is hidden from the start.
        if (hasGcmRegistration) {
            emailAllCheckBox.setChecked(
                    preferences.getBoolean(getString(R.string.pref_message_email_all), false));
            emailAllCheckBox.setOnClickListener(new EmailAllClickListener(this));
        } else {
            emailAllCheckBox.setVisibility(View.GONE);
        }

        // Set the click listener on the 'Send' button
        findViewById(R.id.btn_send).setOnClickListener(new SendClickListener(this));

        // A fresh start loads recipients in the background. A recreation assumes the cache already
        // holds them and fills the list straight away.
        if (savedInstanceState == null) {
            // Load the friends list in the background
            LoadRecipientsThread loadRecipientsThread = new LoadRecipientsThread(this);

            progressDialog = ProgressDialog.show(
                    this, "", (getString(R.string.getting_friends_list) + "..."),
                    true, false);

            loadRecipientsThread.start();
        } else {
            recipientsLoaded = true;

            updateRecipients();
        }
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_send_message, menu);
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
                // selectedFlags is null until recipients have been loaded, so the menu does
                // nothing before then. Only the flags change; the adapter is told to redraw the
                // checkboxes.
                if (selectedFlags != null) {
                    for (int pos = 0; pos < selectedFlags.length; pos += 1) {
                        selectedFlags[pos] = true;
                    }

                    RecipientAdapter adapter = (RecipientAdapter) recipientsList.getAdapter();
                    adapter.notifyDataSetChanged();
                }
                break;

            case R.id.menu_disable_all:
                if (selectedFlags != null) {
                    for (int pos = 0; pos < selectedFlags.length; pos += 1) {
                        selectedFlags[pos] = false;
                    }

                    RecipientAdapter adapter = (RecipientAdapter) recipientsList.getAdapter();
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                handled = false;
                break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }
}
