/*
 * Runs a multi-step sign-in from a preferences screen through chained dialogs. A click shows
 * either a list of sign-in methods or the connect login form, depending on
 * DisplayHelper.cacheMode; the other steps, server search, manual address entry, user list, and
 * local or connect login, are package-visible methods, and the listener and thread classes created
 * here each receive this preference. Fields hold the state those steps share: the dialogs, the
 * input views of whichever login dialog is current, loaded users and avatars, and credentials.
 * Each background step shows a non-cancelable progress dialog that dismissProgress closes.
 */
package com.torlatra.nuvuefree.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.FilterMode;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.api.User;

public class MediaBrowserLoginPreference extends Preference
{
	/**
	 * Null when the context is not an Activity; onClick then does nothing, since every dialog here
	 * is built on the activity.
	 */
	Activity activity = null;
	ServerApi serverStore = null;
	DatabaseHelper accountStore = null;
	private ProgressDialog progressDialog = null;

	// Server Variables
	AlertDialog serverDialog = null;
	TextView serverIpField = null;
	TextView serverPortField = null;
	String serverUrl = null;
	
	// Login Variables
	AlertDialog loginDialog = null;
	Spinner usernameSpinner = null;
	TextView usernameField = null;
	TextView passwordField = null;
	String username = null;
	String password = null;
	boolean connecting = false;
	
	User[] users = null;
	Bitmap[] userAvatars = null;
	User selectedUser = null;
	String authToken = null;
	String errorMessage = null;
	
	public MediaBrowserLoginPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.activity = context instanceof Activity ? (Activity)context : null;
		this.serverStore = ServerApi.getInstance(context);
		this.accountStore = DatabaseHelper.getInstance(context);
	}
	
	private void showLoginMethods()
	{
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(this.activity);
		builder.setItems(R.array.media_browser_login_methods, new LoginDialogClickListener(this));
		builder.setTitle(R.string.sign_in_method);
		builder.show();
	}
	
	final void searchForServer()
	{
		Thread thread;

		thread = new UserListLoadThread(this);
		// The dialog is indeterminate and cannot be cancelled by the user, so it stays up until
		// dismissProgress runs; it is assigned before the thread starts, so the field is already
		// set while the thread runs.
		this.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.searching_for_server) + "...", true, false);
		thread.start();
	}
	
	final void promptServerAddress()
	{
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		boolean createDialog;
		
		Toast.makeText(this.activity, R.string.unable_to_contact_server, Toast.LENGTH_SHORT).show();
		createDialog = false;
		// The server dialog is built once and reused, so an address typed earlier is still there
		// on a later prompt; createDialog records whether this call built it.
		if (this.serverDialog == null)
		{
			builder = new AlertDialog.Builder(this.activity);
			inflater = this.activity.getLayoutInflater();
			builder.setTitle(R.string.server_address_and_port);
			builder.setView(inflater.inflate(R.layout.dialog_mediabrowser_server, null));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, null);
			this.serverDialog = builder.create();
			createDialog = true;
		}
		// Views and buttons are looked up only after show(), because an AlertDialog creates its
		// content when first shown and findViewById and getButton return null before that.
		this.serverDialog.show();
		this.serverIpField = (TextView)this.serverDialog.findViewById(R.id.text_server_ip);
		this.serverPortField = (TextView)this.serverDialog.findViewById(R.id.text_server_port);
		// A default port of 8096 goes in only when the field is empty, so a port the user typed is
		// kept.
		if (this.serverPortField.getText().toString().isEmpty())
			this.serverPortField.setText(Integer.toString(8096));
		// Setting the positive button's click listener after show() replaces the dialog's
		// automatic dismiss, so the dialog stays open while the entry is handled; it is attached
		// once, when the dialog is built.
		if (createDialog)
			this.serverDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ServerAddressClickListener(this));
	}
	
	final void fetchUserList()
	{
		Thread thread;
		
		thread = new UserAvatarLoadThread(this);
		this.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.getting_user_list) + "...", true, false);
		thread.start();
	}
	
	final void showUserLogin()
	{
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		UserSpinnerAdapter userSpinnerAdapter;
		
		builder = new AlertDialog.Builder(this.activity);
		inflater = this.activity.getLayoutInflater();
		// The adapter receives the users and userAvatars arrays as they stand when this is called.
		userSpinnerAdapter = new UserSpinnerAdapter(this, this.activity, R.layout.user_spinner_layout, this.users, this.userAvatars);
		builder.setTitle(R.string.login);
		builder.setView(inflater.inflate(R.layout.dialog_mediabrowser_login, null));
		builder.setPositiveButton(R.string.login, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setNeutralButton(R.string.manual, new PromptDialogListener(this));
		this.loginDialog = builder.create();
		this.loginDialog.show();
		this.usernameSpinner = (Spinner)this.loginDialog.findViewById(R.id.spinner_username);
		this.passwordField = (TextView)this.loginDialog.findViewById(R.id.password);
		// Only one of usernameField and usernameSpinner is non-null at a time, matching the login
		// dialog shown last, so whichever is set identifies the current form.
		this.usernameField = null;
		this.usernameSpinner.setAdapter(userSpinnerAdapter);
		this.usernameSpinner.setOnItemSelectedListener(new UserSelectionListener(this));
		this.loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SelectedUserLoginClickListener(this));
	}
	
	final void showLocalLogin()
	{
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		
		builder = new AlertDialog.Builder(this.activity);
		inflater = this.activity.getLayoutInflater();
		builder.setTitle(R.string.login_local);
		builder.setView(inflater.inflate(R.layout.dialog_plex_login, null));
		builder.setPositiveButton(R.string.login, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		// Reads users.length, so users must be non-null here; the neutral button back to the user
		// list appears only when at least one user was loaded.
		if (this.users.length > 0)
			builder.setNeutralButton(R.string.users, new ConfirmDialogListener(this));
		this.loginDialog = builder.create();
		this.loginDialog.show();
		this.usernameField = (TextView)this.loginDialog.findViewById(R.id.username);
		this.passwordField = (TextView)this.loginDialog.findViewById(R.id.password);
		this.usernameSpinner = null;
		// Same keep-open pattern as the server dialog, with the login button wired after show() to
		// TokenLoginClickListener.
		this.loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new TokenLoginClickListener(this));
	}
	
	final void showConnectLogin()
	{
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		
		builder = new AlertDialog.Builder(this.activity);
		inflater = this.activity.getLayoutInflater();
		builder.setTitle(R.string.login_connect);
		builder.setView(inflater.inflate(R.layout.dialog_plex_login, null));
		builder.setPositiveButton(R.string.login, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		this.loginDialog = builder.create();
		this.loginDialog.show();
		this.usernameField = (TextView)this.loginDialog.findViewById(R.id.username);
		this.passwordField = (TextView)this.loginDialog.findViewById(R.id.password);
		this.usernameSpinner = null;
		// The connect form shares the local form's layout but sends its login button to
		// ServerLoginClickListener.
		this.loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ServerLoginClickListener(this));
	}
	
	final void signInLocal()
	{
		Thread thread;
		
		thread = new UserLoginThread(this);
		// The progress dialog is built on getContext() while its text comes from the activity; the
		// dialog is shown before the thread starts, as in the other background steps.
		this.progressDialog = ProgressDialog.show(getContext(), "", this.activity.getString(R.string.signing_in) + "...", true, false);

		thread.start();
	}
	
	final void signInRemote()
	{
		Thread thread;
		
		thread = new TokenLoginThread(this);
		this.progressDialog = ProgressDialog.show(getContext(), "", this.activity.getString(R.string.signing_in) + "...", true, false);
		thread.start();
	}
	
	final void dismissProgress()
	{
		// Clearing the field after dismissing makes a second call do nothing.
		if (this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}		
	}
	
	@Override
	protected void onClick() 
	{
		super.onClick();

		if (this.activity != null)
		{
			// In FULL cache mode the user first chooses a sign-in method; in any other mode the
			// connect login form opens directly.
			if (DisplayHelper.cacheMode == FilterMode.FULL)
				showLoginMethods();
			else
				showConnectLogin();
		}
	}

	/**
	 * Re-declared so classes in this package can call it; in Preference it is protected and
	 * otherwise reachable only from subclasses and its own package.
	 */
	@Override
	protected boolean persistBoolean(boolean value)
	{
		return super.persistBoolean(value);
	}

}
