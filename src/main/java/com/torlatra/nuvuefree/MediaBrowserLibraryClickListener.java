/*
 * Records whether a media-browser library is monitored when its checkbox preference is clicked,
 * then rebuilds the library list in settings.
 */
package com.torlatra.nuvuefree;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

class MediaBrowserLibraryClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    MediaBrowserLibraryClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String[] parsedKey = key.split("_");
        // Keys have the form monMbLibrary_<machine>_<section>. A key with another prefix or part
        // count, such as a machine id that holds an underscore, is ignored.
        if (parsedKey.length == 3 && parsedKey[0].equals("monMbLibrary")) {
            String machineIdentifier = parsedKey[1];
            String sectionId = parsedKey[2];
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            // The preference toggles itself before calling its click listener, so isChecked gives
            // the state after the click.
            boolean monitored = checkbox.isChecked();
            fragment.dbHelper.setSectionMonitoredByKeyString(machineIdentifier, sectionId, monitored);
            fragment.populateMediaBrowserLibraries();
        }

        return false;
    }
}
