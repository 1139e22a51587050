/*
 * Runnable posted by scheduleCheck; it starts a check on the owner's deviceChecker and sends the
 * results to resultCallback.
 */
package com.torlatra.licensing;

class CheckTask implements Runnable {

	final LicenseChecker owner;

	CheckTask(LicenseChecker owner)
	{
		this.owner = owner;
	}

	public void run() {
		owner.deviceChecker.a(owner.resultCallback);
	}

}
