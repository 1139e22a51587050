/*
 * Dialog button handler whose click does nothing, so no stored state changes.
 */
package com.torlatra.rateprompt;

import android.content.DialogInterface;

class LaterClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//do nothing, all set
	}
}
