/*
 * Runs on the UI thread to show a short toast saying the trial period could not be started.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class TrialFailedRunnable implements Runnable
{
    final StartTrialThread parent;

    TrialFailedRunnable(StartTrialThread parent)
    {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        Toast.makeText(parent.parent.parent.fragment.getActivity(), R.string.error_starting_trial_period, Toast.LENGTH_SHORT).show();
    }
}
