/*
 * Dialog button handler that shows an indeterminate, non-cancelable progress dialog and hands it,
 * with the stored title, summary and details, to a new ErrorReportSender thread that dismisses it
 * when done.
 */
package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class ErrorReportClickListener implements DialogInterface.OnClickListener {
    /**
     * Package-visible because ErrorReportSender and DeliveryFailedToast reach the activity through
     * it.
     */
    final MainActivity activity;
    private final String title;
    private final String summary;
    private final String details;
    
    ErrorReportClickListener(final MainActivity activity, final String title,
            final String summary, final String details) {
        this.activity = activity;
        this.title = title;
        this.summary = summary;
        this.details = details;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProgressDialog progDialog = ProgressDialog.show(
          this.activity, "", this.activity.getString(R.string.sending_error_report) + "...",
          true, false);
        
        new ErrorReportSender(this, this.title, this.summary, this.details, progDialog).start();
    }
}
