/*
 * Toggles a Plex server's monitored flag when its checkbox preference is clicked. Checking it
 * starts a Plex sync. Unchecking it syncs the server's sections with no libraries and runs the
 * finish handler at once, without a sync thread.
 */
package com.torlatra.nuvuefree;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;

import java.util.Date;

class PlexServerClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    PlexServerClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String[] parsedKey = key.split("_");
        // Keys have the form monServer_<machine>; other prefixes or part counts, including machine
        // ids that hold underscores, are ignored.
        if (parsedKey.length == 2 && parsedKey[0].equals("monServer")) {
            String machineIdentifier = parsedKey[1];
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            boolean monitored = checkbox.isChecked();
            fragment.dbHelper.setServerMonitored(ServerType.PLEX, machineIdentifier, monitored);
            fragment.populatePlexLibraries();

            if (monitored)
                fragment.startPlexSync();
            else {
                Server server = fragment.dbHelper.getServerByMachineId(ServerType.PLEX, machineIdentifier);
                // Null libraries with the current date match the call PlexSyncThread makes for a
                // server outside the filter; the monitored default passed here is false.
                fragment.dbHelper.syncSections(null, server, new Date(), false);
                fragment.onPlexSyncFinished();
            }
        }

        return false;
    }
}
