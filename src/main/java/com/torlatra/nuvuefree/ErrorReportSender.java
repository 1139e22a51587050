/*
 * Background thread that builds an HTML report from the app version, Android release, device
 * model, title, summary and details and sends it through Mail off the UI thread. When send returns
 * false it posts DeliveryFailedToast to the UI thread, and it then dismisses the progress dialog
 * passed in by ErrorReportClickListener.
 */
package com.torlatra.nuvuefree;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mailer.client.Mail;

class ErrorReportSender extends Thread {
    
    final ErrorReportClickListener parent;
    private final String title;
    private final String summary;
    private final String details;
    private final ProgressDialog dialog;
    
    ErrorReportSender(final ErrorReportClickListener parent, final String title,
            final String summary, final String details, final ProgressDialog dialog) {
        this.parent = parent;
        this.title = title;
        this.summary = summary;
        this.details = details;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Mail mail =
                new Mail(this.parent.activity.getApplicationContext());
        
        String html = "<html><body>";
        
        try {
            PackageInfo pInfo = this.parent.activity.getPackageManager()
                    .getPackageInfo(this.parent.activity.getPackageName(), 0);
            
            html += "App version: " + pInfo.versionName + "<br />";
        } catch (PackageManager.NameNotFoundException e) {
            html += "App version: unknown<br />";
        }
        
        html += "Android version: " + Build.VERSION.RELEASE + "<br />";
        html += "Device: " + Build.MODEL + "<br />";
        html += "<br />" + this.title + "<br /><br />" + this.summary + "<br /><br />";
        // Newlines in details become breaks so multi-line text keeps its lines in the HTML body.
        html += this.details.replace("\n", "<br />") + "<br />";
        html += "</body></html/>";
        
        mail.setUsername(this.parent.activity.getString(R.string.GMAIL_USERNAME));
        mail.setPassword(this.parent.activity.getString(R.string.GMAIL_PASSWORD));
        mail.setDebug(false);
        mail.setTo("error-reports@mail.example");
        mail.setSubject("[nuVue] Error report");
        mail.setBody(html);
        
        // send blocks this thread; the toast goes through runOnUiThread because a Toast must be
        // shown from the UI thread.
        if (!mail.send())
            this.parent.activity.runOnUiThread(new DeliveryFailedToast(this));
        
        // Dismissed after the send attempt whether it succeeded or not.
        dialog.dismiss();
    }
}
