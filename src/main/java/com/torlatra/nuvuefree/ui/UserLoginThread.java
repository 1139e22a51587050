/*
 * Signs in to a media browser server on a background thread, using either the user picked from the
 * list or a typed username, with the preference's password. After a complete authentication it
 * reads the server's system info with the new token and builds a Server from it. A server with a
 * local address has its login details saved and is synced into the account store. Each failure
 * leaves an error message that is later shown as a toast on the UI thread.
 */
package com.torlatra.nuvuefree.ui;

import android.content.SharedPreferences;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.api.Authentication;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;

import java.util.Date;

import org.json.JSONObject;

class UserLoginThread extends Thread {
    final MediaBrowserLoginPreference preference;

    UserLoginThread(MediaBrowserLoginPreference preference) {
        super();
        this.preference = preference;
    }

    @Override
    public void run() {
        try {
            Authentication authentication = null;

            // A picked user takes precedence and is sent with both name and id; a typed name is
            // sent without an id.
            if (preference.selectedUser != null) {
                authentication = preference.serverStore.authenticateByName(preference.serverUrl,
                        preference.selectedUser.name, preference.selectedUser.id, preference.password);
            } else if (preference.username != null) {
                authentication = preference.serverStore.authenticateByName(preference.serverUrl,
                        preference.username, null, preference.password);
            }

            // Unlike the connect login, email is not required here; token, user name and user id
            // must be non-empty.
            if (authentication != null && authentication.accessToken != null && !authentication.accessToken.isEmpty() &&
                    authentication.userName != null && !authentication.userName.isEmpty() &&
                    authentication.userId != null && !authentication.userId.isEmpty()) {
                JSONObject info = preference.serverStore.getSystemInfo(preference.serverUrl,
                        authentication.accessToken);

                if (info != null) {
                    Date now = new Date();
                    Server server = new Server(info, authentication.accessToken, now);
                    // A Server without a local address is reported as an incompatible server
                    // version, and nothing is saved.
                    if (server.localAddress != null && !server.localAddress.isEmpty()) {
                        SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                        // Stored as false here, where the connect sign-in stores true.
                        editor.putBoolean(preference.activity.getString(R.string.pref_mediabrowser_login_connect), false);
                        editor.putString(preference.activity.getString(R.string.pref_mediabrowser_username), authentication.userName);
                        editor.putString(preference.activity.getString(R.string.pref_mediabrowser_displayname), authentication.displayName);
                        editor.putString(preference.activity.getString(R.string.pref_mediabrowser_email), authentication.email);
                        editor.putString(preference.activity.getString(R.string.pref_mediabrowser_userid), authentication.userId);
                        editor.putString(preference.activity.getString(R.string.pref_mediabrowser_avatar), authentication.imageUrl);
                        editor.putString(preference.activity.getString(R.string.pref_mediabrowser_password), preference.password);
                        editor.putString(preference.activity.getString(R.string.pref_mediabrowser_auth_token), authentication.accessToken);
                        editor.putBoolean(preference.activity.getString(R.string.pref_mediabrowser_logout), false);
                        editor.commit();

                        preference.persistBoolean(true);

                        // syncServers gets a one-element array and the same timestamp the Server
                        // was built with.
                        preference.accountStore.syncServers(new Server[]{server}, ServerType.MEDIABROWSER, now, true);
                    } else {
                        preference.errorMessage = preference.activity.getString(R.string.incompatible_server_version);
                    }
                    // The dialog closes even when the server was rejected as incompatible; the
                    // error toast follows.
                    preference.loginDialog.dismiss();
                } else {
                    preference.errorMessage = preference.activity.getString(R.string.error_getting_server_info);
                }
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
            preference.activity.runOnUiThread(new UserLoginErrorToastRunnable(this));
        }
    }
}
