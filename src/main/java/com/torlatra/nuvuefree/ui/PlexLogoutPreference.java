/*
 * Signs a Plex account out from a preferences screen: with a stored auth token it runs a
 * PlexLogoutThread behind a non-cancelable progress dialog, and without one it clears local state
 * at once through signOut.
 */
package com.torlatra.nuvuefree.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.ServerType;

import java.util.Date;

public class PlexLogoutPreference extends Preference
{
	ProgressDialog progressDialog = null;
	/**
	 * Set from preferences on each click while logged in, with an empty string as the default, so
	 * it is not null after such a click.
	 */
	String authToken = null;

	public PlexLogoutPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public void signOut()
	{
		DatabaseHelper cacheRepository;
		SharedPreferences.Editor editor;
		
		cacheRepository = DatabaseHelper.getInstance(getContext());
		editor = getSharedPreferences().edit();
		// Hands the cache repository a null server list for the PLEX type with the current time,
		// then removes the saved account keys; commit writes synchronously before persistBoolean
		// stores true under this preference's key.
		cacheRepository.syncServers(null, ServerType.PLEX, new Date(), false);
		editor.putBoolean(getContext().getString(R.string.pref_plex_login), false);
		editor.remove(getContext().getString(R.string.pref_plex_username));
		editor.remove(getContext().getString(R.string.pref_plex_email));
		editor.remove(getContext().getString(R.string.pref_plex_userid));
		editor.remove(getContext().getString(R.string.pref_plex_password));
		editor.remove(getContext().getString(R.string.pref_plex_auth_token));
		editor.commit();
		persistBoolean(true);		
	}
	
	@Override
	protected void onClick()
	{
		SharedPreferences prefs;
		Thread thread;
		
		prefs = getSharedPreferences();
		// Nothing happens unless the login flag is set.
		if (prefs.getBoolean(getContext().getString(R.string.pref_plex_login), false))
		{
			this.authToken = prefs.getString(getContext().getString(R.string.pref_plex_auth_token), "");
			if (!this.authToken.isEmpty())
			{
				thread = new PlexLogoutThread(this);
				this.progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.signing_out) + "...", true, false);
				thread.start();
			}
			else
				signOut();
		}
	}

}
