/*
 * Button handler for the plain error dialog; onClick does nothing, so pressing the button only
 * closes the dialog.
 */
package com.torlatra.licensing;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	final LicenseChecker owner;
	
	DismissClickListener(LicenseChecker owner)
	{
		this.owner = owner;		
	}
	
	public void onClick(DialogInterface dialog, int which) {		
	}

}
