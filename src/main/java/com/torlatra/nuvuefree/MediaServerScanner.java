/*
 * Runs one background job per incoming intent: a what's-playing scan, a forward-by-email pass, a
 * friends-only refresh, or a full scan of Plex and MediaBrowser servers. A scan pulls servers,
 * friends, shares, sections and items from the remote clients and syncs them into DatabaseHelper.
 * The items the database then flags as new are collected and turned into grouped system
 * notifications. Progress and errors go out as local broadcasts whose actions intentFilterFor
 * lists. onHandleIntent fills the shared fields before any scan runs. Servers acquired or given a
 * session along the way are kept in touchedServers, so the what's-playing and full-scan paths can
 * release them when their work ends.
 */
package com.torlatra.nuvuefree;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.app.NotificationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.MediaItem;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.PlaybackSession;
import com.torlatra.nuvuefree.cache.ScanRecord;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.cache.UserProfile;
import com.torlatra.nuvuefree.api.Authentication;
import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.api.User;
import com.torlatra.nuvuefree.plex.PlexConnector;
import com.torlatra.nuvuefree.plex.UserInfo;
import com.mailer.client.Mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class MediaServerScanner extends IntentService {
	/**
	 * These helper, client, manager and preference fields stay null until onHandleIntent assigns
	 * them at the start of each intent. Every private method here reads them, so none of those
	 * methods may run before that assignment.
	 */
	private DisplayHelper displayHelper = null;
	private DatabaseHelper mediaDatabase = null;
	private PlexConnector plexClient = null;
	private ServerApi mediaBrowserClient = null;
	private NotificationManager notificationManager = null;
	private SharedPreferences preferences = null;
	/**
	 * Holds the Plex servers acquired and the MediaBrowser servers whose session was opened while
	 * one intent is handled. onHandleIntent replaces it with a new empty list for each intent, and
	 * releaseTouchedServers walks it once the work is done.
	 */
	private ArrayList<Server> touchedServers = null;
	
	/**
	 * IntentService uses this name for its worker thread. Intents are handled one at a time on
	 * that thread, so the fields above are never shared between two jobs running at once.
	 */
	public MediaServerScanner() {
		super("MediaServerScanner");
	}
	
	/**
	 * Sends the title and body as a local broadcast, which any receiver registered through
	 * intentFilterFor can show. For the REFRESH_ERROR action, which every caller in this file
	 * passes, it also posts a system notification. Tapping that notification opens MainActivity
	 * with the same title and body and, when an exception was given, its stack trace.
	 */
	private void broadcastError(String action, String title, String text, Exception ex) {
		Intent intent = new Intent(action);
		String stackTrace = null;
		intent.putExtra("MESSAGE_TITLE", title);
		intent.putExtra("MESSAGE_BODY", text);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		if (action.equals("REFRESH_ERROR")) {
			Notification.Builder builder = new Notification.Builder(this);
			Intent notifyIntent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent;
			
			// A stack trace is captured only when an exception is passed in. Without one,
			// stackTrace stays null, and the extra is left off the tap intent further down.
			if (ex != null) {
				StringWriter writer = new StringWriter();
				ex.printStackTrace(new PrintWriter(writer));
				stackTrace = writer.toString();
			}
			
			builder.setTicker(text);
			builder.setContentTitle(title);
			builder.setContentText(getString(R.string.error));
			builder.setSmallIcon(R.drawable.ic_notify);
			builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_dialog_alert));
			builder.setAutoCancel(true);
			
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 99 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every error
			// and overwrites its extras. The notification is also always posted with id 0, so a
			// newer error replaces both the visible notification and the details that tapping it
			// shows.
			notifyIntent.putExtra("NOTIFICATION_ID", 99);
			notifyIntent.putExtra("MESSAGE_TITLE", title);
			notifyIntent.putExtra("MESSAGE_BODY", text);
			if ((stackTrace != null) && (!stackTrace.isEmpty())) {
				notifyIntent.putExtra("MESSAGE_STACK_TRACE", stackTrace);
			}
			pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 99, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			
			// During quiet hours the error notification is still posted, but with no sound or
			// vibration defaults.
			if (!displayHelper.isQuietHours()) {
				builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			}
			notificationManager.notify(0, builder.build());
		}
	}
	
	/**
	 * Dispatches on server type: Plex servers are released through the Plex client and
	 * MediaBrowser servers through the session API. A server of any other type in the list is
	 * skipped. The list is not cleared afterwards; the next intent simply starts with a new list.
	 */
	private void releaseTouchedServers() {
		for (Server server : touchedServers) {
			if (server.type == ServerType.PLEX) {
				plexClient.release(server);
			} else if (server.type == ServerType.MEDIABROWSER) {
				mediaBrowserClient.releaseSession(server);
			}
		}
	}
	
	/**
	 * Full Plex scan. It signs in if no token is cached, then syncs friends, servers and shares.
	 * For each allowed server it fetches sections and What's New or What's Next items. A null
	 * newItems or nextItems list turns off that mode. Otherwise the items the database flags as
	 * new after syncing are appended to the list for the notification step.
	 */
	private void scanPlexServers(ArrayList<MediaItem> newItems, ArrayList<MediaItem> nextItems, Date today) {
		String username = preferences.getString(getString(R.string.pref_plex_username), null);
		String password = preferences.getString(getString(R.string.pref_plex_password), null);
		String authToken = preferences.getString(getString(R.string.pref_plex_auth_token), null);
		boolean plexLogin = preferences.getBoolean(getString(R.string.pref_plex_login), false);
		boolean filterChanged = preferences.getBoolean(getString(R.string.pref_plex_filters_changed), false);
		boolean filterServers = preferences.getBoolean(getString(R.string.pref_plex_filter_servers), false);
		boolean filterSections = preferences.getBoolean(getString(R.string.pref_plex_filter_libraries), false);
		boolean filterTvSeries = preferences.getBoolean(getString(R.string.pref_plex_filter_series), false);
		
		// The filters-changed flag is consumed here. It is reset to false at the start of the scan
		// whenever it was set, before any login check, so it is cleared even when no Plex login is
		// configured.
		if (filterChanged) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(getString(R.string.pref_plex_filters_changed), false);
			editor.commit();
		}
		
		// All three must hold: the login preference is on, the username is non-empty, and the
		// password is non-null. An empty password passes this test but fails the check just below,
		// so the method then does nothing and reports nothing.
		if (plexLogin && (username != null) && (!username.isEmpty()) && (password != null)) {
			try {
				// These defaults only matter if the later branches are skipped. Once a token
				// exists, they are overwritten from the filter preferences, each of which defaults
				// to true.
				boolean monitorNewServers = true;
				boolean monitorNewSections = true;
				boolean monitorNewTvSeries = true;
				if (!password.isEmpty()) {
					UserInfo user;
					
					// Signing in happens only when no token is cached. A token obtained here is
					// committed at once, so later scans reuse it. If sign-in returns no token,
					// authToken stays empty and the rest of the scan is skipped without an error.
					if ((authToken == null) || (authToken.isEmpty())) {
						user = plexClient.signIn(username, password, true);
						
						if ((user != null) && (user.authenticationToken != null) && (!user.authenticationToken.isEmpty())) {
							SharedPreferences.Editor editor = preferences.edit();
							authToken = user.authenticationToken;
							editor.putString(getString(R.string.pref_plex_auth_token), authToken);
							editor.commit();
						}
					}
					
					if ((authToken != null) && (!authToken.isEmpty())) {
						monitorNewServers = preferences.getBoolean(getString(R.string.pref_plex_filter_monitor_new_servers), true);
						monitorNewSections = preferences.getBoolean(getString(R.string.pref_plex_filter_monitor_new_libraries), true);
						monitorNewTvSeries = preferences.getBoolean(getString(R.string.pref_plex_filter_monitor_new_series), true);

						// Syncing friends is best effort. Any exception is swallowed so the server
						// sync still runs. It also needs three things: a non-null shared-user
						// array, a stored nuvue token, and non-null license types. Without all
						// three, the database keeps its current friend rows.
						try {
							SharedUser[] sharedUsers = plexClient.fetchUsers(authToken, today);
							if (sharedUsers != null) {
								String nuvueToken = preferences.getString(getString(R.string.pref_plex_nuvue_token), null);
								if ((nuvueToken != null) && (!nuvueToken.isEmpty())) {
									int[] licenseTypes = NuvueApi.getLicenseType(nuvueToken, sharedUsers);
									if (licenseTypes != null) {
										mediaDatabase.syncFriends(ServerType.PLEX, sharedUsers, licenseTypes, today);
									}
								}
							}
						} catch (Exception ex2) { }
						
						// A null server list leaves the stored servers alone. A non-null list is
						// synced together with the monitor-new-servers preference.
						Server[] servers = plexClient.fetchPlexServers(authToken, today);
						
						if (servers != null) {
							mediaDatabase.syncServers(servers, ServerType.PLEX, today, monitorNewServers);
						}
						
						// Share records are fetched only if at least one friend matches the
						// own-sharing and Plex filters. Each owned Plex server is then queried by
						// its machine id. A failure for one server is swallowed, so the loop moves
						// on to the next.
						SharedUser[] sharedWithFriends = mediaDatabase.getFriends(DatabaseHelper.OWN_SHARING_FILTER + " AND " + DatabaseHelper.PLEX_SERVER_FILTER_ALT);
						if ((sharedWithFriends != null) && (sharedWithFriends.length > 0)) {
							Server[] localServers = mediaDatabase.getServers(DatabaseHelper.OWNED_FILTER + " AND " + DatabaseHelper.PLEX_TYPE_FILTER);
							for (Server localServer : localServers) {
								try {
									ScanRecord[] scanRecords = plexClient.fetchSharedServers(authToken, localServer.machineId, today);
									mediaDatabase.syncShares(ServerType.PLEX, localServer.machineId, scanRecords, today);
								} catch (Exception ex) { }
							}
						}
							
						// The loop runs over every Plex server stored in the database, not only
						// those just fetched. So a server that the account no longer returns is
						// still handled according to its stored allowed and monitored flags.
						Server[] plexServers = mediaDatabase.getServers(DatabaseHelper.PLEX_TYPE_FILTER);
						for (Server server : plexServers) {
							// A server that is not allowed, or that is filtered out and
							// unmonitored, is never contacted. Its sections and both item lists
							// are synced with null in place of fetched data. It adds nothing to
							// newItems or nextItems.
							if ((!server.allowed) || (filterServers && (!server.monitored))) {
								mediaDatabase.syncSections(null, server, today, monitorNewSections);
								mediaDatabase.syncItems(BrowseMode.NEW, null, server, today, filterTvSeries, monitorNewTvSeries);
								mediaDatabase.syncItems(BrowseMode.NEXT, null, server, today, filterTvSeries, monitorNewTvSeries);
							} else {
								// The token passed to acquire comes from the server's
								// accessTokenOrDefault, given the account token. If acquire fails,
								// the server is skipped silently and is not added to
								// touchedServers.
								String accessToken = server.accessTokenOrDefault(authToken);
								// Every server acquired here is recorded, so releaseTouchedServers
								// can release it after the scan.
								if (plexClient.acquire(server, accessToken, today)) {
									touchedServers.add(server);
									Library[] sections = plexClient.fetchSections(server);

									if (sections != null) {
										mediaDatabase.syncSections(sections, server, today, monitorNewSections);
									}
								
									Library[] filteredSections;
									// With library filtering on, only sections matching the
									// monitored-item filter are fetched. Otherwise the default
									// section filter applies. Both queries run after syncSections,
									// so a section that was just discovered can already be
									// included.
									if (filterSections) {
										filteredSections = mediaDatabase.getSections(DatabaseHelper.MONITORED_ITEM_FILTER, server.databaseId);
									} else {
										filteredSections = mediaDatabase.getSections(DatabaseHelper.DEFAULT_SECTION_FILTER, server.databaseId);
									}
									
									// After the sync, the lists receive the database rows that
									// carry the new flag, not the raw fetched array. For example,
									// if 20 items are fetched and 3 of them are flagged new after
									// syncing, 3 items are appended for this server.
									if (newItems != null) {
										MediaItem[] newMediaItems = plexClient.fetchMediaItems(BrowseMode.NEW, server, filteredSections);
										if (newMediaItems != null) {
											mediaDatabase.syncItems(BrowseMode.NEW, newMediaItems, server, today, filterTvSeries, monitorNewTvSeries);
											MediaItem[] rescanItems = mediaDatabase.getItems(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, server.databaseId, 0);
											newItems.addAll(Arrays.asList(rescanItems));
										}
									}
									if (nextItems != null) {
										MediaItem[] nextMediaItems = plexClient.fetchMediaItems(BrowseMode.NEXT, server, filteredSections);
										if (nextMediaItems != null) {
											mediaDatabase.syncItems(BrowseMode.NEXT, nextMediaItems, server, today, filterTvSeries, monitorNewTvSeries);
											MediaItem[] rescanItems = mediaDatabase.getItems(BrowseMode.NEXT, DatabaseHelper.NEW_FLAG_FILTER, server.databaseId, 0);
											nextItems.addAll(Arrays.asList(rescanItems));
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				//-- If we got an "Invalid authorization token" error, reset the token so we can try to sign in again next time.

				String errorMessage = ex.getMessage();
				
				// Only an exact match against the localized invalid-token string clears the cached
				// token. Any other message is reported as a scan error, and a null message is
				// reported with the generic unexpected-error text. Either report broadcasts
				// REFRESH_ERROR and posts the error notification.
				if (errorMessage != null) {
					if (errorMessage.equals(getString(R.string.invalid_authorization_token))) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.remove(getString(R.string.pref_plex_auth_token));
						editor.commit();
					} else {
						broadcastError("REFRESH_ERROR", getString(R.string.error_scanning_servers), errorMessage, ex);
					}
				} else {
					broadcastError("REFRESH_ERROR", getString(R.string.error_scanning_servers), getString(R.string.error_unexpected), ex);
				}
			}
		}
	}
	
	/**
	 * A lighter Plex pass used by the friends-only refresh. It syncs friends and share records but
	 * no servers, sections or items. It never signs in: if no token is cached, it does nothing.
	 * Exceptions from the database reads below are not caught here and reach the handler in
	 * onHandleIntent.
	 */
	private void refreshPlexRecent(Date today) {
		String authToken = preferences.getString(getString(R.string.pref_plex_auth_token), null);
		
		if ((authToken != null) && (!authToken.isEmpty())) {
			try {
				SharedUser[] sharedUsers = plexClient.fetchUsers(authToken, today);
				if (sharedUsers != null) {
					String nuvueToken = preferences.getString(getString(R.string.pref_plex_nuvue_token), null);
					if ((nuvueToken != null) && (!nuvueToken.isEmpty())) {
						int[] licenseTypes = NuvueApi.getLicenseType(nuvueToken, sharedUsers);
						if (licenseTypes != null) {
							mediaDatabase.syncFriends(ServerType.PLEX, sharedUsers, licenseTypes, today);
						}
					}
				}
			} catch (Exception ex2) { }
			
			// The same best-effort friend sync as in scanPlexServers is followed by share records
			// for owned servers. Each server's fetch is wrapped on its own, so one failure does
			// not stop the rest.
			SharedUser[] sharedWithFriends = mediaDatabase.getFriends(DatabaseHelper.OWN_SHARING_FILTER);
			if ((sharedWithFriends != null) && (sharedWithFriends.length > 0)) {
				Server[] localServers = mediaDatabase.getServers(DatabaseHelper.OWNED_FILTER);
				for (Server localServer : localServers) {
					try {
						ScanRecord[] scanRecords = plexClient.fetchSharedServers(authToken, localServer.machineId, today);
						mediaDatabase.syncShares(ServerType.PLEX, localServer.machineId, scanRecords, today);
					} catch (Exception ex) { }
				}
			}
		}
	}
	
	/**
	 * Full MediaBrowser scan with two login styles. In connect mode, an account token lists the
	 * servers and friends are synced per server. In direct mode, each stored server is
	 * authenticated by name with its own token. Sections and items then flow into newItems and
	 * nextItems the same way as in the Plex scan.
	 */
	private void scanMediaBrowserServers(ArrayList<MediaItem> newItems, ArrayList<MediaItem> nextItems, Date today) {
		String username = preferences.getString(getString(R.string.pref_mediabrowser_username), null);
		String userId = preferences.getString(getString(R.string.pref_mediabrowser_userid), null);
		String password = preferences.getString(getString(R.string.pref_mediabrowser_password), null);
		String accessToken = preferences.getString(getString(R.string.pref_mediabrowser_auth_token), null);
		String nuvueToken = preferences.getString(getString(R.string.pref_mediabrowser_nuvue_token), null);
		boolean mediaBrowserLogin = preferences.getBoolean(getString(R.string.pref_mediabrowser_login), false);
		boolean mediaBrowserLoginConnect = preferences.getBoolean(getString(R.string.pref_mediabrowser_login_connect), false);
		boolean monitorNewServers = preferences.getBoolean(getString(R.string.pref_mediabrowser_filter_monitor_new_servers), true);
		boolean monitorNewSections = preferences.getBoolean(getString(R.string.pref_mediabrowser_filter_monitor_new_libraries), true);
		boolean monitorNewTvSeries = preferences.getBoolean(getString(R.string.pref_mediabrowser_filter_monitor_new_series), true);
		boolean filterServers = preferences.getBoolean(getString(R.string.pref_mediabrowser_filter_servers), false);
		boolean filterSections = preferences.getBoolean(getString(R.string.pref_mediabrowser_filter_libraries), false);
		boolean filterTvSeries = preferences.getBoolean(getString(R.string.pref_mediabrowser_filter_series), false);
		boolean filterChanged = preferences.getBoolean(getString(R.string.pref_mediabrowser_filters_changed), false);
		
		// Like the Plex flag, this filters-changed flag is reset before the login checks, whether
		// or not a scan follows.
		if (filterChanged) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(getString(R.string.pref_mediabrowser_filters_changed), false);
			editor.commit();
		}
		// Unlike the Plex check, a non-empty user id is required as well as the username. A
		// non-null password is enough here, even an empty one, because both authentication calls
		// receive it as it is.
		if (mediaBrowserLogin && (username != null) && (!username.isEmpty()) && (userId != null) && (!userId.isEmpty()) && (password != null)) {
			// Only connect mode refreshes the server list from the account. In direct mode, only
			// servers already stored in the database are scanned. Any exception in this block is
			// swallowed, and the stored servers are still scanned below.
			if (mediaBrowserLoginConnect) {
				try {
					Authentication user;
					
					// Connect authentication runs only when no account token is cached. A new
					// token is committed, so later scans skip this call until an invalid-token
					// error removes it.
					if ((accessToken == null) || (accessToken.isEmpty())) {
						user = mediaBrowserClient.authenticateConnect(username, password);
						
						if ((user != null) && (user.accessToken != null) && (!user.accessToken.isEmpty())) {
							SharedPreferences.Editor editor = preferences.edit();
							accessToken = user.accessToken;
							editor.putString(getString(R.string.pref_mediabrowser_auth_token), accessToken);
							editor.commit();
						}
					}

					Server[] servers = mediaBrowserClient.getServers(userId, accessToken, today);
					
					if (servers != null) {
						mediaDatabase.syncServers(servers, ServerType.MEDIABROWSER, today, monitorNewServers);
					}

				} catch (Exception ex) { }
			}
				
			Server[] mediaBrowserServers = mediaDatabase.getServers(DatabaseHelper.MEDIABROWSER_TYPE_FILTER);
			for (Server localServer : mediaBrowserServers) {
				// The monitored filter applies only in connect mode. In direct mode, every allowed
				// server is scanned. A skipped server has its friends, shares, sections and both
				// item lists synced with null, and no network call is made for it.
				if ((!localServer.allowed) || (mediaBrowserLoginConnect && filterServers && (!localServer.monitored))) {
					mediaDatabase.syncFriendsForServer(localServer, null, null, today);
					mediaDatabase.syncShares(localServer.type, localServer.machineId, null, today);
					mediaDatabase.syncSections(null, localServer, today, monitorNewSections);
					mediaDatabase.syncItems(BrowseMode.NEW, null, localServer, today, filterTvSeries, monitorNewTvSeries);
					mediaDatabase.syncItems(BrowseMode.NEXT, null, localServer, today, filterTvSeries, monitorNewTvSeries);
				} else {
					// Each server gets at most two attempts. A second pass happens only when the
					// first fails with an invalid-token error in direct mode, after the stored
					// token has been cleared. Every other outcome breaks out after one pass.
					for (int i = 0; i < 2; i++ ) {
						boolean retrySession = false;
						
						// In direct mode, a server without a stored token is authenticated at its
						// resolved address. A new token is written to the database and the server
						// is re-read, so localServer.accessToken carries it into the session
						// check. The shared accessToken variable is overwritten here, but it is
						// read again only on the connect path, which this branch never takes.
						if ((!mediaBrowserLoginConnect) && ((localServer.accessToken == null) || (localServer.accessToken.isEmpty()))) {
							String serverUrl = mediaBrowserClient.resolveServerAddress(localServer);
							if ((serverUrl != null) && (!serverUrl.isEmpty())) {
								try {
									Authentication auth = mediaBrowserClient.authenticateByName(serverUrl, username, userId, password);
									accessToken = null;
									if (auth != null) {
										accessToken = auth.accessToken;
									}
									
									if ((accessToken != null) && (!accessToken.isEmpty())) {
										mediaDatabase.setServerAccessToken(localServer.databaseId, accessToken);
										localServer = mediaDatabase.getServer(localServer.databaseId);
									}
								} catch (Exception ex) { }
							}
						}
						
						// A session is opened only when the server has a token. If the token is
						// missing, or openSession fails, the attempt ends with no retry. The
						// server is added to touchedServers only after its session is open.
						if ((localServer.accessToken != null) && (!localServer.accessToken.isEmpty()) && (mediaBrowserClient.openSession(localServer, userId, mediaBrowserLoginConnect, today))) {
							try {
								touchedServers.add(localServer);
								
								// Friend and share syncing needs connect mode and a stored nuvue
								// token. Any failure inside is swallowed, so the section and item
								// scan below still runs.
								if (mediaBrowserLoginConnect) {
									if ((nuvueToken != null) && (!nuvueToken.isEmpty())) {
										try {
											User[] serverUsers = mediaBrowserClient.getUsers(localServer);
											if (serverUsers != null) {
												ArrayList<SharedUser> sharedUsers = new ArrayList<SharedUser>();
												ArrayList<ScanRecord> sharedRecords = new ArrayList<ScanRecord>();
												for (User serverUser : serverUsers) {
													// Which users count as friends depends on ownership.
													// On an owned server, users with the guest link type
													// count. On a server not owned, users with the
													// linkeduser link type count. The comparison ignores
													// case, and either way the user must have a connect
													// user id.
													if (((localServer.owned) && (serverUser.connectLinkType != null) && (serverUser.connectLinkType.compareToIgnoreCase("guest") == 0) || ((!localServer.owned) && (serverUser.connectLinkType != null) && (serverUser.connectLinkType.compareToIgnoreCase("linkeduser") == 0))) && (serverUser.connectUserId != null) && (!serverUser.connectUserId.isEmpty())) {
														// The connected-user profile is looked up in the
														// database first. The connect service is asked only
														// on a miss, and a fetched profile is saved, so
														// later scans skip the remote call for that user.
														UserProfile user = mediaDatabase.getConnectedUser(ServerType.MEDIABROWSER, serverUser.connectUserId);
														if (user == null) {
															user = mediaBrowserClient.getConnectUser(accessToken, serverUser.connectUserId);
															if (user != null) {
																mediaDatabase.saveConnectedUser(user);
															}
														}
														if (user != null) {
															sharedUsers.add(new SharedUser(localServer.databaseId, serverUser, user, today));
															// Only owned servers build share records. Each
															// folder visible to a friend becomes one record. For
															// example, a friend who sees three folders gives
															// three records. A folder fetch failure for one
															// friend is swallowed, and that friend simply adds
															// no records.
															if (localServer.owned) {
																try {
																	Library[] sections = mediaBrowserClient.getFolders(localServer, serverUser.id);
																	if (sections != null) {
																		for (Library section : sections) {
																			sharedRecords.add(new ScanRecord(ServerType.MEDIABROWSER, user.userId, user.username, localServer.machineId, localServer.name, section.keyString, section.title, today));
																		}
																	}
																} catch (Exception ex3) { }
															}
														}
													}
												}
												SharedUser[] sharedWithUsers = sharedUsers.toArray(new SharedUser[sharedUsers.size()]);
												// License types are requested even when no friend
												// qualified. The database is then synced with the
												// resulting arrays, which may be empty.
												int[] licenseTypes = NuvueApi.getLicenseType(nuvueToken, sharedWithUsers);
												mediaDatabase.syncFriendsForServer(localServer, sharedWithUsers, licenseTypes, today);
												mediaDatabase.syncShares(localServer.type, localServer.machineId, sharedRecords.toArray(new ScanRecord[sharedRecords.size()]), today);
											}
										} catch (Exception ex2) { }
									}
								}
								
								// Here getFolders is called with null in place of the user id that
								// the friend loop passes. The sections returned are synced before
								// the filtered section list is read back.
								Library[] sections = mediaBrowserClient.getFolders(localServer, null);
								if (sections != null) {
									mediaDatabase.syncSections(sections, localServer, today, monitorNewSections);
								}
								
								Library[] filteredSections;
								if (filterSections) {
									filteredSections = mediaDatabase.getSections(DatabaseHelper.MONITORED_ITEM_FILTER, localServer.databaseId);
								} else {
									filteredSections = mediaDatabase.getSections(DatabaseHelper.DEFAULT_SECTION_FILTER, localServer.databaseId);
								}
								
								if (newItems != null) {
									MediaItem[] libraryItems = mediaBrowserClient.getLatestItems(BrowseMode.NEW, localServer, filteredSections);
									if (libraryItems != null) {
										mediaDatabase.syncItems(BrowseMode.NEW, libraryItems, localServer, today, filterTvSeries, monitorNewTvSeries);
										MediaItem[] rescanItems = mediaDatabase.getItems(BrowseMode.NEW, DatabaseHelper.NEW_FLAG_FILTER, localServer.databaseId, 0);
										newItems.addAll(Arrays.asList(rescanItems));
									}
								}
								if (nextItems != null) {
									MediaItem[] libraryItems = mediaBrowserClient.getLatestItems(BrowseMode.NEXT, localServer, filteredSections);
									if (libraryItems != null) {
										mediaDatabase.syncItems(BrowseMode.NEXT, libraryItems, localServer, today, filterTvSeries, monitorNewTvSeries);
										MediaItem[] rescanItems = mediaDatabase.getItems(BrowseMode.NEXT, DatabaseHelper.NEW_FLAG_FILTER, localServer.databaseId, 0);
										nextItems.addAll(Arrays.asList(rescanItems));
									}
								}
								// The scan time is stamped only in direct mode, after both item
								// modes finished without throwing.
								if (!mediaBrowserLoginConnect) {
									mediaDatabase.setServerScannedAt(localServer.databaseId, today);
									retrySession = false;
								}
							} catch (Exception ex) {
								String errorMessage = ex.getMessage();
								
								// A null message is replaced with the generic text before the
								// comparison, so this handler never dereferences null and every
								// failure gets a readable message.
								if (errorMessage == null) {
									errorMessage = getString(R.string.error_unexpected);
								}
								// On an invalid token in connect mode, the cached account token is
								// removed, so the next scan authenticates again, and this server
								// is not retried. In direct mode, the server's stored token is
								// cleared and the server re-read, so the next attempt goes through
								// the authenticate-by-name branch above.
								if (errorMessage.equals(getString(R.string.invalid_authorization_token))) {
									if (mediaBrowserLoginConnect) {
										SharedPreferences.Editor editor = preferences.edit();
										editor.remove(getString(R.string.pref_mediabrowser_auth_token));
										editor.commit();
										retrySession = false;
									} else {
										mediaDatabase.setServerAccessToken(localServer.databaseId, null);
										localServer = mediaDatabase.getServer(localServer.databaseId);
										// Worked case: attempt i=0 fails with an invalid token.
										// The token is cleared, the session released and
										// retrySession set. Attempt i=1 then authenticates again.
										// If that attempt also fails with an invalid token, i is
										// 1, so the loop ends.
										if (i == 0) {
											mediaBrowserClient.releaseSession(localServer);
											// The released server is removed from touchedServers
											// so that releaseTouchedServers does not release it a
											// second time. If the retry succeeds, it is added
											// again.
											touchedServers.remove(localServer);
											retrySession = true;
										} else {
											retrySession = false;
										}
									}
								} else {
									broadcastError("REFRESH_ERROR", getString(R.string.error_scanning_servers), errorMessage, ex);
									retrySession = false;
								}
							}
						} else {
							retrySession = false;
						}
					
						// Any outcome that did not set retrySession ends the attempts for this
						// server.
						if (!retrySession) {
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * What's-playing pass for owned Plex servers only. Allowed servers that pass the monitor
	 * filter are asked for their sessions. All others are synced with null, without a network
	 * call. An exception stops the loop for the remaining servers and is reported once with the
	 * what's-playing error title.
	 */
	private void scanPlexNowPlaying(Date today) {
		if (preferences.getBoolean(getString(R.string.pref_plex_login), false)) {
			try {
				Server[] plexServers = mediaDatabase.getServers(DatabaseHelper.PLEX_TYPE_FILTER + " AND " + DatabaseHelper.OWNED_FILTER);
				boolean filterServers = preferences.getBoolean(getString(R.string.pref_plex_filter_servers), false);
				
				for (Server server : plexServers) {
					// With server filtering off, every allowed server qualifies. With it on, a
					// server must also be monitored. This matches the filter in scanPlexServers.
					if (server.allowed && ((!filterServers) || server.monitored)) {
						PlaybackSession[] sessions = plexClient.fetchSessions(server, today);
						mediaDatabase.syncNowPlaying(sessions, server, today);
					} else {
						mediaDatabase.syncNowPlaying(null, server, today);
					}
				}
			} catch (Exception ex) {
				String errorMessage = ex.getMessage();
				
				if (errorMessage != null) {
					broadcastError("REFRESH_ERROR", getString(R.string.error_scanning_whats_playing), errorMessage, ex);
				} else {
					broadcastError("REFRESH_ERROR", getString(R.string.error_scanning_whats_playing), getString(R.string.error_unexpected), ex);
				}
			}
		}
	}
	
	/**
	 * The MediaBrowser counterpart of scanPlexNowPlaying, also limited to owned servers. Its
	 * monitor filter has effect only in connect mode, as in scanMediaBrowserServers.
	 */
	private void scanMediaBrowserNowPlaying(Date today) {
		if (preferences.getBoolean(getString(R.string.pref_mediabrowser_login), false)) {
			try {
				boolean mediaBrowserLoginConnect = preferences.getBoolean(getString(R.string.pref_mediabrowser_login_connect), false);
				boolean filterServers = preferences.getBoolean(getString(R.string.pref_mediabrowser_filter_servers), false);
				Server[] mediaBrowserServers = mediaDatabase.getServers(DatabaseHelper.MEDIABROWSER_TYPE_FILTER + " AND " + DatabaseHelper.OWNED_FILTER);
				
				for (Server server : mediaBrowserServers) {
					if (server.allowed && ((!mediaBrowserLoginConnect) || (!filterServers) || server.monitored)) {
						PlaybackSession[] sessions = mediaBrowserClient.getSessions(server, today);
						mediaDatabase.syncNowPlaying(sessions, server, today);
					} else {
						mediaDatabase.syncNowPlaying(null, server, today);
					}
				}
			} catch (Exception ex) {
				String errorMessage = ex.getMessage();
				
				if (errorMessage != null) {
					broadcastError("REFRESH_ERROR", getString(R.string.error_scanning_whats_playing), errorMessage, ex);
				} else {
					broadcastError("REFRESH_ERROR", getString(R.string.error_scanning_whats_playing), getString(R.string.error_unexpected), ex);
				}
			}
		}
	}
	
	/**
	 * Posts one notification for a set of items and returns true only if it actually posted.
	 * Returns false for a null or empty array, or when nothing needs re-posting. One item gets a
	 * single standalone notification. Several items get an inbox-style group summary plus one
	 * silent child per item. Episodes of the same show and season are merged into one summary
	 * line.
	 */
	private boolean postRecentNotification(BrowseMode mode, MediaItem[] recentItems, String grouping, int notifyId, boolean silent) {
		boolean posting = false;

		if ((recentItems != null) && (recentItems.length > 0)) {
			boolean post = false;
			
			for (MediaItem itemScan : recentItems) {
				// Any item not yet notified is enough to post.
				if (!itemScan.isNotified) {
					post = true;
					break;
				}
			}
			
			// When every item was already notified, the notification is re-posted only if no
			// NotificationReceiver PendingIntent with this id exists. FLAG_NO_CREATE returns null
			// in that case, without creating one.
			if (!post) {
				Intent notificationIntent = new Intent(this, NotificationReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifyId, notificationIntent, PendingIntent.FLAG_NO_CREATE);
				if (pendingIntent == null) {
					post = true;
				}
			}
			if (post) {
				posting = true;
				// The items are marked notified before anything is built. The next scan with the
				// same items will then post only if the PendingIntent check above says so.
				mediaDatabase.markItemsNotified(mode, recentItems);
				if (recentItems.length == 1) {
					Notification notification = buildNotification(mode, recentItems[0], null, notifyId, silent, false, false);
					notificationManager.notify(notifyId, notification);
				} else {
					Intent mainIntent = new Intent(this, MainActivity.class);
					Intent intent = new Intent(this, NotificationReceiver.class);
					PendingIntent contentIntent;
					String ringtone = preferences.getString(getString(R.string.pref_ringtone), null);
					String[] itemsTitles = getResources().getStringArray(R.array.recent_type_items);
					boolean vibrate = preferences.getBoolean(getString(R.string.pref_vibrate), false);
					String summaryText;
					String contentText;
					Notification.Builder builder = new Notification.Builder(this);
					int counter = 0;
					Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
					ArrayList<String> itemsDescription = new ArrayList<String>();
					ArrayList<MediaItem> imageMovies = new ArrayList<MediaItem>();
					// A copy made before the episode-merge loop nulls entries of recentItems.
					// Because new ArrayList copies the elements, allMovies keeps every item, so
					// each item still gets its own child notification.
					ArrayList<MediaItem> allMovies = new ArrayList<MediaItem>(Arrays.asList(recentItems));
					MediaType mediaType;
					
					switch (mode) {
						case NEW:
							contentText = getString(R.string.context_new);
							break;
						case NEXT:
							contentText = getString(R.string.context_next);
							break;
						default:
							contentText = getString(R.string.app_name);
							break;
					}
					
					intent.putExtra("NOTIFICATION_ID", notifyId);
					builder.setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), notifyId, intent, 0));
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mainIntent.putExtra("NOTIFICATION_ID", notifyId);
					contentIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(contentIntent);
					
					// With type grouping, all items in the array share one media type, so the
					// first item's type picks both the content suffix and the summary noun. Both
					// resource arrays are indexed by the enum's ordinal.
					if ((grouping != null) && (grouping.equals("type"))) {
						String[] itemTitles = getResources().getStringArray(R.array.recent_type_titles);
						mediaType = recentItems[0].mediaType;
						contentText += " - " + itemTitles[mediaType.ordinal()];
						summaryText = itemsTitles[mediaType.ordinal()];
					} else {
						// Without type grouping, the summary noun is specific only if all items
						// share a type. For example, movie, movie, episode switches to UNKNOWN at
						// the third item, and the loop stops there.
						MediaType prevMediaType = MediaType.UNKNOWN;

						mediaType = MediaType.UNKNOWN;

						if ((grouping != null) && (grouping.equals("server"))) {
							Server server = mediaDatabase.getServer(recentItems[0].serverId);
							contentText += " - " + server.name;
						}
						
						for (MediaItem item : recentItems) {
							if (counter == 0) {
								prevMediaType = item.mediaType;
								mediaType = prevMediaType;
							} else {
								if (item.mediaType != prevMediaType) {
									mediaType = MediaType.UNKNOWN;
									break;
								} else {
									prevMediaType = item.mediaType;
								}
							}
							counter++;
						}
						// counter is reset because the image-picking loop below reuses it to stop
						// at four posters.
						counter = 0;
						summaryText = itemsTitles[mediaType.ordinal()];
					}
					// What's New uses the added-items format with the count. What's Next just puts
					// the count in front of the noun, for example "3 " followed by the noun.
					if (mode == BrowseMode.NEW) {
						summaryText = String.format(getString(R.string.added_items_format), recentItems.length, summaryText);
					} else{
						summaryText = Integer.toString(recentItems.length) + " " + summaryText;
					}
					
					inboxStyle.setBigContentTitle(summaryText);
					inboxStyle.setSummaryText(contentText);

					for (int i = 0; i < recentItems.length; i++) {
						MediaItem itemScan = recentItems[i]; 
						if (itemScan == null) {
							continue;
						}
						String itemDescription = itemScan.getDisplayTitle();
						
						// For an episode, later entries of the same show and the same season
						// number are nulled and counted, so they are folded into this line. For
						// example, three season-2 episodes of one show give a single line with
						// count 3. A season number of 0 or below uses the specials format instead.
						// Nulled entries are skipped by the later loops.
						if (itemScan.mediaType.equals(MediaType.EPISODE)) {
							int episodeCount = 1;
							
							for (int j = i + 1; j < recentItems.length; j++) {
								MediaItem itemScan2 = recentItems[j];
								if (itemScan2 == null) {
									continue;
								}
								if (itemScan2.mediaType.equals(itemScan.mediaType) && (itemScan.grandparentTitle != null) && (itemScan2.grandparentTitle != null) && (itemScan2.grandparentTitle.equals(itemScan.grandparentTitle)) && (itemScan2.parentIndex == itemScan.parentIndex)) {
									recentItems[j] = null;
									episodeCount++;
								}
							}
							
							if (episodeCount > 1) {
								if (itemScan.parentIndex > 0) {
									itemDescription = itemScan.grandparentTitle + " " + String.format(getString(R.string.season_episodes_format), itemScan.parentIndex, episodeCount);
								} else {
									itemDescription = itemScan.grandparentTitle + " " + String.format(getString(R.string.specials_episodes_format), episodeCount);
								}
							}
						}

						itemsDescription.add(itemDescription);
					}
					
					for (String desc : itemsDescription) {
						inboxStyle.addLine(desc);
					}
					builder.setStyle(inboxStyle);
					// The collage uses the first four entries left after merging. So a merged show
					// contributes a single poster.
					for (int i = 0; i < recentItems.length; i++) {
						MediaItem itemScan = recentItems[i]; 
						if (itemScan == null) {
							continue;
						}
						imageMovies.add(itemScan);
						if (++counter == 4) {
							break;
						}
					}
					MediaItem[] imageMoviesArray = new MediaItem[imageMovies.size()];
					imageMoviesArray = imageMovies.toArray(imageMoviesArray);
					Bitmap largeIcon = buildCollageBitmap(imageMoviesArray);
					if (largeIcon != null) {
						builder.setLargeIcon(largeIcon);
					}
					builder.setTicker(summaryText);
					builder.setContentTitle(summaryText);
					builder.setContentText(contentText);
					builder.setSmallIcon(R.drawable.ic_notify);
					builder.setAutoCancel(true);
					builder.setGroup(Integer.toString(notifyId));
					builder.setGroupSummary(true);
					// silent is true when an earlier group in the same call to
					// postGroupedNotifications already posted. So each mode makes at most one
					// sound per scan.
					if (!silent && !displayHelper.isQuietHours()) {
						if ((ringtone != null) && (!ringtone.isEmpty())) {
							builder.setSound(Uri.parse(ringtone));
						}
						builder.setDefaults(vibrate ? Notification.DEFAULT_VIBRATE : 0);
					}
					notificationManager.notify(notifyId, builder.build());

					//
					// Add a notification for each item to the notification group.
					//
					for (int i = allMovies.size() - 1; i >= 0; i--) {
						// Children are built in reverse order. They are passed silent=true and
						// addingToGroup=true, so they get no tap or delete intent of their own and
						// join the group named after notifyId.
						Notification child = buildNotification(mode, allMovies.get(i), null, notifyId, true, true, false);
						// Each item in the group gets its own child id. Because & binds tighter
						// than |, this is 0x8000000 | (notifyId & 0xFF000000) | i: it keeps the
						// mode and grouping bits, sets bit 27 and puts the item position in the
						// low bits. Example: for What's New grouped by type with ordinal 1,
						// notifyId is 0x22000001, which masks to 0x22000000, so child 2 gets
						// 0x2A000002. This id can never equal the summary id, because the
						// summary's grouping bits (0x1000000, 0x2000000 or 0x4000000) are all
						// below bit 27. The same ids recur in every group of a scan, so the group
						// id is the tag that keeps the groups' children apart.
						notificationManager.notify(Integer.toString(notifyId), 0x8000000 | notifyId & 0xFF000000 | i, child);
					}
				}
			}
		}
		
		return posting;
	}
	
	/**
	 * Splits the items by the grouping preference ("type", "server", or anything else for one
	 * combined group). It gives each group a notification id and posts each group through
	 * postRecentNotification. The order of HashMap entries is unspecified, so groups may be posted
	 * in any order.
	 */
	private void postGroupedNotifications(BrowseMode mode, ArrayList<MediaItem> recentItems) {
		if ((recentItems != null) && (!recentItems.isEmpty())) {
			String grouping = preferences.getString(getString(R.string.pref_notification_grouping), getString(R.string.pref_notification_grouping_default));
			int notificationId;
			
			//-- The high bits of the notification id keep the modes and groupings apart.
			switch (mode) {
				// Worked ids: What's Next grouped by server with server id 5 gives 0x40000000 |
				// 0x4000000 | 5 = 0x44000005. What's New with no grouping always uses 0x21000000.
				case NEXT:
					notificationId = 0x40000000;
					break;
				default:
					notificationId = 0x20000000;
					break;
			}
			// Once one group has posted, later groups are posted silently. The single-group path
			// always passes false, because it posts only once.
			boolean silent = false;
			if (grouping.equals("type")) {
				Map<MediaType, ArrayList<MediaItem>> groups = new HashMap<MediaType, ArrayList<MediaItem>>();
				for (MediaItem item : recentItems) {
					ArrayList<MediaItem> groupMembers = groups.get(item.mediaType);
					if (groupMembers == null) {
						groupMembers = new ArrayList<MediaItem>();
						groups.put(item.mediaType, groupMembers);
					}
					groupMembers.add(item);
				}
				for (Map.Entry<MediaType, ArrayList<MediaItem>> entry : groups.entrySet()) {
					ArrayList<MediaItem> items = entry.getValue();
					MediaItem[] itemArray = new MediaItem[items.size()];
					itemArray = items.toArray(itemArray);
					int id = notificationId | 0x2000000 | (short)entry.getKey().ordinal();
					if (postRecentNotification(mode, itemArray, grouping, id, silent)) {
						silent = true;
					}
				}
			} else if (grouping.equals("server")) {
				Map<Long, ArrayList<MediaItem>> groups = new HashMap<Long, ArrayList<MediaItem>>();
				for (MediaItem item : recentItems) {
					ArrayList<MediaItem> groupMembers = groups.get(item.serverId);
					if (groupMembers == null) {
						groupMembers = new ArrayList<MediaItem>();
						groups.put(item.serverId, groupMembers);
					}
					groupMembers.add(item);
				}
				for (Map.Entry<Long, ArrayList<MediaItem>> entry : groups.entrySet()) {
					ArrayList<MediaItem> items = entry.getValue();
					MediaItem[] itemArray = new MediaItem[items.size()];
					itemArray = items.toArray(itemArray);
					// The server id is cast to short before the OR, so only its low 16 bits can
					// change the id. Two servers whose ids share those bits therefore share one
					// notification id.
					int id = notificationId | 0x4000000 | (short)((long)entry.getKey());
					if (postRecentNotification(mode, itemArray, grouping, id, silent)) {
						silent = true;
					}
				}
			} else {
				MediaItem[] notifyItems = new MediaItem[recentItems.size()];
				notifyItems = recentItems.toArray(notifyItems);
				int id = notificationId | 0x1000000;
				postRecentNotification(mode, notifyItems, null, id, false);
			}
		}
	}

	//
	//	Create the poster image for the notification.
	//  If 1 item, show the full poster image.
	// 	If 2 items, show the posters side-by-side.
	// 	If 3 items, show the posters with Poster 1 on a left panel and the other two in a top and bottom pane on the right side.
	//	If 4 items, show 4 posters in a 2x2 grid.

	private Bitmap buildCollageBitmap(MediaItem[] items) {
		// Returns null for an empty array. An array longer than four uses the four-tile layout
		// with its first four items. Each tile is cropped from the middle of its poster to fit its
		// cell.
		Bitmap collageImage = null;
		
		if (items.length >= 1) {
			// Worked layout: with an icon size of 128, halfIconSize is 64. Two items fill x 0–64
			// and x 64–128 at full height, which is why their crop ratio is 0.5. Square cells use
			// a ratio of 1.
			int iconSize = displayHelper.getSizeSmall();
			int halfIconSize = iconSize / 2;
			Paint dividerPaint = new Paint();
			
			collageImage = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(collageImage);
			
			dividerPaint.setColor(getResources().getColor(android.R.color.background_dark));
			// This paint uses the dark background colour, and draws 6-pixel
			// divider lines between tiles.
			dividerPaint.setStrokeWidth(6);
			switch (items.length) {
				case 1:
				{
					MediaItem mediaItem = items[0];
					Bitmap largeIconImage = loadThumbnail(mediaItem);
					Rect largeIconDrawRect = DisplayHelper.centerCropRect(largeIconImage, 1);
					canvas.drawBitmap(largeIconImage, largeIconDrawRect, new Rect(0, 0, iconSize, iconSize), null);
					break;
				}
				case 2:
				{
					MediaItem mediaItem1 = items[0];
					MediaItem mediaItem2 = items[1];
					Bitmap largeIconImage1 = loadThumbnail(mediaItem1);
					Bitmap largeIconImage2 = loadThumbnail(mediaItem2);
					Rect largeIconDrawRect1 = DisplayHelper.centerCropRect(largeIconImage1, 0.5f);
					Rect largeIconDrawRect2 = new Rect(0, 0, halfIconSize, iconSize);
					Rect largeIconDrawRect3 = DisplayHelper.centerCropRect(largeIconImage2, 0.5f);
					Rect largeIconDrawRect4 = new Rect(halfIconSize, 0, iconSize, iconSize);
					
					canvas.drawBitmap(largeIconImage1, largeIconDrawRect1, largeIconDrawRect2, null);
					canvas.drawBitmap(largeIconImage2, largeIconDrawRect3, largeIconDrawRect4, null);
					//-- Draw a vertical line to separate the thumbnails.
					canvas.drawLine(halfIconSize, 0, halfIconSize, iconSize, dividerPaint);

					break;
				}
				case 3:
				{
					MediaItem mediaItem1 = items[0];
					MediaItem mediaItem2 = items[1];
					MediaItem mediaItem3 = items[2];
					Bitmap largeIconImage1 = loadThumbnail(mediaItem1);
					Bitmap largeIconImage2 = loadThumbnail(mediaItem2);
					Bitmap largeIconImage3 = loadThumbnail(mediaItem3);
					Rect largeIconDrawRect1 = DisplayHelper.centerCropRect(largeIconImage1, 0.5f);
					Rect largeIconDrawRect2 = new Rect(0, 0, halfIconSize, iconSize);
					Rect largeIconDrawRect3 = DisplayHelper.centerCropRect(largeIconImage2, 1);
					Rect largeIconDrawRect4 = new Rect(halfIconSize, 0, iconSize, halfIconSize);
					Rect largeIconDrawRect5 = DisplayHelper.centerCropRect(largeIconImage3, 1);
					Rect largeIconDrawRect6 = new Rect(halfIconSize, halfIconSize, iconSize, iconSize);
					
					canvas.drawBitmap(largeIconImage1, largeIconDrawRect1, largeIconDrawRect2, null);
					canvas.drawBitmap(largeIconImage2, largeIconDrawRect3, largeIconDrawRect4, null);
					canvas.drawBitmap(largeIconImage3, largeIconDrawRect5, largeIconDrawRect6, null);
					//-- Draw a vertical line to separate the left and right items.
					canvas.drawLine(halfIconSize, 0, halfIconSize, iconSize, dividerPaint);
					//-- Draw a horizontal line to separate the upper and lower items on the right.
					canvas.drawLine(halfIconSize, halfIconSize, iconSize, halfIconSize, dividerPaint);
					break;
				}
				default:
				{
					MediaItem mediaItem1 = items[0];
					MediaItem mediaItem2 = items[1];
					MediaItem mediaItem3 = items[2];
					MediaItem mediaItem4 = items[3];
					Bitmap largeIconImage1 = loadThumbnail(mediaItem1);
					Bitmap largeIconImage2 = loadThumbnail(mediaItem2);
					Bitmap largeIconImage3 = loadThumbnail(mediaItem3);
					Bitmap largeIconImage4 = loadThumbnail(mediaItem4);
					Rect largeIconDrawRect1 = DisplayHelper.centerCropRect(largeIconImage1, 1);
					Rect largeIconDrawRect2 = new Rect(0, 0, halfIconSize, halfIconSize);
					Rect largeIconDrawRect3 = DisplayHelper.centerCropRect(largeIconImage2, 1);
					Rect largeIconDrawRect4 = new Rect(halfIconSize, 0, iconSize, halfIconSize);
					Rect largeIconDrawRect5 = DisplayHelper.centerCropRect(largeIconImage3, 1);
					Rect largeIconDrawRect6 = new Rect(0, halfIconSize, halfIconSize, iconSize);
					Rect largeIconDrawRect7 = DisplayHelper.centerCropRect(largeIconImage4, 1);
					Rect largeIconDrawRect8 = new Rect(halfIconSize, halfIconSize, iconSize, iconSize);
					
					canvas.drawBitmap(largeIconImage1, largeIconDrawRect1, largeIconDrawRect2, null);
					canvas.drawBitmap(largeIconImage2, largeIconDrawRect3, largeIconDrawRect4, null);
					canvas.drawBitmap(largeIconImage3, largeIconDrawRect5, largeIconDrawRect6, null);
					canvas.drawBitmap(largeIconImage4, largeIconDrawRect7, largeIconDrawRect8, null);
					//-- Draw a horizontal line to separate the upper and lower items.
					canvas.drawLine(0, halfIconSize, iconSize, halfIconSize, dividerPaint);
					//-- Draw a vertical line to separate the left and right items.
					canvas.drawLine(halfIconSize, 0, halfIconSize, iconSize, dividerPaint);
					break;
				}
			}
		}
		
		return collageImage;
	}
	
	/**
	 * Gets a poster for one item. It first checks the database cache, then asks the item's server,
	 * and stores the result in the cache. If the server gives nothing, it draws a type-specific
	 * placeholder icon centred on a square canvas. The result can still be null if the placeholder
	 * resource fails to decode.
	 */
	private Bitmap loadThumbnail(MediaItem item) {
		Bitmap notifyImage = mediaDatabase.getItemBitmap(item, false);

		if (notifyImage == null) {
			// A server that is not yet acquired (Plex) or has no session (MediaBrowser) is
			// connected here and added to touchedServers. The image fetch is attempted even if
			// that connect fails.
			Server notifyServer = mediaDatabase.getServer(item.serverId);
			if (notifyServer.type == ServerType.PLEX) {
				if (!plexClient.isCached(notifyServer)) {
					if (plexClient.acquire(notifyServer, notifyServer.accessToken, null)) {
						touchedServers.add(notifyServer);
					}
				}
				notifyImage = plexClient.fetchThumbnail(item, notifyServer, false);
			} else if (notifyServer.type == ServerType.MEDIABROWSER) {
				if (!mediaBrowserClient.hasSession(notifyServer)) {
					if (mediaBrowserClient.openSession(notifyServer, null, false, null)) {
						touchedServers.add(notifyServer);
					}
				}
				notifyImage = mediaBrowserClient.getPrimaryImage(item, notifyServer, false);
			}
			if (notifyImage != null) {
				mediaDatabase.saveItemBitmap(item, notifyImage, false, true);
			} else {
				int defaultImageId;
				
				switch (item.mediaType) {
					case EPISODE:
						defaultImageId = R.drawable.ic_notify_episode;
						break;
					case MOVIE:
						defaultImageId = R.drawable.ic_notify_movie;
						break;
					case ALBUM:
						defaultImageId = R.drawable.ic_notify_album;
						break;
					case PHOTO:
						defaultImageId = R.drawable.ic_notify_photos;
						break;
					default:
						defaultImageId = R.drawable.ic_notify;
						break;
				}
				Bitmap defaultImage = BitmapFactory.decodeResource(this.getResources(), defaultImageId);
				if (defaultImage != null) {
					Canvas canvas;
					int iconSize = displayHelper.getSizeSmall();
					
					notifyImage = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(notifyImage);
					// Centring example: with a 128-pixel icon and a 96-pixel drawable, the
					// drawable is drawn at offset (128-96)/2 = 16 on both axes.
					canvas.drawBitmap(defaultImage, (iconSize - defaultImage.getWidth()) / 2, (iconSize - defaultImage.getHeight()) / 2, null);
				}
			}
		}
		
		return notifyImage;
	}

	/**
	 * UNKNOWN is the mode that intentFilterFor treats as every mode, so this filter holds all
	 * eight actions.
	 */
	public static IntentFilter intentFilterForAll() {
		return intentFilterFor(BrowseMode.UNKNOWN);
	}

	/**
	 * NEW and NEXT get the five scan actions, and NOW_PLAYING gets the three what's-playing
	 * actions. Any other mode returns an empty filter, which matches no broadcast.
	 */
	public static IntentFilter intentFilterFor(BrowseMode mode) {
		IntentFilter mediaServerFilter = new IntentFilter();

		if ((mode == BrowseMode.UNKNOWN) || (mode == BrowseMode.NEW) || (mode == BrowseMode.NEXT)) {
			mediaServerFilter.addAction("REFRESH_STARTED");
			mediaServerFilter.addAction("REFRESH_STATUS");
			mediaServerFilter.addAction("REFRESH_ERROR");
			mediaServerFilter.addAction("REFRESH_FINISHED");
			mediaServerFilter.addAction("REFRESH_ABORTED");
		}
		if ((mode == BrowseMode.UNKNOWN) || (mode == BrowseMode.NOW_PLAYING)) {
			mediaServerFilter.addAction("NOW_PLAYING_REFRESH_STARTED");
			mediaServerFilter.addAction("NOW_PLAYING_REFRESH_FINISHED");
			mediaServerFilter.addAction("NOW_PLAYING_REFRESH_ABORTED");
		}

		return mediaServerFilter;
	}
	
	/**
	 * Picks one job from the intent extras, checked in this order: CHECK_NOW_PLAYING,
	 * FORWARD_NOTIFICATIONS, REFRESH_FRIENDS, then a full scan if the network is up. A null intent
	 * falls through to the full scan with default settings. Any uncaught exception is reported
	 * with the unhandled-scan title. The wakeful intent is completed in every case.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = this.getApplicationContext();
		Date today = new Date();
		boolean checkNowPlaying = false;
		boolean forwardNotifications = false;
		boolean refreshFriendsOnly = false;
		boolean alarmWakefulService = false;
		
		if (intent != null) {
			checkNowPlaying = intent.getBooleanExtra("CHECK_NOW_PLAYING", false);
			forwardNotifications = intent.getBooleanExtra("FORWARD_NOTIFICATIONS", false);
			refreshFriendsOnly = intent.getBooleanExtra("REFRESH_FRIENDS", false);
			alarmWakefulService = intent.getBooleanExtra("ALARM_WAKEFUL_SERVICE", false);
		}
		
		// The shared fields are re-fetched for every intent, and touchedServers starts empty.
		// Nothing from an earlier intent is carried over.
		displayHelper = DisplayHelper.getInstance(context);
		mediaDatabase = DatabaseHelper.getInstance(context);
		plexClient = PlexConnector.getInstance(context);
		mediaBrowserClient = ServerApi.getInstance(context);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		touchedServers = new ArrayList<Server>();
		
		try {
			if (checkNowPlaying) {
				boolean scanCompleted = false;
				// As in the server scans, the filter-changed flag is reset before the network
				// check, even when the scan is aborted.
				boolean filterChanged = preferences.getBoolean(getString(R.string.pref_now_playing_filters_changed), false);
				
				if (filterChanged) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(getString(R.string.pref_now_playing_filters_changed), false);
					editor.commit();
				}
				if (displayHelper.isNetworkConnected()) {
					String nowPlayingMode = preferences.getString(getString(R.string.pref_now_playing), getString(R.string.pref_now_playing_default));
					
					// "manual" and "any" scan on any connection. "wifi" scans only on the local
					// network. Any other value, and any case without a network connection, falls
					// through to the abort path below.
					if (nowPlayingMode.equals("manual") || nowPlayingMode.equals("any") || (nowPlayingMode.equals("wifi") && displayHelper.isOnLocalNetwork())) {
						// The in-progress preference is set to true before the scan and back to
						// false after it, with the started and finished broadcasts around it.
						// Other components can therefore see that a scan is running.
						SharedPreferences.Editor editor = preferences.edit();
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("NOW_PLAYING_REFRESH_STARTED"));
						editor.putBoolean(getString(R.string.now_playing_scan_in_progress), true);
						editor.commit();
						scanPlexNowPlaying(today);
						scanMediaBrowserNowPlaying(today);
						// In manual mode the database is refreshed but no what's-playing
						// notification is posted or changed.
						if (!nowPlayingMode.equals("manual")) {
							try {
								postNowPlayingNotification();
							} catch (Exception ex) {
								String errorMessage = ex.getMessage();
								
								if (errorMessage != null) {
									broadcastError("REFRESH_ERROR", getString(R.string.error_creating_whats_playing_notification), errorMessage, ex);
								} else {
									broadcastError("REFRESH_ERROR", getString(R.string.error_creating_whats_playing_notification), getString(R.string.error_unexpected), ex);
								}
							}
						}
						releaseTouchedServers();
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("NOW_PLAYING_REFRESH_FINISHED"));
						editor.putBoolean(getString(R.string.now_playing_scan_in_progress), false);
						editor.commit();
						scanCompleted = true;
					}
				}
				// Aborting marks the stored sessions stale and cancels notification 3, the fixed
				// id used by postNowPlayingNotification. Listeners then receive the aborted
				// broadcast.
				if (!scanCompleted) {
					mediaDatabase.markNowPlayingStale();
					notificationManager.cancel(3);
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("NOW_PLAYING_REFRESH_ABORTED"));
				}
			} else if (forwardNotifications) {
				sendForwardedEmails();
			} else if (refreshFriendsOnly) {
				if (displayHelper.isNetworkConnected()) {
					SharedPreferences.Editor editor = preferences.edit();
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_STARTED"));
					editor.putBoolean(getString(R.string.recent_scan_in_progress), true);
					editor.commit();
					refreshPlexRecent(new Date());
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_FINISHED"));
					editor.putBoolean(getString(R.string.recent_scan_in_progress), false);
					editor.commit();
				}
			} else if (displayHelper.isNetworkConnected()) {
				ArrayList<MediaItem> newItems = new ArrayList<MediaItem>();
				ArrayList<MediaItem> nextItems = new ArrayList<MediaItem>();
				boolean notifyEnabled = preferences.getBoolean(getString(R.string.pref_notification_enabled), true);
				String frequency = preferences.getString(getString(R.string.pref_pay_it_forward_frequency), getString(R.string.pref_pay_it_forward_frequency_default));
				boolean rescanPlexServers = true;
				boolean rescanMediaBrowserServers = true;
				boolean rescanNewItems = true;
				boolean rescanNextItems = true;
				
				// If either server extra is present, both are read with a default of false. For
				// example, an intent carrying only REFRESH_PLEX_SERVERS=true scans Plex and skips
				// MediaBrowser. Without either extra, both are scanned. The What's New and What's
				// Next extras below follow the same rule.
				if ((intent != null) && (intent.hasExtra("REFRESH_PLEX_SERVERS") || intent.hasExtra("REFRESH_MEDIABROWSER_SERVERS"))) {
					rescanPlexServers = intent.getBooleanExtra("REFRESH_PLEX_SERVERS", false);
					rescanMediaBrowserServers = intent.getBooleanExtra("REFRESH_MEDIABROWSER_SERVERS", false);
				}
				if ((intent != null) && (intent.hasExtra("REFRESH_WHATS_NEW") || intent.hasExtra("REFRESH_WHATS_NEXT"))) {
					rescanNewItems = intent.getBooleanExtra("REFRESH_WHATS_NEW", false);
					rescanNextItems = intent.getBooleanExtra("REFRESH_WHATS_NEXT", false);
				}
				
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_STARTED"));
				SharedPreferences.Editor editor = preferences.edit();
				// The last-scan time and the in-progress flag are committed before any server is
				// contacted.
				editor.putLong(getString(R.string.pref_last_scan), today.getTime());
				editor.putBoolean(getString(R.string.recent_scan_in_progress), true);
				editor.commit();
				if (rescanPlexServers) {
					// Passing null instead of a list makes the scan skip that browse mode for
					// every server.
					scanPlexServers(rescanNewItems ? newItems : null, rescanNextItems ? nextItems : null, today);
				}
				if (rescanMediaBrowserServers) {
					scanMediaBrowserServers(rescanNewItems ? newItems : null, rescanNextItems ? nextItems : null, today);
				}
				// Only the What's New list is turned into notifications here.
				if (notifyEnabled) {
					try {
						postGroupedNotifications(BrowseMode.NEW, newItems);
					} catch (Exception ex) {
						String errorMessage = ex.getMessage();
						
						if (errorMessage != null) {
							broadcastError("REFRESH_ERROR", getString(R.string.error_creating_whats_new_notification), errorMessage, ex);
						} else {
							broadcastError("REFRESH_ERROR", getString(R.string.error_creating_whats_new_notification), getString(R.string.error_unexpected), ex);
						}
					}
					
					// With the "app" frequency, forwarding runs after every full scan while
					// notifications are enabled. Other frequencies rely on the separate
					// FORWARD_NOTIFICATIONS intent.
					if (frequency.equals("app")) {
						sendForwardedEmails();
					}
				} else {
					// With notifications off, the new flags are cleared, so the items do not pile
					// up for a later notification.
					mediaDatabase.clearNewItems(BrowseMode.NEW);
				}
				releaseTouchedServers();
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_FINISHED"));
				editor.putBoolean(getString(R.string.recent_scan_in_progress), false);
				editor.commit();
			} else {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_ABORTED"));
			}
		} catch (Exception ex) {
			String errorMessage = ex.getMessage();
			
			if (errorMessage != null) {
				broadcastError("REFRESH_ERROR", getString(R.string.error_unhandled_during_scan), errorMessage, ex);
			} else {
				broadcastError("REFRESH_ERROR", getString(R.string.error_unhandled_during_scan), getString(R.string.error_unexpected), ex);
			}
		}
	
		// This runs after the try/catch, so an intent started by one of the three alarm receivers
		// is always handed back to the receiver that started it, even after an error.
		if (alarmWakefulService) {
			if (checkNowPlaying) {
				CheckNowPlayingAlarmReceiver.completeWakefulIntent(intent);
			} else if (forwardNotifications) {
				ForwardNotificationAlarmReceiver.completeWakefulIntent(intent);
			} else {
				AlarmReceiver.completeWakefulIntent(intent);
			}
		}
	}
	
	/**
	 * Emails recently added items to friends with an email address. It runs only in full cache
	 * mode with the pay-it-forward purchase or an unexpired trial. It returns true when there was
	 * nothing to send, or when every message was sent. It returns false when not eligible, when a
	 * template is missing or empty, when any send fails, or on an exception. Offline, it schedules
	 * a retry alarm instead of sending.
	 */
	private boolean sendForwardedEmails() {
		boolean sendResult = false;
		
		if (DisplayHelper.cacheMode == FilterMode.FULL) {
			boolean payItForwardAlways = preferences.getBoolean(getString(R.string.PRODUCT_ID_PAY_IT_FORWARD), false);
			// The trial expiry is stored in milliseconds. The default of 0 means a missing trial
			// never passes the comparison below.
			long payItForwardExpiration = preferences.getLong(getString(R.string.PRODUCT_ID_PAY_IT_FORWARD) + "_trial", 0);
			Date today = new Date();
				
			if (payItForwardAlways || (today.getTime() <= payItForwardExpiration)) {
				String frequency = preferences.getString(getString(R.string.pref_pay_it_forward_frequency), getString(R.string.pref_pay_it_forward_frequency_default));
				boolean notifyEnabled = true;
					
				if (frequency.equals("custom")) {
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					int sendDays = preferences.getInt(getString(R.string.pref_pay_it_forward_send_days), 0xFF);
					
					// sendDays is a bit mask indexed by Calendar.DAY_OF_WEEK, where Sunday is 1
					// and Saturday is 7. The shift is evaluated before the AND. For example,
					// Monday tests bit 2 (value 4). The default 0xFF sets bits 0 to 7, so every
					// day passes.
					notifyEnabled = ((1 << calendar.get(Calendar.DAY_OF_WEEK) & sendDays) != 0);
				}
				if (notifyEnabled) {
					try {
						MediaItem[] forwardItems = mediaDatabase.getItemsForAllServers(BrowseMode.NEW, DatabaseHelper.FORWARD_FILTER, 0);
						if ((forwardItems == null) || (forwardItems.length <= 0)) {
							// With nothing flagged for forwarding, the method returns true right
							// away, and the forward flags are left as they are.
							return true;
						}
						sendResult = true;
						SharedUser[] recipients = mediaDatabase.getFriends("email IS NOT NULL AND email != ''");
						ArrayList<SharedUser> recipientList = new ArrayList<SharedUser>();
						boolean networkConnected = displayHelper.isNetworkConnected();
						
						// Friends without a non-empty email are already excluded by the query. No
						// recipients, or no recipient passing the flag test, means no mail is
						// sent, though the flags are still cleared below when online.
						if ((recipients != null) && (recipients.length > 0)) {
							for (SharedUser recipient : recipients) {
								//-- Keep only recipients whose notification flags have bit 0 set.
								if ((recipient.notificationType & 1) != 0) {
									recipientList.add(recipient);
								}
							}
							if (!recipientList.isEmpty()) {
								AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
								Intent retryIntent = new Intent(this, ForwardNotificationAlarmReceiver.class);
								String messageFormatString;
								String messageRowFormatString;
								String[] typeTitles = getResources().getStringArray(R.array.recent_type_titles);
								Map<String, ArrayList<MediaItem>> groupedItems = new HashMap<String, ArrayList<MediaItem>>();
								
								// Offline, a retry broadcast to ForwardNotificationAlarmReceiver
								// is scheduled 1000*60*15 = 900000 ms (15 minutes) ahead, on the
								// elapsed-time clock with wakeup. The forward flags are then left
								// set, because the clearing below requires a network connection.
								if (!networkConnected) {
									PendingIntent retryPendingIntent = PendingIntent.getBroadcast(this, 1, retryIntent, 0);
								
									alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 15, retryPendingIntent);
								} else {
									InputStream emailHeader = DisplayHelper.openLocalizedAsset(getAssets(), "email/email_recent_template.html");
									InputStream emailRow = DisplayHelper.openLocalizedAsset(getAssets(), "email/email_recent_row_template.html");
									// Online, any pending retry alarm with request code 1 is
									// looked up without being created and cancelled, so a
									// scheduled retry does not send a second time.
									PendingIntent retryPendingIntent = PendingIntent.getBroadcast(this, 1, retryIntent, PendingIntent.FLAG_NO_CREATE);
									
									if (retryPendingIntent != null) {
										alarmManager.cancel(retryPendingIntent);
									}
									if (emailHeader != null) {
										try {
											byte[] b = new byte[emailHeader.available()];
											emailHeader.read(b);
											emailHeader.close();
											messageFormatString = new String(b);
										} catch (IOException ex) {
											messageFormatString = null;
										}
									} else {
										messageFormatString = null;
									}
									if (emailRow != null) {
										try {
											byte[] b = new byte[emailRow.available()];
											emailRow.read(b);
											emailRow.close();
											messageRowFormatString = new String(b);
										} catch (IOException ex) {
											messageRowFormatString = null;
										}
									} else {
										messageRowFormatString = null;
									}
									// Both the page template and the row template must be present
									// and non-empty. Otherwise the result is false and no
									// recipient gets mail.
									if ((messageFormatString == null) || (messageFormatString.isEmpty()) || (messageRowFormatString == null) || (messageRowFormatString.isEmpty())) {
										sendResult = false;
									} else {
										Mail sender = new Mail(this);
										String grouping = preferences.getString(getString(R.string.pref_pay_it_forward_grouping), getString(R.string.pref_pay_it_forward_grouping_default));
										
										sender.setUsername(getString(R.string.GMAIL_USERNAME));
										sender.setPassword(getString(R.string.GMAIL_PASSWORD));
										sender.setDebug(false);
										// The sender name and avatar follow the recipient's server
										// type: the Plex account, the MediaBrowser display name,
										// or the app's generic user for any other type.
										for (SharedUser recipient : recipientList) {
											String senderUsername;
											String senderAvatar;
											
											if (recipient.serverType == ServerType.PLEX) {
												senderUsername = preferences.getString(getString(R.string.pref_plex_username), getString(R.string.plex_user));
												senderAvatar = preferences.getString(getString(R.string.pref_plex_avatar), "http://www.gravatar.com/avatar/0?d=mm&f=y");
											} else if (recipient.serverType == ServerType.MEDIABROWSER) {
												senderUsername = preferences.getString(getString(R.string.pref_mediabrowser_displayname), getString(R.string.mb_user));
												senderAvatar = preferences.getString(getString(R.string.pref_mediabrowser_avatar), "http://www.gravatar.com/avatar/0?d=mm&f=y");
											} else {
												senderUsername = getString(R.string.nuvue_user);
												senderAvatar = "http://www.gravatar.com/avatar/0?d=mm&f=y";
											}
											// groupedItems is reused for each recipient, so it is
											// cleared first. Otherwise one friend's email would
											// include the previous recipient's items.
											groupedItems.clear();
											for (MediaItem forwardItem : forwardItems) {
												// The recipient marked as self receives every
												// forwarded item. Other friends receive only the
												// items the database reports as shared with them.
												// Each grouping key gives one email, and "library"
												// keys combine the server id with the section title.
												if (recipient.isSelf || (mediaDatabase.isItemSharedWithFriend(forwardItem, recipient))) {
													if (grouping.equals("type")) {
														String groupKey = forwardItem.mediaType.toString();
														ArrayList<MediaItem> groupMembers = groupedItems.get(groupKey);
														if (groupMembers == null) {
															groupMembers = new ArrayList<MediaItem>();
															groupedItems.put(groupKey, groupMembers);
														}
														groupMembers.add(forwardItem);
													} else if (grouping.equals("library")) {
														mediaDatabase.getServer(forwardItem.serverId);
														String groupKey = Long.toString(forwardItem.serverId) + "_" + forwardItem.librarySectionTitle;
														ArrayList<MediaItem> groupMembers = groupedItems.get(groupKey);
														if (groupMembers == null) {
															groupMembers = new ArrayList<MediaItem>();
															groupedItems.put(groupKey, groupMembers);
														}
														groupMembers.add(forwardItem);
													} else if (grouping.equals("server")) {
														mediaDatabase.getServer(forwardItem.serverId);
														String groupKey = Long.toString(forwardItem.serverId); 
														ArrayList<MediaItem> groupMembers = groupedItems.get(groupKey);
														if (groupMembers == null) {
															groupMembers = new ArrayList<MediaItem>();
															groupedItems.put(groupKey, groupMembers);
														}
														groupMembers.add(forwardItem);
													} else {
														ArrayList<MediaItem> groupMembers = groupedItems.get("single");
														if (groupMembers == null) {
															groupMembers = new ArrayList<MediaItem>();
															groupedItems.put("single", groupMembers);
														}
														groupMembers.add(forwardItem);
													}
												}
											}
											for (ArrayList<MediaItem> groupMembers : groupedItems.values()) {
												String mailSubject = null;
												String recentRows = "";
												Iterator<MediaItem> members = groupMembers.iterator();
												while (members.hasNext()) {
													MediaItem membersItem = members.next();
													String displayTitle = "";
													String subTitle = "";
													String subSubTitle = "";
													String libraryDescription = "";
													String itemDescription;
													Server itemServer = mediaDatabase.getServer(membersItem.serverId);
													// The subject is built once per email, from the
													// group's first item. This works because every
													// member of a group shares the value that the
													// grouping put in the subject.
													if (mailSubject == null) {
														mailSubject = "[" + getString(R.string.app_name) + "] ";
														if (grouping.equals("type")) {
															mailSubject += String.format(getString(R.string.new_media_by_type_format), typeTitles[membersItem.mediaType.ordinal()], senderUsername);
														} else if (grouping.equals("library")) {
															mailSubject += String.format(getString(R.string.new_media_by_library_format), typeTitles[membersItem.mediaType.ordinal()], senderUsername, membersItem.librarySectionTitle + "|" + ((itemServer != null) ? itemServer.name : ""));
														} else if (grouping.equals("server")) {
															mailSubject += String.format(getString(R.string.new_media_by_server_format), senderUsername, (itemServer != null) ? itemServer.name : "");
														} else {
															mailSubject += String.format(getString(R.string.new_media_format), senderUsername);
														}
													}
													// Display fields depend on the type. An episode
													// shows its show title with a season/episode line,
													// or a specials line when the season is 0. An
													// episode with no number of its own shows only its
													// title. A movie shows its tagline, an album its
													// artist and song count, and a photo its album.
													// Other types leave all three fields empty.
													switch (membersItem.mediaType) {
														case EPISODE:
															if ((membersItem.grandparentTitle == null) || (membersItem.grandparentTitle.isEmpty())) {
																displayTitle = membersItem.title;
															} else {
																displayTitle = membersItem.grandparentTitle;
																if (membersItem.itemIndex > 0) {
																	if (membersItem.parentIndex > 0) {
																		subTitle = String.format(getString(R.string.season_episode_format), membersItem.parentIndex, membersItem.itemIndex);
																	} else {
																		subTitle = String.format(getString(R.string.specials_episode_format), membersItem.itemIndex);
																	}
																	subSubTitle = membersItem.title;
																} else {
																	subTitle = membersItem.title;
																}
															}
															break;
														case MOVIE:
															displayTitle = membersItem.title;
															subTitle = membersItem.tagline;
															break;
														case ALBUM:
															displayTitle = membersItem.parentTitle;
															subTitle = membersItem.title;
															if (membersItem.childCount > 0) {
																subSubTitle = Integer.toString(membersItem.childCount) + " " + getString(R.string.songs);
															}
															break;
														case PHOTO:
															displayTitle = membersItem.parentTitle;
															subTitle = membersItem.title;
															break;
														default:
															break;
													}
													String contentRating = membersItem.contentRating;
													String itemReleaseDate = membersItem.getReleaseDate();
													String itemDuration = membersItem.getDurationText();
													// The location reads "section | server" when both
													// are known, and falls back to whichever one is
													// available.
													if ((itemServer != null) && (membersItem.librarySectionTitle != null) && (!membersItem.librarySectionTitle.isEmpty())) {
														libraryDescription = membersItem.librarySectionTitle + " | " + itemServer.name;
													} else if (itemServer != null) {
														libraryDescription = itemServer.name; 
													} else if ((membersItem.librarySectionTitle != null) && (!membersItem.librarySectionTitle.isEmpty())) {
														libraryDescription = membersItem.librarySectionTitle;
													}
													String itemSummary = membersItem.summary;
													int thumbSize = 125;
													// thumbSize is used both to size the image URL and
													// to fill {THUMB_WIDTH}, so the requested image and
													// its layout width match. A missing server, or a
													// server type other than Plex and MediaBrowser,
													// gets an empty URL.
													String largeBannerString = (itemServer == null) ? "" : (itemServer.type == ServerType.PLEX) ? PlexConnector.buildPhotoUrl(membersItem, itemServer, thumbSize) : ((itemServer.type == ServerType.MEDIABROWSER) ? ServerApi.getPrimaryImageUrl(membersItem, itemServer, thumbSize) : "");
													itemDescription = DisplayHelper.replaceOrEmpty(messageRowFormatString, "{THUMB}", largeBannerString);
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{THUMB_WIDTH}", Integer.toString(thumbSize));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{TITLE}", htmlText(displayTitle));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{SUBTITLE}", htmlText(subTitle));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{SUBSUBTITLE}", htmlText(subSubTitle));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{CONTENT_RATING}", htmlText(contentRating));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{DURATION}", htmlText(itemDuration));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{DATE}", htmlText(itemReleaseDate));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{LOCATION}", htmlText(libraryDescription));
													itemDescription = DisplayHelper.replaceOrEmpty(itemDescription, "{SUMMARY}", htmlText(itemSummary));
													recentRows += itemDescription;
												}
												// The row tokens go through
												// DisplayHelper.replaceOrEmpty, while the body tokens
												// use String.replace, which substitutes every
												// occurrence. Text values are HTML-encoded first.
												// The avatar URL and the rows, which are already
												// built HTML, are inserted as they are.
												String actualForwardBody = messageFormatString.replace("{RECENT_ROWS}", recentRows);
												actualForwardBody = actualForwardBody.replace("{USERNAME}", htmlText(senderUsername));
												actualForwardBody = actualForwardBody.replace("{AVATAR}", senderAvatar);
												actualForwardBody = actualForwardBody.replace("{ON_BEHALF_OF}", String.format(getString(R.string.on_behalf_of_format), htmlText(senderUsername)));
												actualForwardBody = actualForwardBody.replace("{DO_NOT_REPLY}", getString(R.string.do_not_reply));
												sender.setSubject(mailSubject);
												sender.setTo(recipient.email);
												sender.setBody(actualForwardBody);
												// A failed send sets the result to false but does
												// not stop sending. The remaining groups and
												// recipients still get their emails.
												if (!sender.send()) {
													sendResult = false;
												}
											}
										}
									}
								}
							}
						}
						// Once online, the forward flags are cleared even if some sends failed, so
						// those items are not offered again.
						if (networkConnected) {
							mediaDatabase.clearForwardFlags();
						}
					} catch (Exception ex) {
						String errorMessage = ex.getMessage();
						
						if (errorMessage != null) {
							broadcastError("REFRESH_ERROR", getString(R.string.error_forwarding_notifications), errorMessage, ex);
						} else {
							broadcastError("REFRESH_ERROR", getString(R.string.error_forwarding_notifications), getString(R.string.error_unexpected), ex);
						}
					}
				}
			}
		}
		
		return sendResult;
	}

	/**
	 * A null value stays null instead of being encoded. Otherwise characters such as < and &
	 * become HTML entities before they are put into the email templates.
	 */
	private static String htmlText(String text) {
		return (text == null) ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Posts or updates the single what's-playing notification, which always has id 3, and cancels
	 * it when no session matches. In ongoing mode, every current session is shown as a
	 * non-dismissable notification. Otherwise only sessions that also match the new-item filter
	 * are shown. Several sessions give an inbox summary with a collage but no child notifications.
	 */
	private void postNowPlayingNotification() {
		boolean ongoingEvent = preferences.getBoolean(getString(R.string.pref_now_playing_ongoing_notification), false);
		String whereClause = ongoingEvent ? DatabaseHelper.NOW_PLAYING_FILTER : DatabaseHelper.NEW_ITEM_FILTER_ALT + " AND " + DatabaseHelper.NOW_PLAYING_FILTER;
		PlaybackSession[] nowPlaying = mediaDatabase.getNowPlayingItems(whereClause);
		
		if ((nowPlaying != null) && (nowPlaying.length > 0)) {
			boolean post = false;
			
			for (PlaybackSession notifyPlaying : nowPlaying) {
				if (!notifyPlaying.notified) {
					post = true;
					break;
				}
			}
			
			// The same re-post rule as postRecentNotification applies here. The difference is that
			// an unchanged notification is still refreshed, just silently, because silent is
			// passed as !post.
			if (!post) {
				Intent notificationIntent = new Intent(this, NotificationReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 3, notificationIntent, PendingIntent.FLAG_NO_CREATE);
				if (pendingIntent == null) {
					post = true;
				}
			}
			// Sessions are marked notified before the notification is built, whether or not it
			// will make a sound.
			mediaDatabase.markNowPlayingNotified(nowPlaying);
			if (nowPlaying.length == 1) {
				Notification notification = buildNotification(BrowseMode.UNKNOWN, null, nowPlaying[0], 3, !post, false, ongoingEvent);
				notificationManager.notify(3, notification);
			} else {
				Intent mainIntent;
				Intent intent;
				String[] itemTitles;
				String defaultTitle;
				PendingIntent contentIntent;
				String ringtone = preferences.getString(getString(R.string.pref_now_playing_ringtone), null);
				boolean vibrate = preferences.getBoolean(getString(R.string.pref_now_playing_vibrate), false);
				String summaryText;
				String contentText;
				Notification.Builder builder = new Notification.Builder(this);
				int counter = 0;
				Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
				ArrayList<MediaItem> imageMovies = new ArrayList<MediaItem>();
				MediaType mediaType = MediaType.UNKNOWN;
					
				itemTitles = getResources().getStringArray(R.array.recent_type_items);
				defaultTitle = itemTitles[0];
				contentText = getString(R.string.menu_whats_playing);
				
					
				mainIntent = new Intent(this, MainActivity.class);
				intent = new Intent(this, NotificationReceiver.class);
				
				intent.putExtra("NOTIFICATION_ID", 3);
				builder.setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), 3, intent, 0));
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mainIntent.putExtra("NOTIFICATION_ID", 3);
				contentIntent = PendingIntent.getActivity(getApplicationContext(), 3, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(contentIntent);

				// Sessions without media are skipped for the lines and the type check. They still
				// count in nowPlaying.length, which feeds the summary count below.
				for (PlaybackSession itemScan : nowPlaying) {
					String itemTitle;
					
					if (itemScan.media == null) {
						continue;
					}
					itemTitle = itemScan.media.getDisplayTitle();
					
					inboxStyle.addLine(itemTitle + " - " + itemScan.userName);
					if (counter == 0) {
						mediaType = itemScan.media.mediaType;
					} else {
						// Once the types differ, mediaType stays UNKNOWN. The summary then falls
						// back to the first entry of the title array. For example, a movie then an
						// episode gives the generic noun.
						if ((mediaType != MediaType.UNKNOWN) && (itemScan.media.mediaType != mediaType)) {
							mediaType = MediaType.UNKNOWN;
						}
					}
					counter++;
				}
				if (mediaType != MediaType.UNKNOWN) {
					summaryText = itemTitles[mediaType.ordinal()];
				} else {
					summaryText = defaultTitle;
				}
				summaryText = String.format(getString(R.string.playing_items_format), nowPlaying.length, summaryText);
				inboxStyle.setBigContentTitle(summaryText);
				inboxStyle.setSummaryText(contentText);
				builder.setStyle(inboxStyle);
				counter = 0;
				for (int i = 0; i < nowPlaying.length; i++) {
					if (nowPlaying[i].media == null) {
						continue;
					}
					imageMovies.add(nowPlaying[i].media);
					if (++counter == 4) {
						break;
					}
				}
				MediaItem[] imageMoviesArray = new MediaItem[imageMovies.size()];
				imageMoviesArray = imageMovies.toArray(imageMoviesArray);
				Bitmap largeIcon = buildCollageBitmap(imageMoviesArray);
				if (largeIcon != null) {
					builder.setLargeIcon(largeIcon);
				}
				builder.setTicker(summaryText);
				builder.setContentTitle(summaryText);
				builder.setContentText(contentText);
				builder.setSmallIcon(R.drawable.ic_notify_playing);
				builder.setGroup(Integer.toString(3));
				builder.setGroupSummary(true);
				if (ongoingEvent) {
					builder.setOngoing(true);
				} else {
					builder.setAutoCancel(true);
				}
				// The sound and vibration settings come from the what's-playing preferences, not
				// the recent-item ones, and apply only when something changed and it is not quiet
				// hours.
				if (post && !displayHelper.isQuietHours()) {
					if ((ringtone != null) && (!ringtone.isEmpty())) {
						builder.setSound(Uri.parse(ringtone));
					}
					builder.setDefaults(vibrate ? Notification.DEFAULT_VIBRATE : 0);
				}
				notificationManager.notify(3, builder.build());
			}
		} else {
			notificationManager.cancel(3);
		}
	}
	
	/**
	 * Builds one notification, either for a recent item (nowPlaying null) or for a playback
	 * session, whose media replaces mediaItem. addingToGroup leaves out the tap and delete intents
	 * and sets the group key instead. A recent item also gets a wearable page with its location,
	 * release date, duration and rating. A session with progress gets a progress bar out of 100.
	 */
	private Notification buildNotification(BrowseMode mode, MediaItem mediaItem, PlaybackSession nowPlaying, int notifyId, boolean silent, boolean addingToGroup, boolean ongoingEvent) {
		Intent mainIntent = new Intent(this, MainActivity.class);
		Intent intent = new Intent(this, NotificationReceiver.class);
		PendingIntent contentIntent;
		Server itemServer = null;
		String ringtone;
		String summaryText = null;
		boolean vibrate;
		String contentText;
		String locationText = null;
		Notification.Builder builder = new Notification.Builder(this);
		Notification notification;
		String contextPrefix = null;
		
		if (nowPlaying != null) {
			ringtone = preferences.getString(getString(R.string.pref_now_playing_ringtone), null);
			vibrate = preferences.getBoolean(getString(R.string.pref_now_playing_vibrate), false);
			mediaItem = nowPlaying.media;
		} else {
			ringtone = preferences.getString(getString(R.string.pref_ringtone), null);
			vibrate = preferences.getBoolean(getString(R.string.pref_vibrate), false);
			switch (mode) {
				case NEW:
					contextPrefix = getString(R.string.context_new) + " - ";
					break;
				case NEXT:
					contextPrefix = getString(R.string.context_next) + " - ";
					break;
				default:
					contextPrefix = getString(R.string.app_name) + " - ";
					break;
			}
		}
		if (!addingToGroup) {
			intent.putExtra("NOTIFICATION_ID", notifyId);
			builder.setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), notifyId, intent, 0));
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mainIntent.putExtra("NOTIFICATION_ID", notifyId);
			if (nowPlaying == null) {
				// Only recent items put their row id on the tap intent. A session notification
				// opens MainActivity with the notification id alone.
				mainIntent.putExtra("RECENT_ID", mediaItem.rowId);
			}
			// Using notifyId as the request code gives each notification id its own PendingIntent.
			// FLAG_UPDATE_CURRENT replaces the item id in that intent when the same id is posted
			// again.
			contentIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
		}

		MediaItem[] notificationItem = new MediaItem[1];
		
		notificationItem[0] = mediaItem;
		Bitmap largeIcon = buildCollageBitmap(notificationItem);
		
		if (nowPlaying != null) {
			String displayTitle = mediaItem.getDisplayTitle();
			
			summaryText = displayTitle;
			contentText = nowPlaying.playerName + " - " + nowPlaying.userName;
		} else {
			String displayTitle = mediaItem.getDisplayTitle();
			
			summaryText = displayTitle;
			// The server name is shown only when more than one server is stored. For example, with
			// two servers, section "Movies" on server "Den" reads "Movies | Den". With a single
			// server it reads "Movies", or the type's title when the section is empty.
			if (mediaDatabase.countServers() > 1) {
				itemServer = mediaDatabase.getServer(mediaItem.serverId);
			}
			if ((itemServer != null) && (mediaItem.librarySectionTitle != null) && (!mediaItem.librarySectionTitle.isEmpty())) {
				locationText = mediaItem.librarySectionTitle + " | " + itemServer.name;
			} else if (itemServer != null) {
				String[] itemTitles = getResources().getStringArray(R.array.recent_type_titles);
				locationText = itemTitles[mediaItem.mediaType.ordinal()] + " | " + itemServer.name; 
			} else if ((mediaItem.librarySectionTitle != null) && (!mediaItem.librarySectionTitle.isEmpty())) {
				locationText = mediaItem.librarySectionTitle;
			} else {
				String[] itemTitles = getResources().getStringArray(R.array.recent_type_titles);
				locationText = itemTitles[mediaItem.mediaType.ordinal()]; 
			}
			contentText = contextPrefix + locationText; 
		}
		
		if (nowPlaying != null) {
			// The progress bar is shown only for a positive percentage, so a session that has just
			// started has no bar.
			if (nowPlaying.media.percentPlayed > 0) {
				builder.setProgress(100, nowPlaying.media.percentPlayed, false);
			}
		} else {
			if ((mediaItem.summary != null) && (!mediaItem.summary.isEmpty())) {
				Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
			
				bigTextStyle.setBigContentTitle(summaryText);
				bigTextStyle.setSummaryText(contentText);
				bigTextStyle.bigText(mediaItem.summary);
				builder.setStyle(bigTextStyle);
			}
		}
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		builder.setTicker(summaryText);
		builder.setContentTitle(summaryText);
		builder.setContentText(contentText);
		if (nowPlaying != null) {
			builder.setSmallIcon(R.drawable.ic_notify_playing);
		} else {
			builder.setSmallIcon(R.drawable.ic_notify);
		}
		if (ongoingEvent) {
			builder.setOngoing(true);
		} else {
			builder.setAutoCancel(true);
		}
		if (!silent && !displayHelper.isQuietHours()) {
			if ((ringtone != null) && (!ringtone.isEmpty())) {
				builder.setSound(Uri.parse(ringtone));
			}
			builder.setDefaults(vibrate ? Notification.DEFAULT_VIBRATE : 0);
		}
		if (addingToGroup) {
			builder.setGroup(Integer.toString(notifyId));
		}
		if (nowPlaying == null) {
			String releaseDate = mediaItem.getReleaseDate();
			String bigContext;
			
			if (releaseDate == null) {
				releaseDate = "";
			}
			// Each part starts on a new line. A duration of 0 or below leaves out the duration
			// line, and an empty rating leaves out the rating line.
			if (mediaItem.duration > 0) {
				releaseDate += "\n" + mediaItem.getDurationText();
			}
			if ((mediaItem.contentRating != null) && (!mediaItem.contentRating.isEmpty())) {
				bigContext = releaseDate + "\n" + mediaItem.contentRating;
			} else {
				bigContext = releaseDate;
			}
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
			bigTextStyle.setBigContentTitle(locationText);
			bigTextStyle.bigText(bigContext);
			Notification movieNotification = new Notification.Builder(this).setStyle(bigTextStyle).build();
			
			//-- The details are added as an extra page for wearables.
			Notification.WearableExtender wextend = new Notification.WearableExtender().addPage(movieNotification);
			notification = wextend.extend(builder).build();
		} else {
			notification = builder.build();
		}

		return notification;
	}
}
