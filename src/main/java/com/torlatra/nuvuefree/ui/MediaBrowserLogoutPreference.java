/*
 * Signs a media browser account out from a preferences screen. A click does nothing unless the
 * login flag is set; otherwise it either clears local state at once through signOut or hands the
 * stored token, connect flag and user id to a LogoutThread behind a non-cancelable progress
 * dialog.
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

public class MediaBrowserLogoutPreference extends Preference
{
	ProgressDialog progressDialog = null;

	public MediaBrowserLogoutPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public void signOut()
	{
		DatabaseHelper cacheRepository;
		SharedPreferences.Editor editor;
		
		cacheRepository = DatabaseHelper.getInstance(getContext());
		editor = getSharedPreferences().edit();
		// Hands the cache repository a null server list for the MEDIABROWSER type with the current
		// time, before the stored account keys are removed.
		cacheRepository.syncServers(null, ServerType.MEDIABROWSER, new Date(), false);
		editor.putBoolean(getContext().getString(R.string.pref_mediabrowser_login), false);
		editor.remove(getContext().getString(R.string.pref_mediabrowser_login_connect));
		editor.remove(getContext().getString(R.string.pref_mediabrowser_username));
		editor.remove(getContext().getString(R.string.pref_mediabrowser_displayname));
		editor.remove(getContext().getString(R.string.pref_mediabrowser_userid));
		editor.remove(getContext().getString(R.string.pref_mediabrowser_email));
		editor.remove(getContext().getString(R.string.pref_mediabrowser_avatar));
		editor.remove(getContext().getString(R.string.pref_mediabrowser_password));
		editor.remove(getContext().getString(R.string.pref_mediabrowser_auth_token));
		// commit() writes synchronously, so the cleared keys are stored before persistBoolean
		// writes true under this preference's own key.
		editor.commit();
		persistBoolean(true);		
	}
	
	@Override
	protected void onClick()
	{
		SharedPreferences prefs;
		Thread thread;
		String userId;
		String authToken;
		boolean connectMode;
		
		prefs = getSharedPreferences();		
		// Null when no user id is saved; it is passed to the thread as it is.
		userId = prefs.getString(getContext().getString(R.string.pref_mediabrowser_userid), null);
		if (prefs.getBoolean(getContext().getString(R.string.pref_mediabrowser_login), false))
		{
			authToken = prefs.getString(getContext().getString(R.string.pref_mediabrowser_auth_token), "");
			connectMode = prefs.getBoolean(getContext().getString(R.string.pref_mediabrowser_login_connect), false);
			// A connect-mode login with an empty token is cleared locally without a thread, while
			// a non-connect login always goes through the thread, even with an empty token.
			if (connectMode && authToken.isEmpty())
				signOut();
			else
			{
				thread = new LogoutThread(this, connectMode, authToken, userId);
				progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.signing_out) + "...", true, false);
				thread.start();
			}
		}
	}
}
