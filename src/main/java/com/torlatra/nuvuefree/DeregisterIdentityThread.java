/*
 * Runs on its own thread, reading the stored Nuvue token from the activity's preferences and, only
 * when it is non-null and non-empty, asking NuvueApi to unregister it. A false result or any
 * exception posts DeregisterErrorToast to the UI thread; success removes the token with a
 * synchronous commit.
 */
package com.torlatra.nuvuefree;

import android.content.SharedPreferences;

class DeregisterIdentityThread extends Thread {
    final MainActivity activity;

    DeregisterIdentityThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String mbRegToken = activity.prefs.getString(activity.getString(R.string.pref_mediabrowser_nuvue_token), null);
        if (mbRegToken != null && !mbRegToken.isEmpty()) {
            boolean success = false;
            try {
                success = NuvueApi.unregisterIdentity(mbRegToken);
            } catch (Exception ignored) {
            }
            if (!success) {
                activity.runOnUiThread(new DeregisterErrorToast(this));
            } else {
                SharedPreferences.Editor ed = activity.prefs.edit();
                ed.remove(activity.getString(R.string.pref_mediabrowser_nuvue_token));
                ed.commit();
            }
        }
    }
}
