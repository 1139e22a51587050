/*
 * UI-thread step that shows the user login's pending error message as a short toast, then clears
 * it.
 */
package com.torlatra.nuvuefree.ui;

import android.widget.Toast;

class UserLoginErrorToastRunnable implements Runnable {
    final UserLoginThread thread;

    UserLoginErrorToastRunnable(UserLoginThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        Toast.makeText(thread.preference.activity, thread.preference.errorMessage, Toast.LENGTH_SHORT).show();
        thread.preference.errorMessage = null;
    }
}
