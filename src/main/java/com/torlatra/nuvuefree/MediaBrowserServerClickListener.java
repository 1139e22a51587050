/*
 * Toggles whether a media-browser server is monitored when its checkbox preference is clicked.
 * Checking a server starts a media-browser sync. Unchecking it syncs the server's sections with no
 * libraries and runs the finish handler at once, without a sync thread.
 */
package com.torlatra.nuvuefree;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;

import java.util.Date;

class MediaBrowserServerClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    MediaBrowserServerClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String[] parsedKey = key.split("_");
        // Keys have the form monMbServer_<machine>; any other prefix or part count is ignored.
        if (parsedKey.length == 2 && parsedKey[0].equals("monMbServer")) {
            String machineIdentifier = parsedKey[1];
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            boolean monitored = checkbox.isChecked();
            fragment.dbHelper.setServerMonitored(ServerType.MEDIABROWSER, machineIdentifier, monitored);
            // The library list is rebuilt after the flag is saved so it shows the new monitored
            // state.
            fragment.populateMediaBrowserLibraries();

            if (monitored)
                fragment.startMediaBrowserSync();
            else {
                Server server = fragment.dbHelper.getServerByMachineId(ServerType.MEDIABROWSER, machineIdentifier);
                // Null libraries with the current date is the same call the sync threads make for
                // a server outside the filter.
                fragment.dbHelper.syncSections(null, server, new Date(), false);
                fragment.onMediaBrowserSyncFinished();
            }
        }

        return false;
    }
}
