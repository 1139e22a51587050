/*
 * Exit button handler of the not-licensed dialog; it finishes the owner's activity, which ends
 * that screen.
 */
package com.torlatra.licensing;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

	final LicenseChecker owner;
	
	ExitClickListener(LicenseChecker owner)
	{
		this.owner = owner;
		
	}
	
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}

}
