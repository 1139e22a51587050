/*
 * Runnable that ErrorReportSender posts to the UI thread when mail sending fails; it shows the
 * error_report_delivery_failed string as a short toast using the application context.
 */
package com.torlatra.nuvuefree;

import android.widget.Toast;

class DeliveryFailedToast implements Runnable {
    final ErrorReportSender owner;
    
    DeliveryFailedToast(ErrorReportSender owner) {
        this.owner = owner;
    }
    
    public void run() {
        Toast.makeText(this.owner.parent.activity.getApplicationContext(),
                R.string.error_report_delivery_failed, Toast.LENGTH_SHORT).show();
    }
}
