/*
 * Dialog button handler that opens the stored URL with an ACTION_VIEW intent from the owner's
 * activity; the not-licensed dialog uses it as its buy button.
 */
package com.torlatra.licensing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class BuyClickListener implements DialogInterface.OnClickListener {

	private final String url;
	final LicenseChecker owner;
	
	BuyClickListener(LicenseChecker owner, String url)
	{
		this.owner = owner;
		this.url = url;
		
	}
	
	public void onClick(DialogInterface dialog, int which) {
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		owner.activity.startActivity(i);
	
	}

}
