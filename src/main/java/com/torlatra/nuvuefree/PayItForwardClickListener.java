/*
 * Shows a dialog explaining Pay It Forward with a purchase button. The trial wording and a
 * free-trial button are added only when licenseExpiry is 0.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.preference.Preference;

class PayItForwardClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsFragment fragment;
    /**
     * Zero selects the trial description and adds the free-trial button; any other value shows
     * neither.
     */
    private final long licenseExpiry;

    PayItForwardClickListener(SettingsFragment fragment, long licenseExpiry)
    {
        this.fragment = fragment;
        this.licenseExpiry = licenseExpiry;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Create an alert to explain how Pay It Forward works
        AlertDialog.Builder paymentAlert = new AlertDialog.Builder(fragment.getActivity());
        if (licenseExpiry == 0)
        {
            paymentAlert.setMessage(R.string.pay_it_forward_trial_description);
        }
        else
        {
            paymentAlert.setMessage(R.string.pay_it_forward_description);
        }

        // Both button listeners receive this object so they can reach the fragment.
        paymentAlert.setPositiveButton(R.string.purchase, new PurchaseClickListener2(this));
        if (licenseExpiry == 0)
        {
            paymentAlert.setNeutralButton(R.string.free_trial, new FreeTrialClickListener(this));
        }

        paymentAlert.setNegativeButton(android.R.string.cancel, null);
        paymentAlert.show();

        // Returns false so the click is not reported as consumed.
        return false;
    }
}
