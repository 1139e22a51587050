/*
 * Runs when the first check reports a. It hides the spinner and sets PIRATED before the dialog, so
 * the dialog shows the pirated message.
 */
package com.torlatra.licensing;

class MarkPiratedTask implements Runnable 
{

	final LicenseChecker owner;
	
	MarkPiratedTask(LicenseChecker owner)
	{
		this.owner = owner;
		
	}
	
	public void run() {
		owner.activity.setProgressBarIndeterminateVisibility(false);
		owner.setStatus(LicenseStatus.PIRATED);
		owner.showNotLicensedDialog();
	}

}
