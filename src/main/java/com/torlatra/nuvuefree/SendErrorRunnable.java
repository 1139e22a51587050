/*
 * Shows a modal alert on the UI thread listing the delivery errors gathered by SendMessageThread,
 * one per line; OK only closes it, and the activity stays open.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;

class SendErrorRunnable implements Runnable
{
    final SendMessageThread worker;
    private final String message;

    SendErrorRunnable(SendMessageThread worker, String message)
    {
        this.worker = worker;
        this.message = message;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(worker.activity);
        errorDialog.setIcon(R.drawable.ic_chat);
        errorDialog.setTitle(R.string.delivery_error);
        errorDialog.setMessage(message);
        errorDialog.setPositiveButton(android.R.string.ok, null);
        errorDialog.show();
    }
}
