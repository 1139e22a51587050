/*
 * Opens SharedUsersActivity with animation suppressed when the preference is clicked, and returns
 * false so the click is not treated as consumed.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.preference.Preference;

class SharedUsersClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsFragment fragment;

    SharedUsersClickListener(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference pref)
    {
        Intent intent = new Intent(fragment.getActivity(), SharedUsersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragment.startActivity(intent);

        return false;
    }
}
