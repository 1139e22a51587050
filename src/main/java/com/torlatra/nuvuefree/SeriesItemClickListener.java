/*
 * Flips a series row's checkbox, saves the new monitored state for that row id in the database and
 * marks the activity's filters as changed.
 */
package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

class SeriesItemClickListener implements AdapterView.OnItemClickListener {
    final SelectSeriesActivity activity;

    SeriesItemClickListener(SelectSeriesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        boolean isChecked = !checkbox.isChecked();
        // The database write happens before the checkbox flips.
        activity.dbHelper.setSeriesMonitored(id, isChecked);
        checkbox.setChecked(isChecked);
        activity.markFiltersChanged();
    }
}
