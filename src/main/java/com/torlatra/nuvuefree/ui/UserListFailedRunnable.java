/*
 * UI-thread step that asks for a server address when no server was discovered.
 */
package com.torlatra.nuvuefree.ui;

class UserListFailedRunnable implements Runnable {
    final UserListLoadThread thread;

    UserListFailedRunnable(UserListLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.preference.promptServerAddress();
    }
}
