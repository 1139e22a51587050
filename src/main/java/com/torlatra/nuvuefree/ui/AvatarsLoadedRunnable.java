/*
 * Runs on the UI thread once the avatar loader has filled the users and avatars, opening the user
 * login view.
 */
package com.torlatra.nuvuefree.ui;

class AvatarsLoadedRunnable implements Runnable {
    final UserAvatarLoadThread thread;

    AvatarsLoadedRunnable(UserAvatarLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.preference.showUserLogin();
    }
}
