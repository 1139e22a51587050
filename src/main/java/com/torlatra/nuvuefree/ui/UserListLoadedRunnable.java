/*
 * UI-thread step that fetches the user list once a server address has been discovered.
 */
package com.torlatra.nuvuefree.ui;

class UserListLoadedRunnable implements Runnable {
    final UserListLoadThread thread;

    UserListLoadedRunnable(UserListLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.preference.fetchUserList();
    }
}
