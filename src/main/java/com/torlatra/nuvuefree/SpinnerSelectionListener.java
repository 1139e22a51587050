/*
 * Calls the activity's updateRecipients each time a spinner item is selected.
 */
package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final SendMessageActivity activity;

    SpinnerSelectionListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        activity.updateRecipients();
    }

    /**
     * A cleared selection leaves the recipients unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
