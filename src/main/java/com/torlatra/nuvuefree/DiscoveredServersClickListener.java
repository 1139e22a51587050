/*
 * Opens the discovered-servers screen when the settings entry is clicked, starting the activity
 * from the fragment with no transition animation.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.preference.Preference;

class DiscoveredServersClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    DiscoveredServersClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(fragment.getActivity(), DiscoveredServersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragment.startActivity(intent);

        // Returning false leaves the click unconsumed, so any intent set on the preference is
        // still started.
        return false;
    }
}
