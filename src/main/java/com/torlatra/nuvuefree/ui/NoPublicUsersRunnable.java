/*
 * UI-thread step posted when the server lists no public users; it switches to the local login
 * view.
 */
package com.torlatra.nuvuefree.ui;

class NoPublicUsersRunnable implements Runnable {
    final UserAvatarLoadThread thread;

    NoPublicUsersRunnable(UserAvatarLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.preference.showLocalLogin();
    }
}
