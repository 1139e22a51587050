/*
 * Starts a free-trial request on a background StartTrialThread when the dialog's trial button is
 * pressed, first showing a modal progress dialog that the thread later dismisses.
 */
package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class FreeTrialClickListener implements DialogInterface.OnClickListener
{
    final PayItForwardClickListener parent;

    FreeTrialClickListener(PayItForwardClickListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Thread thread = new StartTrialThread(this);
        // The dialog is stored on the fragment before start, so the thread can see it when
        // dismissing.
        parent.fragment.progressDialog = ProgressDialog.show(parent.fragment.getActivity(), "", parent.fragment.getString(R.string.starting_trial) + "...", true, false);
        thread.start();
    }
}
