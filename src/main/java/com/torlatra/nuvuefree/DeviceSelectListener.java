package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.AdapterView;

/**
 * Records the chosen device for MediaDetailsActivity; a selection alone starts nothing.
 */
class DeviceSelectListener implements AdapterView.OnItemSelectedListener {
    final MediaDetailsActivity activity;
    
    DeviceSelectListener(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // Shares selectedIndex with SessionSelectListener, so whichever spinner changed last wins.
        this.activity.selectedIndex = pos;
    }

    /**
     * Leaves selectedIndex at its previous value.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {
        //do nothing
    }
}
