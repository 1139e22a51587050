/*
 * Dialog button handler that, on click, sets do_not_disturb in the activity's private "promote"
 * preferences, which RatePrompt checks before counting launches or showing its prompt.
 */
package com.torlatra.rateprompt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class NeverClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	NeverClickListener(Activity _activity) {
		super();
		this.activity = _activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//get editor for preferences and never prompt again
		SharedPreferences.Editor editor = activity.getSharedPreferences("promote", Activity.MODE_PRIVATE).edit();
		editor.putBoolean("do_not_disturb", true);
		// commit writes synchronously and returns a success flag, which is not used here.
		editor.commit();
	}
}
