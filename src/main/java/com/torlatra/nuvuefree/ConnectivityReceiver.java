/*
 * On any broadcast it receives, clears the cached connection state held by PlexConnector and
 * ServerApi. If the device is offline, or the now-playing preference is "wifi" while the device is
 * off the local network, it cancels the notification with id 3 and marks now-playing data stale in
 * the database. It always ends by sending a CONNECTIVITY_CHANGED broadcast.
 */
package com.torlatra.nuvuefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.app.NotificationManager;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.plex.PlexConnector;

public class ConnectivityReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//shared objects
		DisplayHelper mDisplayHelper = DisplayHelper.getInstance(context);
		DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(context);
		
		//Clear cached connection state
		PlexConnector.getInstance(context).clearCache();
		ServerApi.getInstance(context).clearSessions();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String nowPlayingPref = prefs.getString(context.getString(R.string.pref_now_playing), context.getString(R.string.pref_now_playing_default));
		
		if(!mDisplayHelper.isNetworkConnected() || (nowPlayingPref.equals("wifi") && !mDisplayHelper.isOnLocalNetwork())) {
			//cancel current now playing
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(3);
			
			mDatabaseHelper.markNowPlayingStale();
		}
		

		
		// LocalBroadcastManager delivers this only to receivers registered inside this app's
		// process.
		Intent connectivityIntent = new Intent("CONNECTIVITY_CHANGED");
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(connectivityIntent);
		
	}
	
}
