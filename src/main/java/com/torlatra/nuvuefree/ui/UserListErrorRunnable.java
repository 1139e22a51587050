/*
 * UI-thread step that asks for a server address after the user list could not be loaded.
 */
package com.torlatra.nuvuefree.ui;

class UserListErrorRunnable implements Runnable {
    final UserAvatarLoadThread thread;

    UserListErrorRunnable(UserAvatarLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.preference.promptServerAddress();
    }
}
