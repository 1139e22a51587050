/*
 * Requests a trial from NuvueApi off the UI thread, then dismisses the progress dialog, reloads
 * trial info and posts a success or failure runnable to the UI thread.
 */
package com.torlatra.nuvuefree;

class StartTrialThread extends Thread
{
    final FreeTrialClickListener parent;

    StartTrialThread(FreeTrialClickListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        // Stays 0 if startTrial throws, so an exception counts as a failed trial.
        long licenseExpiry = 0;
        try
        {
            licenseExpiry = NuvueApi.startTrial(parent.parent.fragment.appSettings.getAndroidId(), 128);
        }
        catch (Exception e) { }

        if (parent.parent.fragment.progressDialog != null)
        {
            parent.parent.fragment.progressDialog.dismiss();
            parent.parent.fragment.progressDialog = null;
        }

        // Refresh the billing.
        parent.parent.fragment.serverDiscovery.loadTrialInfo();

        // Only a positive expiry counts as success.
        if (licenseExpiry > 0) parent.parent.fragment.getActivity().runOnUiThread(new TrialStartedRunnable(this));
        else parent.parent.fragment.getActivity().runOnUiThread(new TrialFailedRunnable(this));
    }
}
