/*
 * Opens a multi-choice dialog of weekday names that starts at the locale's first day of the week,
 * with the days in the stored delivery bitmask already checked. Checked rows are kept as display
 * indexes in one list, which DayChoiceListener updates on each tap and DaysSaveListener turns back
 * into a bitmask on OK. The dayValues array maps each display index to its Calendar day constant.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

class DaysPickerClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsFragment fragment;

    DaysPickerClickListener(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference pref)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Bit n stands for Calendar day n; the default 255 sets bits 0 through 7, so every day
        // starts checked.
        int bitmask = preferences.getInt(fragment.getString(R.string.pref_pay_it_forward_send_days), 255);
        int currDay = calendar.getFirstDayOfWeek();
        int firstDay = calendar.getMinimum(Calendar.DAY_OF_WEEK);
        int lastDay = calendar.getMaximum(Calendar.DAY_OF_WEEK);
        int numDays = lastDay - firstDay + 1;

        // Fill out the array with the names of the days and the bitmask values.
        String[] dayNames = new String[numDays];
        int[] dayValues = new int[numDays];
        boolean[] dayFlags = new boolean[numDays];
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        ArrayList selected = new ArrayList<Integer>();

        for (int index = 0; index < numDays; index++)
        {

            calendar.set(Calendar.DAY_OF_WEEK, currDay);
            dayNames[index] = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            dayValues[index] = currDay;
            dayFlags[index] = (bitmask & (1 << currDay)) != 0;
            if (dayFlags[index]) selected.add(index);
            currDay++;
            // The loop wraps past the last day: with Monday first, dayValues becomes
            // {2,3,4,5,6,7,1}, so Sunday sits at index 6.
            if (currDay > lastDay) currDay = firstDay;
        }

        builder.setTitle(R.string.days_to_deliver);
        builder.setMultiChoiceItems(dayNames, dayFlags, new DayChoiceListener(this, selected));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DaysSaveListener(this, preferences, selected, dayValues));
        builder.show();

        // Returning false leaves the click to the preference's default handling.
        return false;
    }
}
