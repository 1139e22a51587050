/*
 * Background thread that reloads trial info and, once the trial's end time has passed, posts
 * ExpiredDialogRunnable to the UI thread the first time only, tracked by a boolean preference.
 */
package com.torlatra.nuvuefree;

import android.content.SharedPreferences;

import java.util.Date;

class ExpiryCheckThread extends Thread {
    final MainActivity activity;
    
    ExpiryCheckThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long now = (new Date()).getTime(); //in millisec since 1970-01-01
        
        activity.sessionManager.loadTrialInfo();
        Trial trial = activity.sessionManager.getTrialInfo(128);
        
        // ends is scaled by 1000 to compare with milliseconds, so it is held in seconds; an ends
        // of 0 skips the check.
        if (trial != null &&
            trial.ends != 0 &&
            ((trial.ends * 1000) <= now)) { //trial has ended
            
            //show the expiry dialog only once, remembered in shared preferences
            String EXPIRED_FLAG = activity.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD) + "_expired";
            SharedPreferences.Editor edit = null;
            
            if (!activity.prefs.getBoolean(EXPIRED_FLAG, false)) {
                edit = activity.prefs.edit();
                edit.putBoolean(EXPIRED_FLAG, true);
                // Committed before the dialog is posted, so later runs skip it even if the dialog
                // is dismissed.
                edit.commit();
                
                activity.runOnUiThread(new ExpiredDialogRunnable(this));
            }
        }
    }
}
