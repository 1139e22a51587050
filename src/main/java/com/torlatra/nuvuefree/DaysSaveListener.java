/*
 * Rebuilds the delivery-day bitmask from the dialog's checked indexes and stores it when OK is
 * pressed.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;

class DaysSaveListener implements DialogInterface.OnClickListener
{
    final DaysPickerClickListener parent;
    private final SharedPreferences preferences;
    private final ArrayList selectedDays;
    private final int[] dayValues;

    DaysSaveListener(DaysPickerClickListener parent, SharedPreferences preferences, ArrayList selectedDays, int[] dayValues)
    {
        this.parent = parent;
        this.preferences = preferences;
        this.selectedDays = selectedDays;
        this.dayValues = dayValues;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Render the bitmask of selected values
        SharedPreferences.Editor editor = preferences.edit();
        // Starting from zero clears unchecked days, so an empty selection stores 0.
        int bitmask = 0;
        for (Object selected : selectedDays)
        {
            // Each entry is a display index mapped through dayValues to its Calendar day; index 6
            // holding 1 (Sunday) sets bit 1 << 1 = 2.
            bitmask |= (1 << dayValues[(Integer)selected]);
        }

        editor.putInt(parent.fragment.getString(R.string.pref_pay_it_forward_send_days), bitmask);
        editor.commit();
    }
}
