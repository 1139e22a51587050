package com.torlatra.nuvuefree.ui;

import android.app.AlertDialog;

import com.torlatra.nuvuefree.R;

/**
 * Shows a prompt asking the user whether to force the sign-out.
 */
class LogoutPromptRunnable implements Runnable {
    //Instance Variables.
    PlexLogoutThread owner = null;

    /**
     * Called in order to create the runnable and give it a reference to the owning thread.
     * @param owner The class instance of type <code>PlexLogoutThread</code> which started this
     *              prompt.
     */
    LogoutPromptRunnable(PlexLogoutThread owner) {
        this.owner = owner;
    }

    /**
     * Called by the framework in order to run the code for this runnable.
     */
    @Override
    public void run() {
        //Create a new dialog builder and define the properties.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.preference.getContext());
        // This builds a dialog, so it has to run on the UI thread. The logout thread posts it
        // through runOnUiThread.
        builder.setMessage(R.string.force_sign_out);
        // OK forces a local sign-out even though the server sign-out failed.
        builder.setPositiveButton(android.R.string.ok, new LogoutPromptClickListener(this));
        // A null listener just dismisses the dialog, and the user stays signed in.
        builder.setNegativeButton(android.R.string.cancel, null);

        //Show the dialog.
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
