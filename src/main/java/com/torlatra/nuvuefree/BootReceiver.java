/*
 * After boot completes, re-registers the app's repeating alarms from saved preferences, because
 * AlarmManager alarms do not survive a reboot. It schedules the scan alarm for AlarmReceiver
 * whenever the refresh frequency is positive. It then stops unless DisplayHelper.cacheMode is
 * FilterMode.FULL; otherwise it may also schedule the now-playing check alarm and the daily Pay It
 * Forward alarm. Each PendingIntent targets its own receiver class with request code 0, so the
 * alarms stay distinct, and setting one again replaces its earlier alarm.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// Frequency is stored as a string of minutes; a missing key gives 0, which schedules
			// no scan alarm, and a non-numeric value throws NumberFormatException.
			int frequency = Integer.parseInt(prefs.getString(context.getString(R.string.pref_frequency), "0"));

			//Check refresh
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (frequency > 0) {
				Intent service = new Intent(context, com.torlatra.nuvuefree.AlarmReceiver.class);
				PendingIntent operation = PendingIntent.getBroadcast(context, 0, service, 0);
				// The first run comes one minute after boot, then every frequency minutes; for
				// example 30 gives 1,800,000 ms, and inexact repeating lets the system batch the
				// wakeups.
				mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, frequency * 60 * 1000, operation);
			}

			if (DisplayHelper.cacheMode != FilterMode.FULL) {
				//no paid features 
				return;
			}

			String payItForwardFrequency = prefs.getString(context.getString(R.string.pref_pay_it_forward_frequency), context.getString(R.string.pref_pay_it_forward_frequency_default)); 
			String nowPlayingOption = prefs.getString(context.getString(R.string.pref_now_playing), context.getString(R.string.pref_now_playing_default));
			boolean payItForward = prefs.getBoolean(context.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD), false);
			// The trial end is an epoch-millisecond time stored under the product id plus
			// "_trial"; when it is absent it reads as 0, so only a purchase enables the forward
			// alarm.
			long payItForwardTrialEnd = prefs.getLong(context.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD) + "_trial", 0);
			Date currentTimeStamp = new Date();		

			//Check now playing
			if(!nowPlayingOption.equals("disabled") && !nowPlayingOption.equals("manual")) {
				int nowPlayingFrequency = Integer.parseInt(prefs.getString(context.getString(R.string.pref_now_playing_frequency), context.getString(R.string.pref_now_playing_frequency_default)));
				if(nowPlayingFrequency > 0) {
					Intent now_playing_service = new Intent(context, com.torlatra.nuvuefree.CheckNowPlayingAlarmReceiver.class);
					PendingIntent now_playing_operation = PendingIntent.getBroadcast(context, 0, now_playing_service, 0);
					// Milliseconds: 15 minutes gives 900,000.
					int nowPlayingFrequencyMillis = nowPlayingFrequency * 60 * 1000;
					// Unlike the scan alarm, the first now-playing check waits one full interval
					// after boot.
					mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + nowPlayingFrequencyMillis, nowPlayingFrequencyMillis, now_playing_operation);
				}
			}			

			//Check Pay It Forward, but only if trial period has not ended or is a paid customer
			if((payItForward || currentTimeStamp.getTime() <= payItForwardTrialEnd) && (payItForwardFrequency.equals("daily") || payItForwardFrequency.equals("custom"))) {

				String[] send_at_array = prefs.getString(context.getString(R.string.pref_pay_it_forward_send_at), context.getString(R.string.pref_pay_it_forward_send_at_default)).split(":");
				// A send_at value without exactly one colon schedules nothing, and non-numeric
				// parts throw NumberFormatException when parsed.
				if(send_at_array.length == 2) {
					Intent forward_service = new Intent(context, com.torlatra.nuvuefree.ForwardNotificationAlarmReceiver.class);
					PendingIntent forward_operation = PendingIntent.getBroadcast(context, 0, forward_service, 0);

					Calendar calendar = Calendar.getInstance();

					int dayOffset = 0;

					calendar.setTimeInMillis(System.currentTimeMillis());
					//check to see when the latest time the report needs to be ran
					if(calendar.get(Calendar.HOUR_OF_DAY) > Integer.parseInt(send_at_array[0]) || ( calendar.get(Calendar.HOUR_OF_DAY) == Integer.parseInt(send_at_array[0]) && calendar.get(Calendar.MINUTE) > Integer.parseInt(send_at_array[1]) ) ) {
						// Example: with send_at "08:30" at 09:15 the time has passed, so the first
						// run moves to tomorrow at 08:30; at 08:30 exactly the minute check fails
						// and it stays today.
						dayOffset = 1;
					}

					// Only hour and minute are replaced, so the seconds and milliseconds of the
					// current time carry over into the trigger time.
					calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(send_at_array[0]));
					calendar.set(Calendar.MINUTE, Integer.parseInt(send_at_array[1]));

					if(dayOffset > 0) {
						calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
					}

					long dailyCheckMillis = AlarmManager.INTERVAL_DAY;

					//set check time
					mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), dailyCheckMillis, forward_operation);				
				}
			}
		}
	}
}
