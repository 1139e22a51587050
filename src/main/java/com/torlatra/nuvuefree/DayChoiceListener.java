/*
 * Mirrors the checkbox state of a multi-choice dialog into a shared list of checked row indexes.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;

import java.util.ArrayList;

class DayChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
    final DaysPickerClickListener parent;
    private final ArrayList selectedDays;

    DayChoiceListener(DaysPickerClickListener parent, ArrayList selectedDays)
    {
        this.parent = parent;
        this.selectedDays = selectedDays;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        // Casting to Integer makes remove match by value instead of removing the element at that
        // position.
        if (isChecked) selectedDays.add(which);
        else selectedDays.remove((Integer)which);
    }
}
