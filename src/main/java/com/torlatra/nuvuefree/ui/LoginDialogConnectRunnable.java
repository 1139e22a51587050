/*
 * UI-thread step that opens the connect login view on the preference held by the click listener.
 */
package com.torlatra.nuvuefree.ui;

class LoginDialogConnectRunnable implements Runnable {
    final LoginDialogClickListener listener;

    LoginDialogConnectRunnable(LoginDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.preference.showConnectLogin();
    }
}
