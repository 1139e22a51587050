/*
 * Flips a recipient row's checkbox and records the new state in the activity's selectedFlags.
 */
package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

class RecipientClickListener implements AdapterView.OnItemClickListener {
    final SendMessageActivity activity;

    RecipientClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        boolean isChecked = !checkbox.isChecked();
        checkbox.setChecked(isChecked);
        // The flag array is indexed by list position, not by row id.
        activity.selectedFlags[position] = isChecked;
    }
}
