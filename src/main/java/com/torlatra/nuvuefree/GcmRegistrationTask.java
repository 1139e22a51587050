/*
 * Registers the device for Google Cloud Messaging on a background thread, using a sender id chosen
 * by the cache mode, and stores the returned id in the activity's preferences. Completion is
 * signalled on the UI thread through gcmLatch, which PlexTokenRegistrationThread waits on.
 */
package com.torlatra.nuvuefree;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class GcmRegistrationTask extends AsyncTask<Void, Void, Boolean> {
    final MainActivity activity;

    GcmRegistrationTask(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = true;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
        try {
            String id;
            if (DisplayHelper.cacheMode == FilterMode.SHARED_ONLY) {
                id = gcm.register("GCM_SENDER_ID_SHARED_ONLY");
            } else {
                id = gcm.register("GCM_SENDER_ID_FULL");
            }

            // A null or empty id counts as failure, the same as an IOException, and nothing is
            // stored.
            if (id == null || id.isEmpty()) {
                ret = false;
            } else {
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putString(activity.getString(R.string.pref_gcm_reg_id), id);
                edit.commit();
            }
        } catch (IOException e) {
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // Counted down on every outcome, so threads waiting on the latch are never left blocked by
        // a failed registration.
        activity.gcmLatch.countDown();

        if (!done) {
            Toast.makeText(activity.getBaseContext(), R.string.error_requesting_gcm_id, Toast.LENGTH_SHORT).show();
        }
    }
}
