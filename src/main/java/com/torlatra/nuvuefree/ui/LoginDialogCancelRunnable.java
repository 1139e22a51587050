package com.torlatra.nuvuefree.ui;

class LoginDialogCancelRunnable implements Runnable {
    final LoginDialogClickListener listener;

    LoginDialogCancelRunnable(LoginDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.preference.searchForServer();
    }
}
