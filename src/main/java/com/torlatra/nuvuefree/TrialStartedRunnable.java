/*
 * Runs on the UI thread after a successful trial start: it refreshes purchases, calls the
 * fragment's scheduleSendAtAlarm and updatePayItForward, then confirms with a toast.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class TrialStartedRunnable implements Runnable
{
    final StartTrialThread parent;

    TrialStartedRunnable(StartTrialThread parent)
    {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        // Refresh the license information
        parent.parent.parent.fragment.serverDiscovery.refreshPurchases();

        parent.parent.parent.fragment.scheduleSendAtAlarm();
        parent.parent.parent.fragment.updatePayItForward();

        Toast.makeText(parent.parent.parent.fragment.getActivity(), R.string.trial_period_started, Toast.LENGTH_SHORT).show();
    }
}
