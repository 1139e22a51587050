/*
 * Like the plain alarm receiver, it starts MediaServerScanner under a wake lock, but it adds the
 * CHECK_NOW_PLAYING extra beside ALARM_WAKEFUL_SERVICE.
 */
package com.torlatra.nuvuefree;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class CheckNowPlayingAlarmReceiver extends WakefulBroadcastReceiver
		{
		
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, com.torlatra.nuvuefree.MediaServerScanner.class);
		service.putExtra("ALARM_WAKEFUL_SERVICE", true);
		service.putExtra("CHECK_NOW_PLAYING", true);

		startWakefulService(context, service);		
	}
	
}
