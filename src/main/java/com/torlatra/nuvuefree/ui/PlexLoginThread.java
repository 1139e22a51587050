package com.torlatra.nuvuefree.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.plex.PlexConnector;
import com.torlatra.nuvuefree.plex.UserInfo;

/**
 * Implements the thread that signs in to Plex.
 */
class PlexLoginThread extends Thread {
    //Instance Variables
    PlexLoginPreference preference = null;

    /**
     * Called in order to create the thread instance and give it a reference to the preference,
     * which will be need to get at other variables and controls.
     * @param preference The preference instance associated with this thread that will be retrieving
     *                   data.
     */
    PlexLoginThread(PlexLoginPreference preference) {
        this.preference = preference;
    }

    /**
     * Called by the Android operating system in order to run the code in this thread.
     */
    @Override
    public void run() {
        //Variables
        Context context = null;
        // This stays null when the preference's context is not an Activity. In that case there is
        // no way to post to the UI thread, and no error toast is shown.
        Activity activity = null;
        PlexConnector plexApi = null;
        UserInfo userInfo = null;
        boolean closeDialog = false;
        SharedPreferences.Editor editor = null;

        //Get the context of the preference.
        context = this.preference.getContext();

        //Attempt to cast the context as an activity so that messages can be posted to the UI
        //thread.
        if (context instanceof Activity) {
            //Get a reference to the activity.
            activity = (Activity)context;
        }

        //Ensure that the error message is null
        this.preference.lastError = null;

        //Start in a try block as we will be contacting the Plex server.
        try {
            //Call over to Plex in order to verify the username and password. On success, the
            //"authentication" token will be returned.
            plexApi = PlexConnector.getInstance(this.preference.getContext());
            // This is a blocking network call, which is why it runs on this thread. Any exception
            // is caught below and its message becomes lastError.
            userInfo = plexApi.signIn(this.preference.enteredUsername, this.preference.enteredPassword, false);

            //Success if the authentication token, username, email and user ID are all provided.
            if ((userInfo != null) && (userInfo.authenticationToken != null) && !userInfo.authenticationToken.isEmpty() &&
                    (userInfo.username != null) && !userInfo.username.isEmpty() &&
                    (userInfo.email != null) && !userInfo.email.isEmpty() &&
                    (userInfo.id != null) && !userInfo.id.isEmpty()) {
                //We succeeded and the user is now logged in.
                //Save the credentials and authentication token.
                editor = this.preference.getSharedPreferences().edit();

                //Save the username and password since we now know that they are valid credentials.
                this.preference.username = this.preference.enteredUsername;
                // The in-memory fields are updated first, then the same values are written to
                // shared preferences.
                this.preference.password = this.preference.enteredPassword;
                editor.putString(context.getString(R.string.pref_plex_username), userInfo.username);
                editor.putString(context.getString(R.string.pref_plex_email), userInfo.email);
                editor.putString(context.getString(R.string.pref_plex_userid), userInfo.id);
                editor.putString(context.getString(R.string.pref_plex_avatar), userInfo.thumb);
                editor.putString(context.getString(R.string.pref_plex_password), this.preference.password);
                editor.putString(context.getString(R.string.pref_plex_auth_token), userInfo.authenticationToken);
                // Clearing the logout flag records that the user is signed in.
                editor.putBoolean(context.getString(R.string.pref_plex_logout), false);
                // commit writes synchronously, which is acceptable here because this is a
                // background thread.
                editor.commit();

                //Signal setting the parent to "checked"
                this.preference.persistBoolean(true);

                //Set the dialog to be closed.
                closeDialog = true;

            } else {
                //The server failed to log us in because of a bad username or password, or some
                //other issue.
                this.preference.lastError = this.preference.getContext().getString(R.string.error_contacting_plex);
            }

        } catch (Exception ex) {
            //Cache a copy of the error message for display on the UI thread.
            this.preference.lastError = (ex.getMessage() != null) ? ex.getMessage() :
                    this.preference.getContext().getString(R.string.error_contacting_plex);

        } finally {
            //Always stop the progress dialog.
            if (this.preference.progressDialog != null) {
                // This is in finally, so the progress dialog goes away on success, rejection and
                // exception alike. Nulling it keeps it from being dismissed twice.
                this.preference.progressDialog.dismiss();
                this.preference.progressDialog = null;
            }
        }

        //We've encountered an error. Toast it now.
        if ((this.preference.lastError != null) && (activity != null)) {
            //Note that this code runs in the background thread.
            activity.runOnUiThread(new LoginErrorToastRunnable(this));
        }

        //Close the dialog if we're supposed to.
        if (closeDialog) {
            // The dialog is only closed on success; on failure it stays open so the user can
            // correct the credentials.
            this.preference.getDialog().dismiss();
        }
    }
}
