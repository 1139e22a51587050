package com.torlatra.rateprompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

/**
 * Decides when to show the rate dialog, using the "promote" preferences file to keep launch count,
 * first-launch time and opt-out.
 */
public class RatePrompt {
	//set launchThreshold to minimum number of app launches before showing dialog
	private static int launchThreshold = 10;
	//set daysBeforePrompt to number of days from first launch
	private static int daysBeforePrompt = 3;

	public static void maybeShowRatePrompt(Activity activity) {	
		//check if user said they did not want to see this again
		SharedPreferences preferences = activity.getSharedPreferences("promote", Activity.MODE_PRIVATE);
		// Set by either the Rate or Never button; once true, launches are no longer counted.
		boolean doNotDisturb = preferences.getBoolean("do_not_disturb", false);
		if (doNotDisturb) return;

		//get current parameters
		long firstLaunchEpoch = preferences.getLong("first_launch", 0L);
		// Missing keys read as 0, so a fresh install starts at first_launch 0 and count 0.
		long launchCount = preferences.getLong("launch_count", 0L);

		//get editor for preferences
		SharedPreferences.Editor editor = preferences.edit();
		
		//check if first launch, if so set preferences
		if (firstLaunchEpoch == 0L) {
			// A stored value of 0 marks "not set yet", so the first call records the current time.
			firstLaunchEpoch = new Date().getTime();
			editor.putLong("first_launch", firstLaunchEpoch);
		}

		//increment the launch count
		editor.putLong("launch_count", ++launchCount);
		// Committed before the threshold check so the count survives even if the dialog is never
		// shown.
		editor.commit();

		//if launch threshold indicates time to show prompt, but not run on very first launch
		if (launchCount >= launchThreshold) {
			//check if past date threshold
			Calendar cal = Calendar.getInstance();
			// Example: first launch on day 1 with daysBeforePrompt 3 gives eligibility from the
			// same time on day 4, and only at ten or more launches.
			cal.setTime(new Date(firstLaunchEpoch));
			//extend cal to be up to the daysBeforePrompt amount
			cal.add(Calendar.DAY_OF_YEAR, daysBeforePrompt);
			if (new Date().getTime() >= cal.getTimeInMillis()) {
				//activate the dialog
				showRateDialog(activity);
			}
		}
	}

	/**
	 * Resets the counters before showing, so "Later" or dismissal restarts the full 10-launch,
	 * 3-day wait.
	 */
	private static void showRateDialog(Activity activity) {
		//get editor for preferences
		SharedPreferences.Editor editor = activity.getSharedPreferences("promote", Activity.MODE_PRIVATE).edit();

		//set uri from packagename
		String url = "market://details?id=" + activity.getPackageName();

		//reset preferences to initial state
		long epoch = new Date().getTime();
		editor.putLong("first_launch", epoch);
		editor.putLong("launch_count", 0L);
		editor.commit();

		// The url is built by concatenation above, so this check always passes.
		if (url != null) {
			//create the dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setMessage(RatePromptIds.message_rate_app);
			dialog.setPositiveButton(RatePromptIds.label_rate, new RateClickListener(activity));
			dialog.setNeutralButton(RatePromptIds.label_later, new LaterClickListener());
			dialog.setNegativeButton(RatePromptIds.label_never, new NeverClickListener(activity));

			//show the dialog
			dialog.create().show();
		}
	}
}
