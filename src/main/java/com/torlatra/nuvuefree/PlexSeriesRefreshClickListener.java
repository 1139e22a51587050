/*
 * Starts the Plex series refresh on a click, showing a modal, non-cancelable progress dialog that
 * PlexSeriesRefreshThread dismisses when it finishes.
 */
package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.preference.Preference;

class PlexSeriesRefreshClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    PlexSeriesRefreshClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Thread seriesRefreshThread = new PlexSeriesRefreshThread(this);
        // The dialog is assigned before the thread starts, so the thread sees it when it finishes.
        fragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "",
                fragment.getString(R.string.updating_tv_shows) + "...", true, false);

        seriesRefreshThread.start();
        return false;
    }
}
