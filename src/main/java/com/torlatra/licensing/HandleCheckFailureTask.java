/*
 * Runs once retries are used up: it hides the spinner and falls back to the grace-period rules in
 * checkGracePeriod.
 */
package com.torlatra.licensing;

class HandleCheckFailureTask implements Runnable {

	final LicenseChecker owner;
	
	HandleCheckFailureTask(LicenseChecker owner)
	{
		this.owner = owner;
		
	}
	
	public void run() 
	{
		owner.activity.setProgressBarIndeterminateVisibility(false);
		owner.checkGracePeriod();
	}

}
