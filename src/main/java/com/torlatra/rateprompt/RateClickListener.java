package com.torlatra.rateprompt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Rate button: sets the opt-out flag and opens the store listing for this package.
 */
class RateClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	RateClickListener(Activity _activity) {
		super();
		this.activity = _activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//get editor for preferences
		SharedPreferences.Editor editor = activity.getSharedPreferences("promote", Activity.MODE_PRIVATE).edit();
		//open the store page and never prompt again
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		// Committed before startActivity, so the prompt stays off even if launching the store
		// fails.
		editor.putBoolean("do_not_disturb", true);
		editor.commit();
		
		//start the activity; without an app for the store link nothing opens
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ignore) {}
	}
}
