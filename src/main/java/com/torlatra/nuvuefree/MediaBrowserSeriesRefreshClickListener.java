/*
 * Starts the media-browser series refresh on a click, showing a modal, non-cancelable progress
 * dialog that MediaBrowserSeriesRefreshThread dismisses when done.
 */
package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.preference.Preference;

class MediaBrowserSeriesRefreshClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    MediaBrowserSeriesRefreshClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Thread seriesRefreshThread = new MediaBrowserSeriesRefreshThread(this);
        // The dialog is stored on the fragment before the thread starts, so the thread sees it
        // when it finishes.
        fragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "",
                fragment.getString(R.string.updating_tv_shows) + "...", true, false);

        seriesRefreshThread.start();
        return false;
    }
}
