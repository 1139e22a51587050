/*
 * On the UI thread, shows a short success toast and then finishes the sending activity.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class SendSuccessRunnable implements Runnable
{
    final SendMessageThread worker;

    SendSuccessRunnable(SendMessageThread worker)
    {
        this.worker = worker;
    }

    @Override
    public void run()
    {
        Toast.makeText(worker.activity.activity, R.string.message_sent_successfully, Toast.LENGTH_SHORT).show();
        worker.activity.finish();
    }
}
