package com.torlatra.nuvuefree;

import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registers the Plex identity once GCM and billing are ready, then releases serverLatch.
 */
class PlexTokenRegistrationThread extends Thread {
    final MainActivity activity;
    private final boolean refreshScanner;

    PlexTokenRegistrationThread(MainActivity mainA, boolean startScanner) {
        super();
        activity = mainA;
        refreshScanner = startScanner;
    }

    @Override
    public void run() {
        String regResult = null;
        try {
            // Wait for GCM registration and billing initialization to count down
            activity.gcmLatch.await();
            activity.sessionManager.initLatch.await();
        } catch (InterruptedException ignored) {}

        Identity commonId = activity.plexAccount.getAccount(activity.sessionManager.getPurchaseFlags());

        try {
            regResult = NuvueApi.registerIdentity(commonId);
        } catch (Exception ignore) {}
        if (regResult == null || regResult.isEmpty()) {
            // Notify user of registration error
            activity.runOnUiThread(new PlexRegisterErrorToast(this));
        } else {
            SharedPreferences.Editor edit = activity.prefs.edit();
            edit.putString(activity.getString(R.string.pref_plex_nuvue_token), regResult);
            edit.commit();
        }

        // Signal that it is now safe to start the startup browse item request
        activity.serverLatch.countDown();

        if (refreshScanner) {
            // Send a message to the scanner service intent to refresh the Plex server list
            Intent refreshIntent = new Intent(activity, MediaServerScanner.class);
            refreshIntent.putExtra("REFRESH_PLEX_SERVERS", true);
            activity.startService(refreshIntent);
        }
    }
}
