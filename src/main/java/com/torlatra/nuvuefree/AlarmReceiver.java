/*
 * Turns each alarm broadcast into a MediaServerScanner start with the ALARM_WAKEFUL_SERVICE extra
 * set, using startWakefulService so a wake lock is held while the service starts.
 */
package com.torlatra.nuvuefree;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver
		{
		
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, com.torlatra.nuvuefree.MediaServerScanner.class);
		service.putExtra("ALARM_WAKEFUL_SERVICE", true);

		startWakefulService(context, service);		
	}
	
}
