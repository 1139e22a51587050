/*
 * Reacts to taps in the main navigation drawer. The tapped item's identifier is read as a
 * MainMenuItem ordinal. Three entries switch the activity's recent-list browse mode and reload the
 * list; the others open the social-link dialog, the settings screen or the changelog. Clicks in
 * the social-link dialog go to LinkOpenListener, which reaches the activity through this
 * listener's activity field.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.torlatra.nuvuefree.cache.BrowseMode;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

class DrawerItemClickListener implements Drawer.OnDrawerItemClickListener {
    final MainActivity activity;

    DrawerItemClickListener(MainActivity mainA) {
        activity = mainA;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id, IDrawerItem clickedItem) {
        if (clickedItem != null) {
            // Starting refreshType at the current mode means entries that don't change the mode
            // leave the two values equal, so no reload happens for them.
            BrowseMode prevRecentType = activity.recentType;
            BrowseMode refreshType = prevRecentType;
            int tappedId = clickedItem.getIdentifier();

            // The identifier must be a valid MainMenuItem ordinal; any other value throws
            // ArrayIndexOutOfBoundsException.
            MainMenuItem tappedEntry = MainMenuItem.values()[tappedId];
            switch (tappedEntry) {
                case WHATS_NEW:
                    refreshType = BrowseMode.NEW;
                    break;
                case WHATS_PLAYING:
                    refreshType = BrowseMode.NOW_PLAYING;
                    break;
                case WHATS_NEXT:
                    refreshType = BrowseMode.NEXT;
                    break;
                case ON_THE_WEB:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The adapter's rows come from socialLinks in list order, so the dialog
                    // position that LinkOpenListener receives is an index into that same list.
                    builder.setAdapter(new IconTextAdapter(activity, activity.getApplicationContext(),
                            activity.socialLinks.toArray(new MenuEntry[activity.socialLinks.size()])), new LinkOpenListener(this));
                    builder.show();
                    break;
                case SETTINGS:
                    Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(settingsIntent);
                    break;
                case CHANGELOG:
                    activity.showChangelog();
                    break;
            }
            // Reloads only on a real change: tapping WHATS_NEW while the mode is already NEW does
            // nothing.
            if (refreshType != prevRecentType) {
                activity.recentType = refreshType;
                activity.refreshRecentList();
            }
        }
    }
}
