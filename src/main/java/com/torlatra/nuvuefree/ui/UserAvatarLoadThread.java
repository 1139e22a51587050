/*
 * Fetches the server's public users on a background thread and downloads an avatar for each user
 * with an image URL, storing both arrays on the preference. Depending on the outcome, it posts the
 * user login view, the local login view or a server address prompt to the UI thread. Any error
 * message is then shown as a toast.
 */
package com.torlatra.nuvuefree.ui;

import android.graphics.Bitmap;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.api.User;

class UserAvatarLoadThread extends Thread {
    final MediaBrowserLoginPreference preference;

    UserAvatarLoadThread(MediaBrowserLoginPreference preference) {
        super();
        this.preference = preference;
    }

    @Override
    public void run() {
        try {
            preference.users = preference.serverStore.getPublicUsers(preference.serverUrl);
            if (preference.users.length > 0) {
                // userAvatars lines up with users by index; a user without an image keeps a null
                // slot, which the spinner adapter shows as the default icon.
                preference.userAvatars = new Bitmap[preference.users.length];
                int i = 0;
                for (User user : preference.users) {
                    if (user.imageUrl != null && !user.imageUrl.isEmpty()) {
                        preference.userAvatars[i] = preference.serverStore.getUserImage(preference.serverUrl, user.id);
                    } else {
                        preference.userAvatars[i] = null;
                    }
                    i++;
                }
                preference.activity.runOnUiThread(new AvatarsLoadedRunnable(this));
            } else {
                preference.errorMessage = preference.activity.getString(R.string.no_public_users);
                preference.activity.runOnUiThread(new NoPublicUsersRunnable(this));
            }
        } catch (Exception e) {
            // While connecting after discovery, a failure becomes a toast; otherwise the user is
            // asked to enter a server address.
            if (preference.connecting) {
                preference.errorMessage = preference.activity.getString(R.string.error_getting_user_list);
            } else {
                preference.activity.runOnUiThread(new UserListErrorRunnable(this));
            }
        }

        // Progress is dismissed before any error toast is posted.
        preference.dismissProgress();

        if (preference.errorMessage != null) {
            preference.activity.runOnUiThread(new UserAvatarErrorToastRunnable(this));
        }
    }
}
