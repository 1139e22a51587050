/*
 * Turns incoming cloud push messages into stored messages and system notifications. onHandleIntent
 * reads the message "type": user and broadcast messages are saved through DatabaseHelper, then
 * every new message is read back and passed to postNotifications. postNotifications posts either
 * one notification or a group with a summary, and buildNotification and buildCollageBitmap draw
 * sender avatars from loadSenderBitmap into one large icon. onHandleIntent must set the shared
 * fields before any helper runs, and the wakeful intent is completed at the end.
 */
package com.torlatra.nuvuefree;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.app.NotificationManager;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.NotificationMessage;
import com.torlatra.nuvuefree.cache.ScanRecord;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.plex.PlexConnector;
import com.torlatra.nuvuefree.api.ServerApi;

import java.util.ArrayList;
import java.util.Date;

public class GcmIntentService extends IntentService {
	
	
	
	/**
	 * Each of these fields is null until onHandleIntent assigns it, and buildNotification,
	 * postNotifications, buildCollageBitmap and loadSenderBitmap all read them, so the helpers can
	 * only be called from within onHandleIntent after that assignment.
	 */
	private DisplayHelper appSettings = null;
	private DatabaseHelper databaseHelper = null;
	private PlexConnector plexConnector = null;
	private ServerApi serverApi = null;
	private NotificationManager notificationManager = null;
	private SharedPreferences preferences = null;
	
	
	
	/**
	 * IntentService uses the name passed to super to name its worker thread; intents are handled
	 * one at a time on that thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");		
	}
	
	
	/**
	 * Builds the notification for one message; postNotifications uses it for a single message and
	 * for each child of a group. The sender's username is the title and the fixed messages title
	 * is the text, and a non-empty message body adds an expandable big-text style.
	 */
	private Notification buildNotification(NotificationMessage notification2, boolean isPartOfGroup) {
		int vibrateFlag = 0;
		final Intent resultIntent = new Intent(this, MainActivity.class);
	   	final Intent receiverIntent = new Intent(this, NotificationReceiver.class);
		String contentTitle = getString(R.string.messages_title);
		String ringtoneUri = preferences.getString(getString(R.string.pref_ringtone), null);
		boolean vibrationEnabled = preferences.getBoolean(getString(R.string.pref_vibrate), false);
		Notification.Builder builder = new Notification.Builder(this);
		// The extra and the request code 2 match the id the notification is posted under. The
		// delete intent is a broadcast to NotificationReceiver, and tapping the notification opens
		// MainActivity with CLEAR_TOP and SINGLE_TOP so an existing instance is reused.
		receiverIntent.putExtra("NOTIFICATION_ID", 2);
		PendingIntent pDeleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, receiverIntent, 0);
		builder.setDeleteIntent(pDeleteIntent);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("NOTIFICATION_ID", 2);
		PendingIntent pResultIntent = PendingIntent.getActivity(getApplicationContext(), 2, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pResultIntent);

		// Wraps the single message in an array so the same collage builder gives a one-tile icon
		// of that sender.
		NotificationMessage[] notifications = new NotificationMessage[] { notification2 };
		Bitmap largeIcon = buildCollageBitmap(notifications);
		String contentText = notification2.username;

		if (notification2.message != null && !notification2.message.isEmpty()) {
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
			bigTextStyle.setBigContentTitle(contentText);
			bigTextStyle.setSummaryText(contentTitle);
			bigTextStyle.bigText(notification2.message);
			builder.setStyle(bigTextStyle);
			builder.setTicker(notification2.message);
		}
		else {
			builder.setTicker(contentText);
		}
		
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);
		
		builder.setContentTitle(contentText);
		builder.setContentText(contentTitle);
		builder.setSmallIcon(R.drawable.ic_notify);
		builder.setAutoCancel(true);

		// During quiet hours neither sound nor defaults are set, so the notification arrives
		// silently. Otherwise setDefaults(0) leaves vibration off unless the preference adds
		// DEFAULT_VIBRATE.
		if (!appSettings.isQuietHours()) {
			if (ringtoneUri != null && !ringtoneUri.isEmpty())
				builder.setSound(Uri.parse(ringtoneUri));
			
			if (vibrationEnabled)
				vibrateFlag |= Notification.DEFAULT_VIBRATE;
			
			builder.setDefaults(vibrateFlag);
		}
		
		// The group key "2" matches the key that postNotifications gives the summary, so the
		// children are bundled under it.
		if (isPartOfGroup)
			builder.setGroup(Integer.toString(2));
		
		Notification.WearableExtender wearableExtender = new Notification.WearableExtender();
		
		return wearableExtender.extend(builder).build();
	}
	
	
	/**
	 * Returns an avatar for the sender of a message and never returns null. User id "0" gets the
	 * bundled app icon. Other senders are looked up in the database cache by server type and user
	 * id, then downloaded from thumbUrl and cached on success, and fall back to the default user
	 * icon if the download fails.
	 */
	private Bitmap loadSenderBitmap(NotificationMessage notification2) {
		Bitmap senderBitmap = null;
		
		if (notification2.userId.equals("0")) {
			senderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nuvue_user);
		}
		else {
			senderBitmap = databaseHelper.getUserBitmap(notification2.serverType, notification2.userId);
			if (senderBitmap == null) {
				senderBitmap = DisplayHelper.fetchBitmap(notification2.thumbUrl);
				if (senderBitmap != null)
					databaseHelper.saveUserBitmap(notification2.serverType, notification2.userId, senderBitmap, true);
				else
		    		senderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_user);
			}
		}
		
		return senderBitmap;
	}
	
	
	/**
	 * Shows the given messages, normally all new ones; a null or empty array posts nothing. A
	 * single message replaces notification id 2. Several messages give one grouped child each plus
	 * a summary that is again posted as id 2.
	 */
	private void postNotifications(NotificationMessage[] notifications) {
		Notification notification = null;
		int vibrateFlag = 0;

		if ((notifications != null) && (notifications.length > 0)) {
			if (notifications.length == 1) {
				notification = buildNotification(notifications[0], false);
				notificationManager.notify(2, notification);
			}
			else {
				final Intent resultIntent = new Intent(this, MainActivity.class);
				final Intent receiverIntent = new Intent(this, NotificationReceiver.class);
				String ringtoneUri = preferences.getString(getString(R.string.pref_ringtone), null);
				boolean vibrationEnabled = preferences.getBoolean(getString(R.string.pref_vibrate), false);
				
				// one grouped notification per message, followed by the summary
				for (int i = (notifications.length - 1); i >= 0; i--) {
					notification = buildNotification(notifications[i], true);
					int groupId = 0x8000000 | i;
					notificationManager.notify(groupId, notification);
				}
				
				Notification.Builder builder = new Notification.Builder(this);
				receiverIntent.putExtra("NOTIFICATION_ID", 2);
				PendingIntent pDeleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, receiverIntent, 0);
				builder.setDeleteIntent(pDeleteIntent);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				resultIntent.putExtra("NOTIFICATION_ID", 2);
				PendingIntent pResultIntent = PendingIntent.getActivity(getApplicationContext(), 2, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pResultIntent);

				// The summary title formats the message count into the new_messages string, and
				// its icon is a collage of up to four distinct senders across all messages.
				String contentText = String.format(getString(R.string.new_messages), notifications.length);
				Bitmap largeIcon = buildCollageBitmap(notifications);
				if (largeIcon != null)
					builder.setLargeIcon(largeIcon);
			
				builder.setTicker(contentText);
				builder.setContentTitle(contentText);
				builder.setContentText(getString(R.string.messages_title));
				builder.setSmallIcon(R.drawable.ic_notify);
				builder.setAutoCancel(true);
				builder.setGroup(Integer.toString(2));
				builder.setGroupSummary(true);

				// Sound and vibration follow the same quiet-hours rule as buildNotification,
				// applied here to the summary.
				if (!appSettings.isQuietHours()) {
					if (ringtoneUri != null && !ringtoneUri.isEmpty())
						builder.setSound(Uri.parse(ringtoneUri));
					
					if (vibrationEnabled)
						vibrateFlag |= Notification.DEFAULT_VIBRATE;
					
					builder.setDefaults(vibrateFlag);
				}

				notification = builder.build();
				notificationManager.notify(2, notification);
			}
		}
	}
	
	
	/**
	 * Draws sender avatars into one square bitmap sized by getSizeSmall. It returns null only for
	 * an empty array, which both callers avoid.
	 */
	private Bitmap buildCollageBitmap(NotificationMessage[] notifications) {
		Bitmap collageBitmap = null;
		
		if (notifications.length >= 1) {
			// one tile per distinct sender
			ArrayList<String> tempKeys = new ArrayList<String>();
			ArrayList<NotificationMessage> uniqueNotifications = new ArrayList<NotificationMessage>();
			for (NotificationMessage notification2 : notifications) {
				String key = notification2.serverType.toString() + "_" + notification2.userId;
				if (!tempKeys.contains(key)) {
					tempKeys.add(key);
					uniqueNotifications.add(notification2);
				}
			}
			
			// With a canvas size of 128, halfCanvasSize is 64, so the split lines fall at x=64 and
			// y=64. Lines are drawn after the images so they sit on top of the tile edges.
			int canvasSize = appSettings.getSizeSmall();
			int halfCanvasSize = canvasSize / 2;
			Paint strokePaint = new Paint();
	        collageBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
			Canvas mergedCanvas = new Canvas(collageBitmap);
			strokePaint.setColor(getResources().getColor(android.R.color.background_dark));
			strokePaint.setStrokeWidth(6);
			
			// The layout depends on the number of distinct senders. One fills the square. Two
			// split it into left and right halves, and the 0.5f crop matches those half-width,
			// full-height tiles. Three put a tall left half beside two right quarters. Four or
			// more fill a 2x2 grid, and only the first four senders are drawn.
			switch (uniqueNotifications.size()) {
			case 1:
				Bitmap bmp1 = loadSenderBitmap(uniqueNotifications.get(0));
		        mergedCanvas.drawBitmap(bmp1, DisplayHelper.centerCropRect(bmp1, 1.0f), new Rect(0, 0, canvasSize, canvasSize), null);		        
				break;
			case 2:
				NotificationMessage notification1 = uniqueNotifications.get(0);
				NotificationMessage notification2 = uniqueNotifications.get(1);
				Bitmap bmp2 = loadSenderBitmap(notification1);
				Bitmap bmp3 = loadSenderBitmap(notification2);
		        Rect source2 = DisplayHelper.centerCropRect(bmp2, 0.5f);
		        Rect target2 = new Rect(0, 0, halfCanvasSize, canvasSize);
		        Rect source3 = DisplayHelper.centerCropRect(bmp3, 0.5f);		        
		        Rect target3 = new Rect(halfCanvasSize, 0, canvasSize, canvasSize);
		        mergedCanvas.drawBitmap(bmp2, source2, target2, null);
		        mergedCanvas.drawBitmap(bmp3, source3, target3, null);
		        mergedCanvas.drawLine(halfCanvasSize, 0, halfCanvasSize, canvasSize, strokePaint);
				break;
			case 3:
				notification1 = uniqueNotifications.get(0);
				notification2 = uniqueNotifications.get(1);
				NotificationMessage notification3 = uniqueNotifications.get(2);
				bmp1 = loadSenderBitmap(notification1);
				bmp2 = loadSenderBitmap(notification2);
				bmp3 = loadSenderBitmap(notification3);
		        source2 = DisplayHelper.centerCropRect(bmp1, 0.5f);
		        target2 = new Rect(0, 0, halfCanvasSize, canvasSize);
		        Rect source3TR = DisplayHelper.centerCropRect(bmp2, 1.0f);		        
		        Rect target3TR = new Rect(halfCanvasSize, 0, canvasSize, halfCanvasSize);
		        Rect source3BR = DisplayHelper.centerCropRect(bmp3, 1.0f);		        
		        Rect target3BR = new Rect(halfCanvasSize, halfCanvasSize, canvasSize, canvasSize);
		        mergedCanvas.drawBitmap(bmp1, source2, target2, null);
		        mergedCanvas.drawBitmap(bmp2, source3TR, target3TR, null);
		        mergedCanvas.drawBitmap(bmp3, source3BR, target3BR, null);
		        mergedCanvas.drawLine(halfCanvasSize, 0, halfCanvasSize, canvasSize, strokePaint);
		        mergedCanvas.drawLine(halfCanvasSize, halfCanvasSize, canvasSize, halfCanvasSize, strokePaint);
				break;
			default:
				notification1 = uniqueNotifications.get(0);
				notification2 = uniqueNotifications.get(1);
				notification3 = uniqueNotifications.get(2);
				NotificationMessage notification4 = uniqueNotifications.get(3);
				bmp1 = loadSenderBitmap(notification1);
				bmp2 = loadSenderBitmap(notification2);
				bmp3 = loadSenderBitmap(notification3);
				Bitmap bmp4 = loadSenderBitmap(notification4);
		        Rect sourceTL = DisplayHelper.centerCropRect(bmp1, 1.0f);
		        Rect targetTL = new Rect(0, 0, halfCanvasSize, halfCanvasSize);
		        Rect sourceTR = DisplayHelper.centerCropRect(bmp2, 1.0f);		        
		        Rect targetTR = new Rect(halfCanvasSize, 0, canvasSize, halfCanvasSize);
		        Rect sourceBL = DisplayHelper.centerCropRect(bmp3, 1.0f);		        
		        Rect targetBL = new Rect(0, halfCanvasSize, halfCanvasSize, canvasSize);
		        Rect sourceBR = DisplayHelper.centerCropRect(bmp4, 1.0f);		        
		        Rect targetBR = new Rect(halfCanvasSize, halfCanvasSize, canvasSize, canvasSize);
		        mergedCanvas.drawBitmap(bmp1, sourceTL, targetTL, null);
		        mergedCanvas.drawBitmap(bmp2, sourceTR, targetTR, null);
		        mergedCanvas.drawBitmap(bmp3, sourceBL, targetBL, null);
		        mergedCanvas.drawBitmap(bmp4, sourceBR, targetBR, null);
		        mergedCanvas.drawLine(0, halfCanvasSize, canvasSize, halfCanvasSize, strokePaint);
		        mergedCanvas.drawLine(halfCanvasSize, 0, halfCanvasSize, canvasSize, strokePaint);
				break;
			}
		}
		
		return collageBitmap;
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Identifies the push message kind so only plain "gcm" data messages are processed below.
		com.google.android.gms.gcm.GoogleCloudMessaging gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
		final Bundle extras = intent.getExtras();
		final String messageType = gcmClient.getMessageType(intent);
			
		// Fetches the singletons and system services into the fields on every intent, before any
		// helper that reads them is called.
		appSettings = DisplayHelper.getInstance(this);
		databaseHelper = DatabaseHelper.getInstance(this);
		plexConnector = PlexConnector.getInstance(this);
		serverApi = ServerApi.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (!extras.isEmpty()) {
			if (messageType.equals("gcm")) {
				String gcmMessageType = extras.getString("type");
				if ((gcmMessageType != null) && !gcmMessageType.isEmpty()) {
					if (gcmMessageType.equals("user_message")) {
						String senderUserId = extras.getString("sender_user_id");
						String senderServerType = extras.getString("sender_server_type");
						String gcmMessage = extras.getString("message");
						String timeStamp = extras.getString("time");
						// A missing or unrecognized sender server type stays UNKNOWN. In that case
						// no own user id is looked up, and the sender is treated as a friend.
						ServerType serverType = ServerType.UNKNOWN;
						Date createdTime = new Date();
						NotificationMessage notification2 = null;
						
						if ((senderServerType != null) && !senderServerType.isEmpty()) {
							if (senderServerType.equals(ServerType.PLEX.toString())) {
								serverType = ServerType.PLEX;
							}
							else if (senderServerType.equals(ServerType.MEDIABROWSER.toString())) {
								serverType = ServerType.MEDIABROWSER;
							}
						}
						
						// The time extra is in seconds and is scaled to milliseconds, so "1500"
						// becomes 1,500,000 ms. If it fails to parse or is not positive, the value
						// stays 0 and createdTime keeps the current time.
						if ((timeStamp != null) && !timeStamp.isEmpty()) {
							long createdTimeValue = 0;
							try {
								createdTimeValue = Long.parseLong(timeStamp);
							}
							catch (Exception ignore) { }
							
							// time is sent in seconds
							if (createdTimeValue > 0)
								createdTime.setTime(createdTimeValue * 1000);
						}
						
						String myPlayerUserId = null;
						switch (serverType) {
						case PLEX:
							myPlayerUserId = preferences.getString(getString(R.string.pref_plex_userid), null);
							break;
						case MEDIABROWSER:
							myPlayerUserId = preferences.getString(getString(R.string.pref_mediabrowser_userid), null); 
							break;
						default:
							break;
						}
						
						// A message whose sender id equals this device's own stored id for that
						// server type is attributed to the stored account at index 0 of that
						// server type. If no such account exists, the message is dropped.
						if ((myPlayerUserId != null) && senderUserId.equals(myPlayerUserId)) {
							Identity identity = null;
							switch (serverType) {
							case PLEX:
								identity = plexConnector.getAccount(0);
								break;
							case MEDIABROWSER:
								identity = serverApi.getStoredUser(0);
								break;
							default:
								break;
							}
							
							if (identity != null) {
								notification2 = new NotificationMessage(identity, gcmMessage, createdTime);
								// Every message is stored first, and then all new messages are
								// posted again, so the notification always shows the full set
								// rather than only the latest one.
								databaseHelper.addMessage(notification2);
								NotificationMessage[] allNotifications = databaseHelper.getMessages(DatabaseHelper.NEW_MESSAGE_FILTER);
								postNotifications(allNotifications);
							}
						}
						else {
							// A sender not found among the stored friends triggers a resync. That
							// resync runs only if both stored tokens are present and non-empty,
							// and the same lookup is tried once more afterwards.
							SharedUser friend = databaseHelper.getFriendByUserId(serverType, senderUserId);
							if (friend == null) {
								// unknown sender: resync friends and shares, then look it up again
								String plexAccessToken = preferences.getString(getString(R.string.pref_plex_auth_token), null);
								String plexNuvueAuthToken = preferences.getString(getString(R.string.pref_plex_nuvue_token), null);
								
								if ((plexAccessToken != null) && !plexAccessToken.isEmpty() &&
									(plexNuvueAuthToken != null) && !plexNuvueAuthToken.isEmpty()) {
									SharedUser[] plexUsers = null;
									Date scanStartTime = new Date();
									
									try {
										// Fetched users are synced only if both the user list and
										// the license types come back. Any exception is ignored so
										// the share sync and the second lookup still run.
										plexUsers = plexConnector.fetchUsers(plexAccessToken, scanStartTime);
										if (plexUsers != null) {
											int[] validationResults = NuvueApi.getLicenseType(plexNuvueAuthToken, plexUsers);
											if (validationResults != null) {
												databaseHelper.syncFriends(ServerType.PLEX, plexUsers, validationResults, scanStartTime);
											}
										}
									}
									catch (Exception ignore) { }
									
									// Shares are refreshed only if friends with own sharing are
									// stored. One owned server that fails does not stop the
									// others, because each fetch and sync has its own try.
									plexUsers = databaseHelper.getFriends(DatabaseHelper.OWN_SHARING_FILTER);
									if ((plexUsers != null) && (plexUsers.length > 0)) {
										Server[] plexServers = databaseHelper.getServers(DatabaseHelper.OWNED_FILTER);
										for (Server plexServer : plexServers) {
											ScanRecord[] scanRecords = null; 
											try {
												scanRecords = plexConnector.fetchSharedServers(plexAccessToken, plexServer.machineId, scanStartTime);
												databaseHelper.syncShares(ServerType.PLEX, plexServer.machineId, scanRecords, scanStartTime);
											}
											catch (Exception ex) { }
										}
									}
									
								}
								
								friend = databaseHelper.getFriendByUserId(serverType, senderUserId);
							}
							
							// If the sender is still unknown after the resync, the message is
							// dropped without being stored or shown.
							if (friend != null) {
								notification2 = new NotificationMessage(friend, gcmMessage, createdTime);
								databaseHelper.addMessage(notification2);
								NotificationMessage[] allNotifications = databaseHelper.getMessages(DatabaseHelper.NEW_MESSAGE_FILTER);
								postNotifications(allNotifications);
							}
						}
					}
					else if (gcmMessageType.equals("broadcast_message")) {
						String gcmMessage = extras.getString("message");
						String timeStamp = extras.getString("time");
						Date createdTime = new Date();
						
						if ((timeStamp != null) && !timeStamp.isEmpty()) {
							long createdTimeValue = 0;
							try {
								createdTimeValue = Long.parseLong(timeStamp);
							}
							catch (Exception ignore) { }
							
							if (createdTimeValue > 0)
								createdTime.setTime(createdTimeValue * 1000);
						}
						
						// Broadcast messages have no sender. They use the same
						// seconds-to-milliseconds timestamp handling and are stored and posted
						// like user messages.
						NotificationMessage notification2 = new NotificationMessage(gcmMessage, createdTime);
						databaseHelper.addMessage(notification2);
						NotificationMessage[] allNotifications = databaseHelper.getMessages(DatabaseHelper.NEW_MESSAGE_FILTER);
						postNotifications(allNotifications);
					}
					else if (gcmMessageType.equals("refresh_friends")) {
						// Hands the friend refresh to MediaServerScanner as a separate service,
						// using the REFRESH_FRIENDS extra.
						Intent refreshFriendsIntent = new Intent(this, MediaServerScanner.class).putExtra("REFRESH_FRIENDS", true);
						startService(refreshFriendsIntent);
					}
					else if (gcmMessageType.equals("verify")) {
						
					}
				}
			}
		}
		
		// No branch returns early, so this call is reached after every handled message type. It
		// ends the wakeful work that GcmBroadcastReceiver started.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	
}
