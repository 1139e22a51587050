/*
 * Runs when the second check reports a b result other than 291. It hides the spinner and sets
 * NOT_LICENSED before the buy-or-exit dialog, which chooses its message from the status.
 */
package com.torlatra.licensing;

class MarkNotLicensedTask implements Runnable 
{

	final LicenseChecker owner;

	MarkNotLicensedTask(LicenseChecker owner)
	{
		this.owner = owner;

	}

	public void run() {
		owner.activity.setProgressBarIndeterminateVisibility(false);
		owner.setStatus(LicenseStatus.NOT_LICENSED);
		owner.showNotLicensedDialog();
	}

}
