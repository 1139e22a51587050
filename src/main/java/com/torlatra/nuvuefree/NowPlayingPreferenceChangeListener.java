/*
 * Reschedules the now-playing check when either the now-playing mode or its frequency preference
 * changes. It cancels any existing repeating alarm for CheckNowPlayingAlarmReceiver. If the mode
 * is neither "disabled" nor "manual" and the frequency is positive, it starts MediaServerScanner
 * once at once and sets a new repeating alarm. It also cancels notification 3 when checks cannot
 * run, and marks now-playing data stale when the mode is "disabled".
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.app.NotificationManager;

class NowPlayingPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment fragment;
    NowPlayingPreferenceChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean updatePreference = true;
        String key = preference.getKey();
        String oldValue = fragment.getPreferenceManager().getSharedPreferences().getString(key, "");
        // The new value is compared with the stored string; an unchanged value skips all the work
        // below, but the change is still accepted.
        if (oldValue.equals(newValue)) {
            updatePreference = false;
        }

        if (updatePreference) {
            AlarmManager alarmManager = (AlarmManager) fragment.getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(fragment.getActivity(), CheckNowPlayingAlarmReceiver.class);
            // FLAG_NO_CREATE returns null when no matching broadcast intent exists, so an alarm is
            // cancelled only if one was set earlier.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(fragment.getActivity(), 0, intent, PendingIntent.FLAG_NO_CREATE);
            String nowPlayingEnabled;
            int nowPlayingFrequency;

            // The changed preference supplies its new value and the other setting is read from
            // storage, because the stored copy of the changed one still holds the old value. A
            // non-numeric frequency string makes parseInt throw.
            if (key.equals(fragment.getString(R.string.pref_now_playing))) {
                nowPlayingEnabled = (String) newValue;
                nowPlayingFrequency = Integer.parseInt(fragment.getPreferenceManager().getSharedPreferences().getString(fragment.getString(R.string.pref_now_playing_frequency), fragment.getString(R.string.pref_now_playing_frequency_default)));
            } else {
                nowPlayingEnabled = fragment.getPreferenceManager().getSharedPreferences().getString(fragment.getString(R.string.pref_now_playing), fragment.getString(R.string.pref_now_playing_default));
                nowPlayingFrequency = Integer.parseInt((String) newValue);
            }

            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }

            if (!nowPlayingEnabled.equals("disabled") && !nowPlayingEnabled.equals("manual") && nowPlayingFrequency > 0) {
                Intent nowPlayingIntent = new Intent(fragment.getActivity(), MediaServerScanner.class);
                nowPlayingIntent.putExtra("CHECK_NOW_PLAYING", true);
                fragment.getActivity().startService(nowPlayingIntent);
                PendingIntent pending = PendingIntent.getBroadcast(fragment.getActivity(), 0, intent, 0);
                // For example, a frequency of 15 gives 15*60*1000 = 900000 ms, used both as the
                // first delay and as the repeat interval.
                long delay = nowPlayingFrequency*60*1000; // nowPlayingFrequency is in minutes
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delay, delay, pending);
            }

            // The notification is removed when checks are disabled or manual, when there is no
            // network, or when the mode is "wifi" and the device is not on the local network.
            if (nowPlayingEnabled.equals("disabled") || nowPlayingEnabled.equals("manual")
                    || !fragment.appSettings.isNetworkConnected() || (nowPlayingEnabled.equals("wifi") && !fragment.appSettings.isOnLocalNetwork())) {
                NotificationManager nm = (NotificationManager) fragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(3);

                if (nowPlayingEnabled.equals("disabled"))
                    fragment.dbHelper.markNowPlayingStale();
            }
        }

        // Returns true on every path, so the new value is saved even when nothing was rescheduled.
        return true;
    }
}
