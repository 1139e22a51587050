/*
 * Runs on the owner's handler thread after the second check grants access. It hides the spinner,
 * stores the licensed flag and a validity deadline, clears any grace deadline, then sets the
 * status to LICENSED.
 */
package com.torlatra.licensing;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

class GrantLicenseTask implements Runnable 
{

	final LicenseChecker owner;
	
	GrantLicenseTask(LicenseChecker owner)
	{
		this.owner = owner;
		
	}
	
	public void run() {
		SharedPreferences preferences = owner.activity.getSharedPreferences(owner.preferencesFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Calendar calendar = Calendar.getInstance();
		owner.activity.setProgressBarIndeterminateVisibility(false);
		calendar.setTime(new Date());
		// The deadline is now plus validityDays, 7 by default, and checkLicense skips the network
		// until then; a grant at noon on day 1 stays valid until noon on day 8.
		calendar.add(Calendar.DAY_OF_YEAR, owner.validityDays);
		editor.putBoolean(owner.licensedKey, true);
		// Zero means no grace period has started, so a later failure starts a fresh grace period.
		editor.putLong(owner.graceEndKey, 0);
		editor.putLong(owner.validUntilKey, calendar.getTimeInMillis());
		editor.commit();
		owner.setStatus(LicenseStatus.LICENSED);
		
	}

}
