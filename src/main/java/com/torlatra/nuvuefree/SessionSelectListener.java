/*
 * Spinner listener that copies the selected position into activity.selectedIndex for later
 * playback calls; onNothingSelected keeps the previous index.
 */
package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.AdapterView;

class SessionSelectListener implements AdapterView.OnItemSelectedListener {
    final MediaDetailsActivity activity;
    
    SessionSelectListener(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        this.activity.selectedIndex = pos;
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        //do nothing
    }
}
