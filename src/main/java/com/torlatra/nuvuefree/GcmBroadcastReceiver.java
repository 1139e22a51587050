package com.torlatra.nuvuefree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each received GCM message to GcmIntentService under a wake lock; the service releases it
 * with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
		{
		
	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent, extras included, is retargeted at GcmIntentService before the wake lock
		// is taken.
		startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
		// Reports the broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
	
}
