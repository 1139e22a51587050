/*
 * Exit button handler of the fatal error dialog; it finishes the owner's activity, just as the
 * exit listener does.
 */
package com.torlatra.licensing;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {

	final LicenseChecker owner;

	FinishClickListener(LicenseChecker owner)
	{
		this.owner = owner;

	}

	public void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}

}
