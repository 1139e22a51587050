/*
 * UI-thread step that starts the server search on the preference held by the click listener.
 */
package com.torlatra.nuvuefree.ui;

class LoginDialogLocalRunnable implements Runnable {
    final LoginDialogClickListener listener;

    LoginDialogLocalRunnable(LoginDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.preference.searchForServer();
    }
}
