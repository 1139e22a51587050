package com.torlatra.nuvuefree.ui;

import android.content.DialogInterface;

/**
 * Handles the confirmation of the forced sign-out prompt.
 */
class SignOutPromptClickListener implements DialogInterface.OnClickListener {
    //Instance Variables.
    SignOutPromptRunnable owner = null;

    /**
     * Called in order to create the dialog handler and give it a reference to the owning prompt.
     * @param owner The class instance of type <code>SignOutPromptRunnable</code> which started this
     *              prompt.
     */
    SignOutPromptClickListener(SignOutPromptRunnable owner) {
        // The owner chain leads to the preference whose signOut is called. This listener is
        // attached only to the positive button, so which is not checked.
        this.owner = owner;
    }

    /**
     * Called by the framework when the user clicks on a button.
     * @param dialog A reference to the dialog being dismissed by the interface.
     * @param which Represents the button that was pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //The user wants to continue with the sign-out; sign out locally.
        this.owner.owner.preference.signOut();
    }
}
