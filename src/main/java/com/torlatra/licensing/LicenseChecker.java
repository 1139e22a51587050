/*
 * Decides whether the hosting activity may run and caches the result in per-device preferences.
 * checkLicense accepts a stored license that has not expired. Otherwise, with a network up, it
 * starts a check with the fixed key whose results go to ForwardingCallback, and that callback's b
 * and c start a second check with the caller's key that reports to ResultCallback; without a
 * network it goes straight to checkGracePeriod. The callbacks only post tasks to handler, so
 * status changes, preference writes and dialogs all run on the thread that built the checker.
 */
package com.torlatra.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.view.Window;

import com.google.android.a.a.h;
import com.google.android.a.a.l;
import com.google.android.a.a.q;

import java.util.Calendar;
import java.util.Date;

public class LicenseChecker {
	/**
	 * The constructor derives these four names from the device id, so each device has its own
	 * preference file and keys.
	 */
	final String licensedKey;
	final String validUntilKey;
	final String preferencesFileName;
	final String graceEndKey;
	private final String deviceKey;
	
	Activity activity = null;
	private LicenseStatusListener statusListener = null;
	/**
	 * Runs the first check with the fixed key and reports to forwardingCallback.
	 */
	private h licenseChecker = null;
	private l forwardingCallback = null;
	/**
	 * Runs the second check and its retries with the key passed to the constructor; it always
	 * reports to the same resultCallback, so the retry count carries across attempts.
	 */
	h deviceChecker = null;
	l resultCallback = null;
	
	private LicenseStatus status = LicenseStatus.NOT_CHECKED;
	String errorMessage = null;
	/**
	 * Set when a network check starts; ResultCallback measures maxCheckTimeMs from this time when
	 * it decides on a retry.
	 */
	Date checkStartTime = null;
	private Handler handler = null;

	/**
	 * A 291 response stops being retried after maxRetries retries, or once maxCheckTimeMs has
	 * passed since checkStartTime; each retry waits retryDelayMs.
	 */
	int maxCheckTimeMs = 5000;
	int maxRetries = 2;
	private int retryDelayMs = 1000;
	/**
	 * Days a granted license is trusted without a new check, and days of grace after a failed or
	 * offline check.
	 */
	int validityDays = 7;
	private int graceDays = 3;

	
	/**
	 * Must run before the activity sets its content view, because requestWindowFeature is rejected
	 * after that; the Handler binds to the calling thread, which needs a Looper.
	 */
	public LicenseChecker(Activity activity, String key, LicenseStatus initialStatus) {
		String android_id = Secure.getString(activity.getContentResolver(),
	            Secure.ANDROID_ID); 
		String temp = "deadbeef8badf00d" + android_id;
		// Adding the id after a 16-character prefix and then dropping as many leading characters
		// as the id is long keeps the last 16 characters. With the 16-character id
		// 0123456789abcdef, temp is the id itself; a shorter id is preceded by the end of the
		// prefix.
		temp = temp.substring(android_id.length());
		// The four 4-character parts are taken in reverse order; the example id gives cdef, 89ab,
		// 4567, 0123.
		String[] terms = new String[] { temp.substring(12, 16), temp.substring(8, 12), temp.substring(4, 8), temp.substring(0, 4) };			
		int matchCount = 0;
		boolean match;
		// Each clash changes the later part and restarts the scan. matchCount grows across rounds:
		// the first clash reverses the part, the second swaps its halves, the third reverses each
		// half, and later clashes replace all four parts with slices of the prefix. Parts 1234, x,
		// 1234, y become 1234, x, 4321, y.
		do {
			// Alter a repeated part until all four parts differ
			match = false;
			for (int q = 0; q < terms.length; q++) {
				int r = q + 1;
				while (r < terms.length) {
					if (!terms[q].equals(terms[r])) {
						r++;
						continue;
					}
					match = true;
					switch (++matchCount) {
						case 1:
							terms[r] = new StringBuilder(terms[r]).reverse().toString();
							break;
						case 2:
							terms[r] = new StringBuilder(terms[r].substring(2, 4)).append(terms[r].substring(0, 2)).toString();
							break;
						case 3:
							StringBuilder p1 = new StringBuilder(terms[r].substring(0, 2));
							StringBuilder p2 = new StringBuilder(terms[r].substring(2, 4));
							terms[r] = new StringBuilder(p1.reverse().toString()).append(p2.reverse().toString()).toString();
							break;
						default:
							terms = new String[] {"deadbeef8badf00d".substring(12, 16), "deadbeef8badf00d".substring(8, 12), "deadbeef8badf00d".substring(4, 8), "deadbeef8badf00d".substring(0, 4) }; 	
							break;
					}
					// Leaving the inner scan here, and the outer one below, makes the do-while
					// rescan from the start after each change.
					break;
				}
				if (match) {
					break;
				}
			}
		} while (match);
		// Stored results are found only while this derivation gives the same names; changing it
		// leaves earlier preferences unread.
		preferencesFileName = terms[0];
		licensedKey = terms[1];
		graceEndKey = terms[2];
		validUntilKey = terms[3];
		
		this.activity = activity;
		deviceKey = key;
		status = initialStatus;
		handler = new Handler();
		forwardingCallback = new ForwardingCallback(this);
		resultCallback = new ResultCallback(this);
		// Unlike deviceChecker, this checker uses the fixed encoded key given here, not the
		// caller's key.
		licenseChecker = new h(this.activity.getApplicationContext(), new q(), 
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjtR43XojwWFB0S7ewhE84TF8otYk1wQAX1O/f2dq"
					+ "5UXmHLXXfrZNfaQ71ThTw7VfbjsFJNNT/crKniHegMl3mkn/HXRbc/U2TdgN1nkzETlj3DiiAubixnUAMAQ1FhIpFM"
					+ "4PBlOFdY8WXjCO8G9dbq8EhBkTu/x39CUgPkH6rdcBKD57Gnn1SSK5KZQtmKcuI8YMEsO/jrn1mMJCuXEm/Qp7d4qb"
					+ "WctL6ejHGdwyDOml1adRy2QdZnrrp3ruKUXR1b/KyxE+gjg+Iw7vN7/BfJyVa1YL50bgIR8vPyWIVolLgMb+ktTFAGQue"
					+ "iEV0oUggMwGPdK4UcM37gSRRqmxbwIDAQAB");
		deviceChecker = new h(this.activity.getApplicationContext(), new q(),  
				key);
		// The spinner is turned on while network checks run and starts hidden.
		this.activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.activity.setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Called from posted tasks and from checkLicense; the listener is told on every call, even
	 * when the status does not change.
	 */
	void setStatus(LicenseStatus newStatus) {
		status = newStatus;
		if(statusListener != null)
		{
			statusListener.onStatusChanged(status);
		}
	}


	/**
	 * Posted rather than shown directly, so the fatal dialog opens on the handler's thread.
	 */
	void postErrorMessage(String message) {
		handler.post(new ShowErrorTask(this, message));
	}

	private void showErrorDialog(final String message) {		
		// This dialog can be cancelled and its OK button only closes it, so the app keeps running.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DismissClickListener(this));
		builder.create().show();
	}
	
	/**
	 * Either grant the grace period, or if it has already run out, block user access
	 */
	final void checkGracePeriod() {		
		SharedPreferences preferences = activity.getSharedPreferences(preferencesFileName, Activity.MODE_PRIVATE);
		long graceEnd = preferences.getLong(graceEndKey, 0L);
		if (graceEnd > 0) { // The grace period has started 
			Date now = new Date();
			if (now.getTime() > graceEnd) { // The grace period is over
				setStatus(LicenseStatus.ERROR);
				// errorMessage must be set before the dialog is built, because
				// showFatalErrorDialog reads it.
				errorMessage = activity.getString(ResourceIds.message_licensing_grace_expired);
				showFatalErrorDialog();
			} else { // The grace period is still in effect
				setStatus(LicenseStatus.LICENSED_GRACE);
			}
		} else { // No grace period yet. Start counting...
			SharedPreferences.Editor editor = preferences.edit();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// The grace deadline is now plus graceDays. A failure at noon on day 1 allows use
			// until noon on day 4, and failures before then keep LICENSED_GRACE without this
			// dialog.
			calendar.add(Calendar.DAY_OF_YEAR, graceDays);
			editor.putLong(graceEndKey, calendar.getTimeInMillis());
			editor.commit();
			// The message shows graceDays through a format placeholder.
			showErrorDialog(String.format(activity.getString(ResourceIds.message_licensing_grace_period), graceDays));
			
			setStatus(LicenseStatus.LICENSED_GRACE);
		}
	}

	final void scheduleCheck() {
		handler.post(new CheckTask(this));
	}

	final void grantLicense() {
		handler.post(new GrantLicenseTask(this));
	}
	
	final void handleCheckFailure() {
		handler.post(new HandleCheckFailureTask(this));
	}

	/**
	 * RetryCheckTask reruns the second check after retryDelayMs, 1000 ms by default.
	 */
	final void scheduleRetry() {
		handler.postDelayed(new RetryCheckTask(this), retryDelayMs);
	}

	final void markPirated() {
		handler.post(new MarkPiratedTask(this));
	}

	final void markNotLicensed() {
		handler.post(new MarkNotLicensedTask(this));
	}

	final void showNotLicensedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String url = "market://details?id=" + activity.getPackageName();
		
		// Cannot be cancelled, so the user has to press buy or exit.
		builder.setCancelable(false);
		// The message depends on the status the caller set just before, PIRATED or not.
		if (status == LicenseStatus.PIRATED) {
			builder.setMessage(ResourceIds.message_pirated);
		} else {
			builder.setMessage(ResourceIds.message_not_licensed);
		}
		if(url != null)
		{
			builder.setPositiveButton(ResourceIds.label_buy, new BuyClickListener(this, url));
		}
		builder.setNegativeButton(ResourceIds.label_exit, new ExitClickListener(this));
		builder.create().show();
	}
	
	final void showFatalErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setMessage(errorMessage);
		builder.setPositiveButton(ResourceIds.label_exit, new FinishClickListener(this));
		builder.create().show();
	}
	
	
	public void destroy()
	{
		deviceChecker.a();
	}
	
	/**
	 * LicenseStatusListener used to react to changes in license checking status
	 * @param listener a LicenseStatusListener
	 */
	public void setStatusListener(LicenseStatusListener listener)
	{
		statusListener = listener;
	}
	
	/**
	 * Start the first license check
	 */
	public void checkLicense() {
		// The network is skipped only when the stored flag is true and the stored deadline is
		// positive and still ahead; a zero or past deadline forces a new check.
		SharedPreferences preferences = activity.getSharedPreferences(preferencesFileName, Activity.MODE_PRIVATE);
		boolean licensed = preferences.getBoolean(licensedKey, false);
		if(licensed) {
			long timeToCheck = preferences.getLong(validUntilKey, 0L);
			if (timeToCheck <= 0 || new Date().getTime() > timeToCheck) {
				licensed = false;
			}
		}
		if (!licensed) {
			ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();	
			// Without a connected, available network no check is made, and the grace rules decide.
			if (ni != null && ni.isConnected() && ni.isAvailable()) {
				setStatus(LicenseStatus.CHECKING);
				// Recorded before the check starts so that ResultCallback can time out retries.
				checkStartTime = new Date();
				activity.setProgressBarIndeterminateVisibility(true);
				licenseChecker.a(forwardingCallback);
			}
			else
			{
				checkGracePeriod();
			}
		} else {
			setStatus(LicenseStatus.LICENSED);			
		}

	}
	
	/**
	 * LICENSED_GRACE counts as licensed, so the app keeps running during grace.
	 */
	public boolean isLicensed()
	{
		return status == LicenseStatus.LICENSED || status == LicenseStatus.LICENSED_GRACE;
	}

	/**
	 * Check to see if the current status of the license checker is a "resolved" state, meaning either
	 * the LICENSED/LICENSED_GRACE state (licensed software) or (ERROR|NOT_LICENSED|PIRATED) states (not
	 * licensed software)
	 */
	public boolean hasResolvedStatus()
	{
		if (status == LicenseStatus.LICENSED
				|| status == LicenseStatus.LICENSED_GRACE
				|| status == LicenseStatus.NOT_LICENSED
				|| status == LicenseStatus.PIRATED
				|| status == LicenseStatus.ERROR) { 
			return true;
		}
		return false;
	}
}
