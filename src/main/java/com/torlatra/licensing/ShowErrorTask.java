/*
 * Runs on the handler thread for a c result. It hides the spinner, sets ERROR and stores the
 * message, then shows the exit-only fatal dialog, which reads that message.
 */
package com.torlatra.licensing;

class ShowErrorTask implements Runnable {

	final LicenseChecker owner;
	private final String message;

	ShowErrorTask(LicenseChecker owner, String message)
	{
		this.owner = owner;
		this.message = message;
		
	}
	
	public void run() {
		owner.activity.setProgressBarIndeterminateVisibility(false);
		owner.setStatus(LicenseStatus.ERROR);
		owner.errorMessage = message;
		owner.showFatalErrorDialog();

	}

}
