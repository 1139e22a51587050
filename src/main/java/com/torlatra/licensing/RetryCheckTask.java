/*
 * Delayed Runnable from scheduleRetry that repeats the second check with the same resultCallback,
 * so errorCount carries over.
 */
package com.torlatra.licensing;

class RetryCheckTask implements Runnable 
{
	final LicenseChecker owner;
	
	RetryCheckTask(LicenseChecker owner)
	{
		this.owner = owner;
		
	}
	
	public void run() {
		owner.deviceChecker.a(owner.resultCallback);

	}

}
