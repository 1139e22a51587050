/*
 * Login dialog preference that prefills the saved username and password, checks that both entered
 * values are non-empty, and then starts a PlexLoginThread behind a non-cancelable progress dialog.
 * showDialog installs this class as the login button's listener so a click does not close the
 * dialog by itself. The entered values, the progress dialog and lastError sit in package-visible
 * fields, and the thread is given this preference.
 */
package com.torlatra.nuvuefree.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.torlatra.nuvuefree.R;

public class PlexLoginPreference extends DialogPreference implements View.OnClickListener
{
	ProgressDialog progressDialog = null;
	String username;
	String password;
	String enteredUsername;
	String enteredPassword;
	String lastError = null;
	
	public PlexLoginPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setDialogLayoutResource(R.layout.dialog_plex_login);
		setNegativeButtonText(android.R.string.cancel);
		setPositiveButtonText(R.string.login);
		setDialogIcon(null);
	}
	
	@Override
	protected void onBindDialogView(View view)
	{
		// Fills both fields from the values onSetInitialValue loaded, which are empty strings when
		// nothing is saved.
		super.onBindDialogView(view);
		((EditText)view.findViewById(R.id.username)).setText(username);
		((EditText)view.findViewById(R.id.password)).setText(password);
	}

	@Override
	public void onClick(View view) 
	{
		InputMethodManager imm;
		EditText usernameField;
		EditText passwordField;
		Thread thread;

		imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		usernameField = (EditText)getDialog().findViewById(R.id.username);
		passwordField = (EditText)getDialog().findViewById(R.id.password);
		// Hides the keyboard for both fields before the progress dialog appears.
		imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		this.enteredUsername = usernameField.getText().toString();
		this.enteredPassword = passwordField.getText().toString();
		// Both values must be non-empty; a blank username or password shows a toast and starts no
		// thread, leaving the dialog open for another try.
		if (this.enteredUsername != null && !this.enteredUsername.isEmpty() && this.enteredPassword != null && !this.enteredPassword.isEmpty())
		{
			thread = new PlexLoginThread(this);
			this.progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.signing_in) + "...", true, false);
			thread.start();
		}
		else
			Toast.makeText(getContext(), R.string.enter_username_and_password, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{
		// Always false, whatever default the XML declares.
		return false;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		SharedPreferences prefs;
		
		prefs = getSharedPreferences();
		this.username = prefs.getString(getContext().getString(R.string.pref_plex_username), "");
		this.password = prefs.getString(getContext().getString(R.string.pref_plex_password), "");
	}
	
	@Override
	public void showDialog(Bundle state)
	{
		// The button exists only once super.showDialog has shown the dialog; replacing its
		// listener then makes a click run onClick instead of closing the dialog.
		super.showDialog(state);
		((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
	}

	@Override
	protected boolean persistBoolean(boolean value)
	{
		// Re-declared so classes in this package can call the otherwise protected method.
		return super.persistBoolean(value);
	}

}
