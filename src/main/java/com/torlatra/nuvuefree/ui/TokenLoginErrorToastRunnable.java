/*
 * UI-thread step that shows the token login's pending error message as a short toast, then clears
 * it so the next attempt starts with no error.
 */
package com.torlatra.nuvuefree.ui;

import android.widget.Toast;

class TokenLoginErrorToastRunnable implements Runnable {
    final TokenLoginThread thread;

    TokenLoginErrorToastRunnable(TokenLoginThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        Toast.makeText(thread.preference.activity, thread.preference.errorMessage, Toast.LENGTH_SHORT).show();
        thread.preference.errorMessage = null;
    }
}
