/*
 * Saves whether a Plex library is monitored when its checkbox preference is clicked, then rebuilds
 * the Plex library list.
 */
package com.torlatra.nuvuefree;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

class PlexLibraryClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    PlexLibraryClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String[] parsedKey = key.split("_");
        // Keys have the form monLibrary_<machine>_<section>; other shapes are ignored. A section
        // part that is not a number makes parseLong throw NumberFormatException.
        if (parsedKey.length == 3 && parsedKey[0].equals("monLibrary")) {
            String machineIdentifier = parsedKey[1];
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            long sectionId = Long.parseLong(parsedKey[2]);
            // The preference toggles itself before calling its click listener, so isChecked gives
            // the state after the click.
            boolean monitored = checkbox.isChecked();
            fragment.dbHelper.setSectionMonitoredByMachine(machineIdentifier, sectionId, monitored);
            fragment.populatePlexLibraries();
        }

        return false;
    }
}
