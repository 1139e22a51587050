package com.torlatra.nuvuefree;

import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Background worker that registers this device's identity and, when asked, triggers a MediaBrowser
 * server refresh.
 */
class RegisterIdentityThread extends Thread {
    final MainActivity activity;
    private final boolean refreshServers;

    RegisterIdentityThread(MainActivity activity, boolean refreshServers) {
        this.activity = activity;
        this.refreshServers = refreshServers;
    }

    @Override
    public void run() {
        String mbRegToken = null;

        // Send an identity registration request to Nuvue
        try {
            // Waits for both latches before building the identity; an interrupt skips the wait and
            // carries on with the current purchase flags.
            activity.gcmLatch.await();
            activity.sessionManager.initLatch.await();
        } catch (InterruptedException ignored) {
        }
        Identity identity = activity.mediaBrowserAccount.getStoredUser(activity.sessionManager.getPurchaseFlags());
        try {
            mbRegToken = NuvueApi.registerIdentity(identity);
        } catch (Exception ignored) {
        }
        // A null or empty token counts as failure, so any stored token is left unchanged.
        if (mbRegToken == null || mbRegToken.isEmpty()) {
            activity.runOnUiThread(new RegisterErrorToast(this));
        } else {
            SharedPreferences.Editor ed = activity.prefs.edit();
            ed.putString(activity.getString(R.string.pref_mediabrowser_nuvue_token), mbRegToken);
            // commit() is synchronous, which is fine here because this runs off the UI thread.
            ed.commit();
        }
        // Counted down on success and failure alike, so threads waiting on serverLatch are never
        // left blocked.
        activity.serverLatch.countDown();

        // Ask the scanner to refresh the MediaBrowser servers
        if (refreshServers) {
            Intent intent = new Intent(activity, MediaServerScanner.class);
            intent.putExtra("REFRESH_MEDIABROWSER_SERVERS", true);
            activity.startService(intent);
        }
    }
}
