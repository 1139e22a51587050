/*
 * Opens ForwardNotificationActivity with no transition animation when the preference is clicked,
 * and returns false so the click is not reported as handled.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.preference.Preference;

class ForwardNotificationClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsFragment fragment;

    ForwardNotificationClickListener(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference pref)
    {
        Intent intent = new Intent(fragment.getActivity(), ForwardNotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragment.startActivity(intent);

        return false;
    }
}
