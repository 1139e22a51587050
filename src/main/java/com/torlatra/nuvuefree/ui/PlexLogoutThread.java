package com.torlatra.nuvuefree.ui;

import android.app.Activity;
import android.content.Context;

import com.torlatra.nuvuefree.plex.PlexConnector;

/**
 * Implements the thread that signs the user out of Plex when the user requests to logout from
 * within this application.
 */
class PlexLogoutThread extends Thread {
    //Instance Variables.
    PlexLogoutPreference preference = null;

    /**
     * Called in order to create the thread instance and give it a reference to the preference,
     * which will be need to get at other variables and controls.
     * @param preference The preference instance associated with this thread that will be
     *                   retrieving data.
     */
    PlexLogoutThread(PlexLogoutPreference preference) {
        this.preference = preference;
    }

    /**
     * Called by the Android operating system in order to run the code in this thread.
     */
    @Override
    public void run() {
        //Variables
        Context context = null;
        Activity activity = null;
        PlexConnector plexApi = null;
        boolean result = false;

        //Perform the sign-out with the server.
        plexApi = PlexConnector.getInstance(this.preference.getContext());
        // This is a blocking network call on this thread. false means the server did not confirm
        // the sign-out.
        result = plexApi.signOut(this.preference.authToken);

        //Stop the progress dialog.
        if (this.preference.progressDialog != null) {
            // The progress dialog is dismissed before the result is acted on, so it never stays up
            // behind the failure prompt.
            this.preference.progressDialog.dismiss();
            this.preference.progressDialog = null;
        }

        //Check for success.
        if (result) {
            //Logout succeeded. Perform the actual sign out locally as well.
            this.preference.signOut();

        } else {
            //Get the activity so that we can post a message to the UI thread.
            context = this.preference.getContext();
            // Only an Activity can post to the UI thread. Otherwise a failed sign-out shows
            // nothing, and signOut is not called.
            if (context instanceof Activity) {
                //Get a reference to the activity.
                activity = (Activity)context;
            }

            //Logout failed. Prompt the user if there is an activity to show it. This call runs in
            //the background thread.
            if (activity != null) {
                // The prompt lets the user force a local sign-out after the server sign-out
                // failed.
                activity.runOnUiThread(new LogoutPromptRunnable(this));
            }
        }
    }
}
