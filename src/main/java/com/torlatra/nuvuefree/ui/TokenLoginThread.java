/*
 * Signs in through the connect service on a background thread, using the username and password
 * held by the preference. A complete reply is saved to shared preferences, the preference is
 * marked as logged in and the login dialog closes. Otherwise an error message is left on the
 * preference. The progress indicator is then dismissed, and any error is shown as a toast on the
 * UI thread, which also clears it.
 */
package com.torlatra.nuvuefree.ui;

import android.content.SharedPreferences;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.api.Authentication;

class TokenLoginThread extends Thread {
    final MediaBrowserLoginPreference preference;

    TokenLoginThread(MediaBrowserLoginPreference preference) {
        super();
        this.preference = preference;
    }

    @Override
    public void run() {
        Authentication authentication = null;
        try {
            // With no username no request is made and authentication stays null, which leads to
            // the user-info error below.
            if (preference.username != null) {
                authentication = preference.serverStore.authenticateConnect(preference.username, preference.password);
            }

            // Token, user name, email and user id must all be non-empty; display name and image
            // URL may be missing.
            if (authentication != null && authentication.accessToken != null && !authentication.accessToken.isEmpty() &&
                    authentication.userName != null && !authentication.userName.isEmpty() &&
                    authentication.email != null && !authentication.email.isEmpty() &&
                    authentication.userId != null && !authentication.userId.isEmpty()) {
                SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                editor.putBoolean(preference.activity.getString(R.string.pref_mediabrowser_login_connect), true);
                editor.putString(preference.activity.getString(R.string.pref_mediabrowser_username), authentication.userName);
                editor.putString(preference.activity.getString(R.string.pref_mediabrowser_displayname), authentication.displayName);
                editor.putString(preference.activity.getString(R.string.pref_mediabrowser_email), authentication.email);
                editor.putString(preference.activity.getString(R.string.pref_mediabrowser_userid), authentication.userId);
                editor.putString(preference.activity.getString(R.string.pref_mediabrowser_avatar), authentication.imageUrl);
                editor.putString(preference.activity.getString(R.string.pref_mediabrowser_password), preference.password);
                editor.putString(preference.activity.getString(R.string.pref_mediabrowser_auth_token), authentication.accessToken);
                editor.putBoolean(preference.activity.getString(R.string.pref_mediabrowser_logout), false);
                // commit writes synchronously, which this background thread can afford.
                editor.commit();

                // The preference's own boolean value records the logged-in state.
                preference.persistBoolean(true);

                preference.loginDialog.dismiss();
            } else {
                preference.errorMessage = preference.activity.getString(R.string.error_getting_user_info);
            }
        } catch (Exception e) {
            // An exception without a message falls back to the generic user-info error.
            preference.errorMessage = e.getMessage() != null ? e.getMessage()
                    : preference.activity.getString(R.string.error_getting_user_info);
        }

        preference.dismissProgress();

        if (preference.errorMessage != null) {
            preference.activity.runOnUiThread(new TokenLoginErrorToastRunnable(this));
        }
    }
}
