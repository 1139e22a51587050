/*
 * Reschedules the repeating AlarmReceiver broadcast when the frequency preference changes. Any
 * existing alarm is cancelled, and a new inexact alarm is set only when the new value is a
 * positive number of minutes, so 0 or less leaves no alarm.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;

class FrequencyChangeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsFragment fragment;

    FrequencyChangeListener(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        SharedPreferences preferences = fragment.getPreferenceManager().getSharedPreferences();
        String oldValue = preferences.getString(fragment.getString(R.string.pref_frequency), "");

        // Update alarms if necessary
        if (!oldValue.equals(newValue))
        {
            // Get a reference to the alarm manager and our alarm pendingIntent
            AlarmManager am = (AlarmManager)fragment.getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(fragment.getActivity(), AlarmReceiver.class);
            // FLAG_NO_CREATE returns null when no matching alarm intent exists, so only an
            // existing alarm is cancelled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(fragment.getActivity(), 0, intent, PendingIntent.FLAG_NO_CREATE);

            // Grab the frequency for the alarm
            int frequency = Integer.parseInt((String)newValue);

            // Cancel any old alarm
            if (pendingIntent != null) am.cancel(pendingIntent);

            if (frequency > 0)
            {
                // Set a new alarm
                pendingIntent = PendingIntent.getBroadcast(fragment.getActivity(), 0, intent, 0);

                // Converts minutes to milliseconds: 15 gives 1000*60*15 = 900000.
                long frequencyInMillis = 1000*60*frequency;

                // The first firing is one interval from now on the elapsed-time clock, which keeps
                // counting during sleep and wakes the device.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + frequencyInMillis,
                    frequencyInMillis, pendingIntent);
            }
        }

        // Returning true lets the new value be saved, which is why oldValue above still held the
        // previous one.
        return true;
    }
}
