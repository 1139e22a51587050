/*
 * Signs the user out on a background thread, either through the connect service with the stored
 * token or against the one stored media browser server. It then dismisses and nulls the progress
 * dialog that it shares with the preference. On success it calls signOut on the preference; on
 * failure it posts a sign-out prompt to the UI thread, but only when the preference's context is
 * an activity.
 */
package com.torlatra.nuvuefree.ui;

import android.app.Activity;
import android.content.Context;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Server;

class LogoutThread extends Thread {
    final MediaBrowserLogoutPreference preference;
    private final boolean connectMode;
    private final String authToken;
    private final String userId;

    LogoutThread(MediaBrowserLogoutPreference preference, boolean connectMode, String authToken, String userId) {
        super();
        this.preference = preference;
        this.connectMode = connectMode;
        this.authToken = authToken;
        this.userId = userId;
    }

    @Override
    public void run() {
        boolean logoutSuccessful = false;
        ServerApi serverApi = ServerApi.getInstance(preference.getContext());
        if (connectMode) {
            logoutSuccessful = serverApi.logoutConnect(authToken);
        } else {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(preference.getContext());
            Server[] servers = dbHelper.getServers(DatabaseHelper.MEDIABROWSER_TYPE_FILTER);
            // Without exactly one stored server there is nothing to sign out from
            if (servers.length == 1) {
                Server server = servers[0];
                // A session for the user must be open before the server logout, and it is released
                // after any logout attempt; if the session cannot be opened, the logout counts as
                // failed.
                if (serverApi.openSession(server, userId, false, null)) {
                    logoutSuccessful = serverApi.logoutServer(server);
                    serverApi.releaseSession(server);
                }
            } else {
                // Zero or several stored servers count as success, so signOut still runs.
                logoutSuccessful = true;
            }
        }
        if (preference.progressDialog != null) {
            preference.progressDialog.dismiss();
            preference.progressDialog = null;
        }

        if (logoutSuccessful) {
            preference.signOut();
        } else {
            Context context = preference.getContext();
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            // The prompt needs an activity to show it.
            if (activity != null) {
                activity.runOnUiThread(new SignOutPromptRunnable(this));
            }
        }
    }
}
