/*
 * Runs on each forward alarm. If the Pay It Forward purchase flag is set or the stored trial end
 * is still ahead, it starts MediaServerScanner wakefully with the ALARM_WAKEFUL_SERVICE and
 * FORWARD_NOTIFICATIONS extras. Otherwise it cancels the repeating alarm that BootReceiver
 * schedules for this receiver.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Date;

public class ForwardNotificationAlarmReceiver extends WakefulBroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean payItForward = prefs.getBoolean(context.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD), false);
		// A missing trial key reads as 0, so without a purchase the check fails and the alarm is
		// cancelled.
		long payItForwardTrialEnd = prefs.getLong(context.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD) + "_trial", 0);
		Date currentTimeStamp = new Date();		
		
		//Check Pay It Forward, but only if trial period has not ended or is a paid customer
		if(payItForward || currentTimeStamp.getTime() <= payItForwardTrialEnd) {

			Intent service = new Intent(context, com.torlatra.nuvuefree.MediaServerScanner.class);
			service.putExtra("ALARM_WAKEFUL_SERVICE", true);
			service.putExtra("FORWARD_NOTIFICATIONS", true);

			startWakefulService(context, service);
		} else {
			//remove forward alarm
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent2Cancel = new Intent(context, com.torlatra.nuvuefree.ForwardNotificationAlarmReceiver.class);

			// FLAG_NO_CREATE returns null rather than creating a PendingIntent; this intent
			// matches BootReceiver's (same class, request code 0), so a non-null result cancels
			// that alarm.
			PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent2Cancel, PendingIntent.FLAG_NO_CREATE);
			if (operation != null) {
				mgr.cancel(operation); //cancel the alarm manager of the pending intent
			}
		}
		
	}
}
