package com.torlatra.nuvuefree.ui;

import android.widget.Toast;

/**
 * Class implements a simple toast runnable that will be executed on the UI thread.
 */
class LoginErrorToastRunnable implements Runnable {
    //Instance Variables.
    PlexLoginThread owner = null;

    /**
     * Called in order to create the runnable and give it a reference to the owning thread.
     * @param owner The class instance of type <code>PlexLoginThread</code> which started this thread.
     */
    LoginErrorToastRunnable(PlexLoginThread owner) {
        this.owner = owner;
    }

    /**
     * Called by the framework in order to run the code for this runnable.
     */
    @Override
    public void run() {
        // This must run on the UI thread because it shows a Toast. lastError is read when it runs,
        // after the login thread has set it.
        Toast.makeText(this.owner.preference.getContext(), this.owner.preference.lastError, Toast.LENGTH_SHORT).show();
    }
}
