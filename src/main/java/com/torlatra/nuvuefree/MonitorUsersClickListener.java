/*
 * Opens MonitorUsersActivity without animation when the preference is clicked, and returns false
 * so the click is not marked as handled.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.preference.Preference;

class MonitorUsersClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsFragment fragment;

    MonitorUsersClickListener(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference pref)
    {
        Intent intent = new Intent(fragment.getActivity(), MonitorUsersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragment.startActivity(intent);

        return false;
    }
}
