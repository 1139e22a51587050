/*
 * Wraps the HTTP and UDP calls an Android client makes to a media server and to the Connect
 * service, and turns the JSON replies into cache objects such as Server, Library, MediaItem and
 * PlaybackSession. One process-wide instance keeps a map from each server's database id to a
 * pending-session record. That record holds the resolved base URL, access token, local user id,
 * session date and a reference count. Callers open a session with openSession, then use the
 * methods that read the record, then balance each successful open with releaseSession. Those
 * methods return null, false or an empty result when no record exists. Most requests retry up to
 * three times and stop early on a connect timeout or on an error status, whose message is thrown
 * unchecked after the loop.
 */
package com.torlatra.nuvuefree.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.Identity;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.LibraryEntry;
import com.torlatra.nuvuefree.cache.MediaItem;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.PlaybackSession;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.UserProfile;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
	/**
	 * Base address of the Connect service. Each Connect request first reads a system property and
	 * falls back to this value, so the endpoint can be redirected without changing code.
	 */
	private static final String CONNECT_SERVICE_URL = "https://connect.emby.media/service/";
	/**
	 * Retry budget for the do-while loops. A loop that starts at 2 makes at most three requests,
	 * because it keeps going while the counter is still zero or above after the decrement.
	 */
	private static final int CONNECT_RETRY_ATTEMPTS = 2;
	/**
	 * Connect and socket-read timeouts, in milliseconds, for Connect requests.
	 */
	private static final int CONNECT_CONNECTION_TIMEOUT = 3000;
	private static final int CONNECT_READ_TIMEOUT = 3000;
	/**
	 * Retry budget and millisecond timeouts for requests to a media server. The same three-try
	 * arithmetic applies.
	 */
	private static final int MEDIABROWSER_RETRY_ATTEMPTS = 2;
	private static final int MEDIABROWSER_CONNECTION_TIMEOUT = 3000;
	private static final int MEDIABROWSER_READ_TIMEOUT = 3000;
	/**
	 * Default page size for the newest-items query. It is used only when the query-limit
	 * preference has not been set.
	 */
	private static final int MEDIABROWSER_QUERY_LIMIT = 30;
	/**
	 * UDP port used both to send the discovery broadcast and to listen for the reply.
	 */
	private static final int MEDIABROWSER_DISCOVERY_PORT = 7359;
	private static final String MEDIABROWSER_DISCOVERY_MESSAGE = "who is EmbyServer?";
	/**
	 * Milliseconds to wait for a discovery reply before receive gives up.
	 */
	private static final int MEDIABROWSER_DISCOVERY_TIMEOUT = 2000;

	/**
	 * Created lazily. The context from the first getInstance call is kept for the life of the
	 * process.
	 */
	private static ServerApi instance = null;

	private Context context = null;
	private DisplayHelper config = null;
	/**
	 * Maps a server's databaseId to its PendingItem. Entries are added by openSession and
	 * reference counted. They are removed by releaseSession when the count reaches zero, or all at
	 * once by clearSessions.
	 */
	private HashMap /*<Long, PendingItem>*/ sessions = null;

	/**
	 * Private, so getInstance is the only way to get an instance. The display helper supplies the
	 * device id, the network state and the image sizes.
	 */
	private ServerApi(Context context) {
		this.context = context;
		this.config = DisplayHelper.getInstance(context);
		this.sessions = new HashMap();
	}

	/**
	 * Returns the shared instance and creates it on first use. Once the instance exists, the
	 * context argument is ignored.
	 */
	public static ServerApi getInstance(Context context) {
		if (instance == null)
			instance = new ServerApi(context);
		return instance;
	}

	/**
	 * Builds a primary-image URL from the server's remote address, with its host name swapped for
	 * a resolved IP address. Returns null when the item, server, remote address or thumb key is
	 * missing or empty. It also returns null when URL parsing or the name lookup fails, because
	 * every exception is swallowed. The path is appended directly, so the remote address must end
	 * with a slash.
	 */
	public static String getPrimaryImageUrl(MediaItem item, Server server, int maxWidth) {
		String url = null;
		if (item != null && server != null && server.remoteAddress != null && !server.remoteAddress.isEmpty() && item.thumb != null && !item.thumb.isEmpty()) {
			try {
				// Replace the host name with its resolved address
				URL remoteAddress = new URL(server.remoteAddress);
				String hostnameWithoutPort = remoteAddress.getHost();
				// A blocking name lookup. A host that is already a literal IP address resolves to
				// itself.
				InetAddress inetAddress = InetAddress.getByName(hostnameWithoutPort);
				String hostAddressString = inetAddress.getHostAddress();
				url = server.remoteAddress.replace(hostnameWithoutPort, hostAddressString) + String.format(Locale.US, "Items/%s/Images/Primary?MaxWidth=%d", item.thumb, maxWidth);
			}
			catch (Exception ex) {}
		}
		return url;
	}

	private String buildUrl(String url, String apiCall, boolean addJson) {
		String finalUrl = url + apiCall;
		if (addJson) {
			if (finalUrl.contains("?"))
				finalUrl += "&format=json";
			else
				finalUrl += "?format=json";
		}
		return finalUrl;
	}
	/**
	 * Shorthand for the JSON API endpoints. Image requests call buildUrl with addJson false
	 * because they return binary data.
	 */
	private String buildApiUrl(String url, String apiCall) {
		return buildUrl(url, apiCall, true);
	}
	/**
	 * Headers for Connect requests: an application identifier, plus the user-token header only
	 * when a non-empty token is given. Login calls pass null for the token.
	 */
	private Header[] buildConnectHeaders(String userToken) {
		ArrayList /*<Header>*/ headers = new ArrayList();
		String version = "0.0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		// Identifies the app as name/version. When the package lookup fails, the version reads
		// 0.0.
		headers.add(new BasicHeader("X-Application", context.getString(R.string.app_name) + "/" + version));
		if (userToken != null && !userToken.isEmpty())
			headers.add(new BasicHeader("X-Connect-UserToken", userToken));
		return (Header[])headers.toArray(new Header[headers.size()]);
	}
	/**
	 * Headers for media server requests. The same device description is sent under two header
	 * names. The token header is added only for a non-empty access token, so unauthenticated calls
	 * such as the public user listing pass nulls.
	 */
	private Header[] buildAuthHeaders(String userId, String accessToken) {
		ArrayList /*<Header>*/ headers = new ArrayList();
		String version = "0.0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		// Describes the client, device model, Android id and app version as quoted key=value
		// pairs. A UserId pair is appended only when a user id is known.
		String deviceInfo = String.format("MediaBrowser Client=\"%s\", Device=\"%s\", DeviceId=\"%s\", Version=\"%s\"", context.getString(R.string.app_name), Build.MODEL, config.getAndroidId(), version);
		if (userId != null && !userId.isEmpty())
			deviceInfo = deviceInfo.concat(", UserId=\"").concat(userId).concat("\"");
		headers.add(new BasicHeader("Authorization", deviceInfo));
		headers.add(new BasicHeader("X-Emby-Authorization", deviceInfo));
		if (accessToken != null && !accessToken.isEmpty())
			headers.add(new BasicHeader("X-MediaBrowser-Token", accessToken));
		return (Header[])headers.toArray(new Header[headers.size()]);
	}
	// Escapes characters in the password before it is hashed for Emby Connect
	private String escapeXml(String text) {
		// The ampersand must be replaced first, or the ampersands added by the later entities
		// would be escaped again. Example: a&b<c becomes a&amp;b&lt;c.
		return text.replace("&", "&amp;").replace("/", "&#092;").replace("!", "&#33;").replace("$", "&#036;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}
	// Throws a checked exception from methods that do not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so the original exception object propagates
		// unchanged. Callers write throw rethrow(...) so the compiler treats the call site as the
		// end of the method.
		throw (T)thrown;
	}

	/**
	 * Lists the servers linked to a Connect user. Returns null when no try gets a usable reply. A
	 * 401 sets the invalid-token message and stops retrying.
	 */
	public Server[] getServers(String connectUserId, String accessToken, Date sessionDate) {
		ArrayList /*<Server>*/ servers = null;
		// Counter trace: 2 before the first try, 1 after it, 0 after the second and -1 after the
		// third, which ends the loop. Setting it to 0 inside the body ends the loop after the
		// current try.
		int attempts = CONNECT_RETRY_ATTEMPTS;
		String exMessage = null;

		do {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				// The user id is URL-encoded because it goes into the query string.
				HttpGet request = new HttpGet(System.getProperty("emby.connect.url", CONNECT_SERVICE_URL).concat(String.format("servers?userId=%s", URLEncoder.encode(connectUserId, "UTF-8"))));
				request.setHeaders(buildConnectHeaders(accessToken));
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, CONNECT_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				HttpResponse response = httpClient.execute(request);
				// Only a 200 with a non-empty body fills the result. Other statuses, empty bodies
				// and parse errors leave servers null, so the loop tries again.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						if (result != null && !result.isEmpty()) {
							servers = parseServers(new JSONArray(result), accessToken, sessionDate);
						}
					}
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					exMessage = context.getString(R.string.invalid_authorization_token);
					attempts = 0;
				}
			}
			catch (ConnectTimeoutException ex) {
				// A connect timeout ends retrying at once, so the caller waits through one
				// connection timeout rather than three.
				attempts = 0;
			}
			catch (Exception ex) {}

			attempts--;
		}
		while (servers == null && attempts >= 0);

		// Converted only on success. A successful reply holding an empty JSON array gives an empty
		// array, not null.
		Server[] value = null;
		if (servers != null)
			value = (Server[])servers.toArray(new Server[servers.size()]);

		// Thrown after the conversion, so a 401 always reaches the caller as an exception even
		// though the method declares none.
		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return value;
	}

	/**
	 * Builds one Server per JSON object. Entries that are not objects, or that make the Server
	 * constructor throw JSONException, are skipped silently.
	 */
	private ArrayList /*<Server>*/ parseServers(JSONArray servers, String accessToken, Date sessionDate) {
		ArrayList /*<Server>*/ parsedServers = new ArrayList();
		for (int i = 0; i < servers.length(); i++) {
			try {
				JSONObject server = servers.getJSONObject(i);
				parsedServers.add(new Server(server, sessionDate));
			}
			catch (JSONException jex) {}
		}
		return parsedServers;
	}
	/**
	 * Turns item JSON into MediaItems. Entries whose media type resolves to UNKNOWN are dropped,
	 * as are entries that fail to parse. libraryEntry may be null, which is what getItemById
	 * passes.
	 */
	private MediaItem[] parseItems(JSONArray items, long serverId, Library libraryEntry, Date sessionDate) {
		ArrayList /*<MediaItem>*/ parsedItems = new ArrayList();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				MediaItem current = new MediaItem(context, item, null, serverId, libraryEntry, sessionDate);
				if (current.mediaType != MediaType.UNKNOWN)
					parsedItems.add(current);
			}
			catch (JSONException jex) {}
		}
		return (MediaItem[])parsedItems.toArray(new MediaItem[parsedItems.size()]);
	}
	/**
	 * Same pattern for library folders. Folders of UNKNOWN type are left out, so they never reach
	 * callers.
	 */
	private Library[] parseFolders(JSONArray items, long serverId, Date sessionDate) {
		ArrayList /*<Library>*/ parsedItems = new ArrayList();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				Library current = new Library(item, serverId, sessionDate);
				if (current.type != MediaType.UNKNOWN)
					parsedItems.add(current);
			}
			catch (JSONException jex) {}
		}
		return (Library[])parsedItems.toArray(new Library[parsedItems.size()]);
	}
		/**
		 * Series entries are kept without any type filter. Each is tied to the server and to the
		 * folder it was listed under.
		 */
		private LibraryEntry[] parseSeries(JSONArray items, Server server, Library libraryEntry, Date sessionDate) {
		ArrayList /*<LibraryEntry>*/ parsedItems = new ArrayList();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				parsedItems.add(new LibraryEntry(item, server, libraryEntry, sessionDate));
			}
			catch (JSONException jex) {}
		}
		return (LibraryEntry[])parsedItems.toArray(new LibraryEntry[parsedItems.size()]);
	}
	/**
	 * Keeps only sessions whose userId equals the given user, so a listing that includes other
	 * users yields only this user's sessions. Sessions with no user id are dropped.
	 */
	private Session[] parseSessions(JSONArray items, long serverId, String userId) {
		ArrayList /*<Session>*/ parsedItems = new ArrayList();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				Session current = new Session(this, item, serverId);
				if (current.userId != null && current.userId.equals(userId))
					parsedItems.add(current);
			}
			catch (JSONException jex) {}
		}
		return (Session[])parsedItems.toArray(new Session[parsedItems.size()]);
	}
	/**
	 * Parses every user object. Only entries that raise JSONException are skipped.
	 */
	private User[] parseUsers(JSONArray items) {
		ArrayList /*<User>*/ parsedItems = new ArrayList();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				parsedItems.add(new User(this, item));
			}
			catch (JSONException jex) {}
		}
		return (User[])parsedItems.toArray(new User[parsedItems.size()]);
	}
	/**
	 * Keeps only playback sessions whose media field the constructor filled in.
	 */
	private PlaybackSession[] parseSessionInfos(JSONArray items, long serverId, Date sessionDate) {
		ArrayList /*<PlaybackSession>*/ parsedItems = new ArrayList();
		for (int i = 0; i < items.length(); i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				PlaybackSession current = new PlaybackSession(context, item, serverId, sessionDate);
				if (current.media != null)
					parsedItems.add(current);
			}
			catch (JSONException jex) {}
		}
		return (PlaybackSession[])parsedItems.toArray(new PlaybackSession[parsedItems.size()]);
	}

	/**
	 * Fetches the Connect profile for a user id, using the Connect auth key as the token. Returns
	 * null after three failed tries and throws the invalid-token message on a 401.
	 */
	public UserProfile getConnectUser(String connectAuthKey, String connectUserId) {
		UserProfile user = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		do {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				String fullUrl = buildUrl(System.getProperty("emby.connect.url", CONNECT_SERVICE_URL), String.format("user?id=%s", connectUserId), false);
				HttpGet request = new HttpGet(fullUrl);
				request.setHeaders(buildConnectHeaders(connectAuthKey));
				HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						if (result != null && !result.isEmpty()) {
							JSONObject json = new JSONObject(result);
							user = new UserProfile(json);
						}
					}
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					exMessage = context.getString(R.string.invalid_authorization_token);
					attempts = 0;
				}
			}
			catch (ConnectTimeoutException ex) {
				attempts = 0;
			}
			catch (Exception ex) {}

			attempts--;
		}
		while (user == null && attempts >= 0);

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return user;
	}
	/**
	 * Signs in to a media server with a user name and password and returns the parsed
	 * Authentication. Returns null when every try fails without a status reply. Any status other
	 * than 200 counts as bad credentials: the message is set, retrying stops, and the exception is
	 * thrown after the loop.
	 */
	public Authentication authenticateByName(String serverUrl, String serverUser, String localUserId, String serverPassword) {
		Authentication auth = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		do {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				String fullUrl = buildUrl(serverUrl, String.format("Users/AuthenticateByName"), true);
				// The body carries a SHA-1 hex digest and an MD5 hex digest of the password, in
				// Password and passwordMd5. The plain password is not sent.
				String passHash = DisplayHelper.sha1Hex(serverPassword);
				String md5Hash = DisplayHelper.md5Hex(serverPassword);
				HttpPost request = new HttpPost(fullUrl);
				// Built with JSONObject, so user names that contain quotes or backslashes are
				// escaped.
				String data = new JSONObject().put("Username", serverUser).put("Password", passHash).put("passwordMd5", md5Hash).toString();
				// When localUserId is given, it is added to the device description as UserId. No
				// access token exists yet at this point.
				request.setHeaders(buildAuthHeaders(localUserId, null));
				request.setHeader("Content-type", "application/json");
				request.setEntity(new StringEntity(data));
				HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						if (result != null && !result.isEmpty()) {
							JSONObject json = new JSONObject(result);
							auth = new Authentication(this, json);
						}
					}
				}
				else {
					exMessage = context.getString(R.string.incorrect_username_or_password);
					attempts = 0;
				}
			}
			catch (ConnectTimeoutException ex) {
				attempts = 0;
			}
			catch (Exception e) {
			}

			attempts--;
		}
		while (auth == null && attempts >= 0);

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return auth;
	}
	/**
	 * Builds the signed-in identity from stored preferences. Any preference that was never written
	 * comes back null. No network request is made.
	 */
	public Identity getStoredUser(int licenseStatus) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String username = prefs.getString(context.getString(R.string.pref_mediabrowser_username), null);
		String userId = prefs.getString(context.getString(R.string.pref_mediabrowser_userid), null);
		String avatar = prefs.getString(context.getString(R.string.pref_mediabrowser_avatar), null);
		String email = prefs.getString(context.getString(R.string.pref_mediabrowser_email), null);
		String gcmId = prefs.getString(context.getString(R.string.pref_gcm_reg_id), null);
		return new Identity(ServerType.MEDIABROWSER, username, userId, avatar, email, gcmId, context.getPackageName(), config.getAndroidId(), licenseStatus);
	}
	// Broadcasts a discovery request on the local network and reads the first server reply
	public String discoverServerAddress() {
		String serverAddress = null;
		// Returns null without sending anything when the helper reports no Wi-Fi address. The
		// datagram goes to whatever address getWifiIpAddress returns.
		InetAddress broadcastAddress = config.getWifiIpAddress();

		if (broadcastAddress != null) {
			DatagramSocket udpClient = null;

			try {
				byte[] udpBuffer = new byte[1024];
				// Binding to the discovery port means the request is sent from that port. If
				// another socket holds the port, the constructor throws and the catch returns
				// null.
				udpClient = new DatagramSocket(MEDIABROWSER_DISCOVERY_PORT);
				// The length passed is the character count. The message is plain ASCII, so that
				// equals its byte count.
				DatagramPacket packet = new DatagramPacket(MEDIABROWSER_DISCOVERY_MESSAGE.getBytes(), MEDIABROWSER_DISCOVERY_MESSAGE.length(), broadcastAddress, MEDIABROWSER_DISCOVERY_PORT);
				udpClient.setBroadcast(true);
				udpClient.send(packet);

				// The sending socket is closed, and a new one is bound on the same port to wait
				// for the reply.
				udpClient.close();
				udpClient = new DatagramSocket(MEDIABROWSER_DISCOVERY_PORT);
				DatagramPacket buffer = new DatagramPacket(udpBuffer, udpBuffer.length);
				// With this timeout, no reply in time makes receive throw SocketTimeoutException,
				// which the catch turns into a null result.
				udpClient.setSoTimeout(MEDIABROWSER_DISCOVERY_TIMEOUT);
				udpClient.receive(buffer);
				udpClient.close();
				String serverResponse = new String(udpBuffer);
				if (!serverResponse.isEmpty()) {
					serverAddress = new JSONObject(serverResponse).getString("Address");
					if (serverAddress.charAt(serverAddress.length() - 1) != '/')
						serverAddress = serverAddress + "/";
				}
			}
			catch (Exception e) {
				// Any failure, such as a timeout, a bind error or a reply without Address, closes
				// whichever socket is open and yields null.
				if (udpClient != null)
					udpClient.close();
			}
		}
		return serverAddress;
	}
	/**
	 * Exchanges a Connect user id for the user id that is local to a server, using the server's
	 * access token. optString returns an empty string when LocalUserId is missing, so a 200 with a
	 * body ends the loop with a non-null value that may be empty.
	 */
	public String getLocalUserId(String serverUrl, String serverUser, String accessToken) {
		String localUserId = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		do {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				// Sent with the token but with no user id in the headers, since the local id is
				// what this call finds out.
				HttpGet request = new HttpGet(buildApiUrl(serverUrl, String.format("Connect/Exchange?ConnectUserId=%s", serverUser)));
				request.setHeaders(buildAuthHeaders(null, accessToken));
				HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						if (result != null && !result.isEmpty()) {
							localUserId = (new JSONObject(result)).optString("LocalUserId");
							attempts = 0;
						}
					}
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					exMessage = context.getString(R.string.invalid_authorization_token);
					attempts = 0;
				}
			}
			catch (ConnectTimeoutException ex) {
				attempts = 0;
			}
			catch (Exception e) {
			}

			attempts--;
		}
		while (localUserId == null && attempts >= 0);

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return localUserId;
	}
	/**
	 * Opens or reuses the session record for a server and, on success, increments its reference
	 * count. A new record resolves the server address once, preferring the local address, and
	 * copies the server's access token. An existing record keeps its URL and token. On failure it
	 * returns false, stores no new record and leaves the count unchanged.
	 */
	public synchronized boolean openSession(Server server, String serverUser, boolean doAuthentication, Date sessionDate) {
		boolean status = false;
		boolean isNew = false;

		PendingItem item = (PendingItem)sessions.get(server.databaseId);
		if (item == null) {
			isNew = true;
			item = new PendingItem();
			item.accessToken = server.accessToken;
			// Runs network probes while holding the instance lock, so the other synchronized
			// methods wait until it finishes.
			item.serverUrl = resolveServerAddress(server);
		}
		// A non-null date replaces the stored one on an existing record too, even if the open then
		// fails.
		if (sessionDate != null)
			item.date = sessionDate;
		if (item.serverUrl != null && !item.serverUrl.isEmpty()) {
			status = true;
			// With doAuthentication, serverUser is treated as a Connect user id and exchanged for
			// a local id, and any exception, including an invalid token, makes the result false.
			// Without it, serverUser is stored directly as the local id. A null serverUser leaves
			// userId as it was in both cases.
			if (doAuthentication) {
				if (serverUser != null) {
					status = false;
					try {
						item.userId = getLocalUserId(item.serverUrl, serverUser, item.accessToken);
						status = true;
					}
					catch (Exception ex) {}
				}
			}
			else {
				if (serverUser != null)
					item.userId = serverUser;
			}
		}
		else {
			status = false;
		}

		// Reference counting example: two opens give count 2. One release brings it to 1 and the
		// record stays; a second release brings it to 0 and removes the record.
		if (status) {
			if (isNew) {
				sessions.put(server.databaseId, item);
			}
			item.count++;
		}
		return status;
	}
	/**
	 * Asks a remote session to play an item now from a start position, using the record for that
	 * session's server. Returns false and sends nothing when there is no record. Any 2xx counts as
	 * success, and a 401 throws the incorrect-credentials message after the loop.
	 */
	public boolean sendPlayCommand(Session session, MediaItem item, long position) {
		boolean play = false;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;
		PendingItem pending = (PendingItem)sessions.get(session.serverId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			do {
				try
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					BasicHttpParams httpParams = new BasicHttpParams();
					String fullUrl = buildApiUrl(pending.serverUrl, String.format("Sessions/%s/Playing", session.id));
					HttpPost request = new HttpPost(fullUrl);
					// The body is built by string concatenation, and the item key is inserted
					// without escaping, so it must not contain quotes or backslashes. The position
					// is sent as a JSON string.
					String data = "{ \"ItemIds\": \"" + item.key + "\", \"StartPositionTicks\": \"" + Long.toString(position) + "\", \"PlayCommand\": \"PlayNow\" }";
					request.setHeaders(buildAuthHeaders(pending.userId, pending.accessToken));
					request.setHeader("Content-type", "application/json");
					request.setEntity(new StringEntity(data));
					HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
					httpClient.setParams(httpParams);
					HttpResponse response = httpClient.execute(request);
					// Accepts any status from 200 up to but not including 300, so a 204 with no
					// body also counts as success.
					if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_OK && response.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
						play = true;
					}
					else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						exMessage = context.getString(R.string.incorrect_username_or_password);
						attempts = 0;
					}
				}
				catch (ConnectTimeoutException ex) {
					attempts = 0;
				}
				catch (Exception e) {
				}

				attempts--;
			}
			while (!play && attempts >= 0);

			if (exMessage != null)
				throw rethrow(new Exception(exMessage));
		}
		return play;
	}
	/**
	 * Sends a playstate command to a remote session. The enum's toString becomes the last path
	 * segment, so its names must match the server's command names. Success and error handling are
	 * the same as in sendPlayCommand.
	 */
	public boolean sendPlaystateCommand(Session session, MediaBrowserPlayState playstate) {
		boolean status = false;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;
		PendingItem pending = (PendingItem)sessions.get(session.serverId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			do {
				try
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					BasicHttpParams httpParams = new BasicHttpParams();
					// Example: a playstate whose toString is Pause targets
					// Sessions/<id>/Playing/Pause?format=json.
					String fullUrl = buildApiUrl(pending.serverUrl, String.format("Sessions/%s/Playing/%s", session.id, playstate.toString()));
					HttpPost request = new HttpPost(fullUrl);
					request.setHeaders(buildAuthHeaders(pending.userId, pending.accessToken));
					HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
					httpClient.setParams(httpParams);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_OK && response.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
						status = true;
					}
					else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						exMessage = context.getString(R.string.incorrect_username_or_password);
						attempts = 0;
					}
				}
				catch (ConnectTimeoutException ex) {
					attempts = 0;
				}
				catch (Exception e) {
				}

				attempts--;
			}
			while (!status && attempts >= 0);

			if (exMessage != null)
				throw rethrow(new Exception(exMessage));
		}
		return status;
	}
	/**
	 * Lists active playback sessions on a server with no retries, whether or not a session record
	 * is open. It uses the record's URL when there is one. Otherwise, on the local network, it
	 * first queries the local address with 2.5-second timeouts and then falls back to the remote
	 * address. Requests carry the server's stored access token, not the record's. Returns null
	 * when no address gives a parsable reply.
	 */
	public PlaybackSession[] getSessions(Server server, Date sessionDate) {
		PlaybackSession[] items = null;
		String serverUrl = null;

		if (server != null) {
			PendingItem pending = (PendingItem)sessions.get(server.databaseId);

			// One client and one parameter object serve both the local and the remote attempt.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpParams httpParams = new BasicHttpParams();

			String sessionUrl = null;
			// When the open record has a URL, the local probe below is skipped.
			if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty())
				sessionUrl = pending.serverUrl;

			// Without an open session, try the local address first
			if (sessionUrl == null && config.isOnLocalNetwork()) {
				HttpConnectionParams.setConnectionTimeout(httpParams, 2500);
				HttpConnectionParams.setSoTimeout(httpParams, 2500);
				httpClient.setParams(httpParams);

				try {
					String localUrl = server.localAddress;
					HttpGet request = new HttpGet(buildApiUrl(localUrl, "Sessions"));
					request.setHeaders(buildAuthHeaders(null, server.accessToken));

					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// Set as soon as the local address answers 200, so the remote attempt is
						// skipped even if the body is empty or fails to parse.
						serverUrl = localUrl;
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String result = EntityUtils.toString(entity);
							if (result != null && !result.isEmpty()) {
								items = parseSessionInfos(new JSONArray(result), server.databaseId, sessionDate);
							}
						}
					}
				}
				catch (Exception e) {
					// An exception before the 200 check leaves serverUrl null, so the remote
					// attempt below still runs.
					items = null;
				}
			}

			// Runs when no local reply was accepted and some remote URL is known: the open
			// record's URL, or else the server's remote address.
			if (serverUrl == null && ((server.remoteAddress != null && !server.remoteAddress.isEmpty()) || (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()))) {
				HttpConnectionParams.setConnectionTimeout(httpParams, 2500);
				HttpConnectionParams.setSoTimeout(httpParams, 2500);
				httpClient.setParams(httpParams);

				try {
					// The record's URL takes priority over the server's remote address.
					serverUrl = (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) ? pending.serverUrl : server.remoteAddress;
					HttpGet request = new HttpGet(buildApiUrl(serverUrl, "Sessions"));
					request.setHeaders(buildAuthHeaders(null, server.accessToken));

					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String result = EntityUtils.toString(entity);
							if (result != null && !result.isEmpty()) {
								items = parseSessionInfos(new JSONArray(result), server.databaseId, sessionDate);
							}
						}
					}
				}
				catch (Exception e) {}
			}
		}
		return items;
	}
	/**
	 * Gathers items for a browse mode across the given library sections and joins the results in
	 * section order. NOW_PLAYING and UNKNOWN return null without any request, and so does a
	 * missing session record. An empty sections array returns an empty array. If any query ends
	 * without a parsed Items array, everything gathered so far is dropped and null is returned.
	 */
	public MediaItem[] getLatestItems(BrowseMode mode, Server server, Library[] sections) {
		MediaItem[] items = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		if (mode != BrowseMode.NOW_PLAYING && mode != BrowseMode.UNKNOWN) {
			PendingItem pending = (PendingItem)sessions.get(server.databaseId);
			if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
				if (sections.length > 0) {
					boolean cancel = false;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					BasicHttpParams httpParams = new BasicHttpParams();
					Header[] headers = buildAuthHeaders(pending.userId, pending.accessToken);
					// The page limit comes from preferences, defaults to 30, and applies only to
					// the NEW query.
					int queryLimit = prefs.getInt(context.getString(R.string.pref_mediabrowser_query_limit), MEDIABROWSER_QUERY_LIMIT);
					HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
					httpClient.setParams(httpParams);

					for (Library section : sections) {
						ArrayList<String> urls = new ArrayList<String>();
						// NEW sends one newest-first query per section covering movies, episodes
						// and music albums. Other modes send a next-up query for EPISODE or MIXED
						// sections and a resumable-movie query for MOVIE or MIXED sections.
						// Example: in a non-NEW mode a MIXED section makes two queries, a MOVIE
						// section one, and a section of any other type none.
						if (mode == BrowseMode.NEW) {
							urls.add(String.format(Locale.US, "Users/%s/Items?ParentId=%s&Limit=%d&Recursive=true&SortBy=DateCreated&SortOrder=Descending&IsMissing=false&IsVirtualUnaired=false&Fields=Overview,Taglines,ParentId,DateCreated,DateLastMediaAdded&IncludeItemTypes=Movie,Episode,MusicAlbum", pending.userId, section.keyString, queryLimit));
						}
						else {
							if (section.type == MediaType.EPISODE || section.type == MediaType.MIXED) {
								urls.add(String.format(Locale.US, "Shows/NextUp?UserId=%s&ParentId=%s", pending.userId, section.keyString));
							}

							if (section.type == MediaType.MOVIE || section.type == MediaType.MIXED) {
								urls.add(String.format(Locale.US, "Users/%s/Items?ParentId=%s&Recursive=true&SortBy=DateCreated&SortOrder=Descending&IsMissing=false&IsVirtualUnaired=false&Fields=Overview,Taglines,ParentId,DateCreated,DateLastMediaAdded&IncludeItemTypes=Movie&Filters=IsResumable", pending.userId, section.keyString));
							}
						}

						// A section with no queries is skipped and does not affect the result.
						if (!urls.isEmpty()) {
							boolean done = false;
							for (String apiCall : urls) {
								do
								{
									try
									{
										if (urls.isEmpty()) {
											done = true;
											break;
										}
										String fullUrl = buildApiUrl(pending.serverUrl, apiCall);
										HttpGet request = new HttpGet(fullUrl);
										request.setHeaders(headers);
										HttpResponse response = httpClient.execute(request);
										if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
											HttpEntity entity = response.getEntity();
											if (entity != null) {
												String result = EntityUtils.toString(entity);
												if (result != null && !result.isEmpty()) {
													JSONObject json = new JSONObject(result);
													JSONArray parsed = json.optJSONArray("Items");
													if (parsed != null) {
														// Results are appended through MediaItem.concat.
														// Each item records the section it came from and the
														// record's session date.
														items = MediaItem.concat(items, parseItems(parsed, server.databaseId, section, pending.date));
														done = true;
													}
												}
											}
										}
										else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
											exMessage = context.getString(R.string.invalid_authorization_token);
											attempts = 0;
										}
									}
									catch (ConnectTimeoutException ex) {
										attempts = 0;
									}
									catch (Exception e) {}

									// The counter is set once for the whole method and never
									// reset. The loop also stops once items is non-null, so after
									// the first query that returns items, each later query gets a
									// single try.
									attempts--;
								}
								while (items == null && attempts >= 0);

								// A query that never produced a parsed Items array cancels the
								// remaining queries and sections.
								if (!done) {
									cancel = true;
									break;
								}
							}

							// Items gathered from earlier sections are discarded, so a partial
							// list is never returned.
							if (cancel) {
								items = null;
								break;
							}
						}
					}
				}
				else {
					// No sections means nothing to query, which is reported as an empty array
					// rather than null.
					items = new MediaItem[0];
				}
			}

			if (exMessage != null)
				throw rethrow(new Exception(exMessage));
		}
		return items;
	}
	/**
	 * Lists a user's top-level libraries in two steps: fetch the id of the user's root item, then
	 * list that root's children as Library objects. serverUser defaults to the record's local user
	 * id. Returns null when there is no session record or either step fails.
	 */
	public Library[] getFolders(Server server, String serverUser) {
		Library[] folders = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpParams httpParams = new BasicHttpParams();
			Header[] headers = buildAuthHeaders(pending.userId, pending.accessToken);
			if (serverUser == null)
				serverUser = pending.userId;
			String folderId = null;
			HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
			httpClient.setParams(httpParams);

			do {
				try
				{
					String fullUrl = buildApiUrl(pending.serverUrl, String.format("Users/%s/Items/Root", serverUser));
					HttpGet request = new HttpGet(fullUrl);
					request.setHeaders(headers);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String result = EntityUtils.toString(entity);
							if (result != null && !result.isEmpty()) {
								JSONObject json = new JSONObject(result);
								folderId = json.optString("Id", null);
							}
						}
					}
					else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						exMessage = context.getString(R.string.invalid_authorization_token);
						attempts = 0;
					}
				}
				catch (ConnectTimeoutException ex) {
					attempts = 0;
				}
				catch (Exception e) {
				}

				attempts--;
			}
			while (folderId == null && attempts >= 0);

			// Both steps share one counter. Example: if the root id arrives on the first try, the
			// counter drops from 2 to 1, so the listing gets at most two tries. If the root took
			// all three tries, the counter is -1 and the listing runs once. A root id that is
			// missing or empty skips the listing, because optString with a null default gives null
			// when Id is absent.
			if (folderId != null && !folderId.isEmpty()) {
				do
				{
					try
					{
						String fullUrl = buildApiUrl(pending.serverUrl, String.format("Users/%s/Items?ParentId=%s", serverUser, folderId));
						HttpGet request = new HttpGet(fullUrl);
						request.setHeaders(headers);
						HttpResponse response = httpClient.execute(request);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								String result = EntityUtils.toString(entity);
								if (result != null && !result.isEmpty()) {
									JSONObject json = new JSONObject(result);
									JSONArray parsed = json.optJSONArray("Items");
									if (parsed != null) {
										folders = parseFolders(parsed, server.databaseId, pending.date);
									}
								}
							}
						}
						else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
							exMessage = context.getString(R.string.invalid_authorization_token);
							attempts = 0;
						}
					}
					catch (ConnectTimeoutException ex) {
						attempts = 0;
					}
					catch (Exception e) {
					}

					attempts--;
				}
				while (folders == null && attempts >= 0);
			}
		}

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return folders;
	}
	/**
	 * Collects the TV series in every EPISODE or MIXED folder, searching recursively, and tags
	 * each with its folder and the given session date. Returns an empty array rather than null
	 * when nothing is found or there is no session record. A 401 throws the invalid-token message
	 * after the loop.
	 */
	public LibraryEntry[] getSeries(Server server, Library[] folders, Date sessionDate) {
		LibraryEntry[] items = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpParams httpParams = new BasicHttpParams();
			Header[] headers = buildAuthHeaders(pending.userId, pending.accessToken);
			HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
			httpClient.setParams(httpParams);

			for (Library folder : folders) {
				if (folder.type == MediaType.EPISODE || folder.type == MediaType.MIXED) {
					// The counter is reset for each folder, but the loop tests the accumulated
					// items, so once any folder has returned a list, each later folder gets one
					// try.
					attempts = MEDIABROWSER_RETRY_ATTEMPTS;
					do
					{
						try
						{
							String fullUrl = buildApiUrl(pending.serverUrl, String.format("Users/%s/Items?ParentId=%s&Recursive=true&Fields=SortName&IncludeItemTypes=Series&IsMissing=false&IsVirtualUnaired=false", pending.userId, folder.keyString));
							HttpGet request = new HttpGet(fullUrl);
							request.setHeaders(headers);
							HttpResponse response = httpClient.execute(request);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								HttpEntity entity = response.getEntity();
								if (entity != null) {
									String result = EntityUtils.toString(entity);
									if (result != null && !result.isEmpty()) {
										JSONObject json = new JSONObject(result);
										JSONArray parsed = json.optJSONArray("Items");
										if (parsed != null) {
											items = LibraryEntry.concat(items, parseSeries(parsed, server, folder, sessionDate));
										}
									}
								}
							}
							else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
								exMessage = context.getString(R.string.invalid_authorization_token);
								attempts = 0;
							}
						}
						catch (ConnectTimeoutException ex) {
							attempts = 0;
						}
						catch (Exception e) {}

						attempts--;
					}
					while (items == null && attempts >= 0);

					// When the counter has ended below zero, the walk stops and results already
					// gathered are kept. That happens after a third try, a 401 or a connect
					// timeout.
					if (attempts < 0)
						break;
				}
			}
		}

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		// Callers get an empty array rather than null, including when there was no session record.
		return (items == null) ? new LibraryEntry[0] : items;
	}

	/**
	 * Lists all users of a server with the record's credentials. Returns null when there is no
	 * session record or after failed tries.
	 */
	public User[] getUsers(Server server) {
		User[] users = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			do
			{
				try
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpGet request = new HttpGet(buildApiUrl(pending.serverUrl, "Users"));
					request.setHeaders(buildAuthHeaders(pending.userId, pending.accessToken));
					HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
					httpClient.setParams(httpParams);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String result = EntityUtils.toString(entity);
							if (result != null && !result.isEmpty()) {
								JSONArray json = new JSONArray(result);
								users = parseUsers(json);
							}
						}
					}
					else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						exMessage = context.getString(R.string.invalid_authorization_token);
						attempts = 0;
					}
				}
				catch (ConnectTimeoutException ex) {
					attempts = 0;
				}
				catch (Exception e)
				{
				}

				attempts--;
			}
			while (users == null && attempts >= 0);
		}

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return users;
	}
	/**
	 * Lists the users a server shows without signing in, so it needs only a base URL, not an open
	 * session.
	 */
	public User[] getPublicUsers(String serverUrl) {
		User[] users = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		do
		{
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpGet request = new HttpGet(buildApiUrl(serverUrl, "Users/Public"));
				// The device description is sent with no user id and no token.
				request.setHeaders(buildAuthHeaders(null, null));
				HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						if (result != null && !result.isEmpty()) {
							JSONArray json = new JSONArray(result);
							users = parseUsers(json);
						}
					}
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					exMessage = context.getString(R.string.invalid_authorization_token);
					attempts = 0;
				}
			}
			catch (ConnectTimeoutException ex)
			{
				attempts = 0;
			}
			catch (Exception e)
			{
			}

			attempts--;
		}
		while (users == null && attempts >= 0);

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return users;
	}

	/**
	 * Fetches one item by id with extra fields. Returns the item only when exactly one entry
	 * survives parsing, and null otherwise.
	 */
	public MediaItem getItemById(Server server, String itemId) {
		MediaItem item = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpParams httpParams = new BasicHttpParams();
			Header[] headers = buildAuthHeaders(pending.userId, pending.accessToken);
			HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
			httpClient.setParams(httpParams);

			do
			{
				try
				{
					String fullUrl = buildApiUrl(pending.serverUrl, String.format(Locale.US, "Items?Ids=%s&Fields=Overview,Taglines,ParentId,DateCreated,DateLastMediaAdded", itemId));
					HttpGet request = new HttpGet(fullUrl);
					request.setHeaders(headers);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String result = EntityUtils.toString(entity);
							if (result != null && !result.isEmpty()) {
								JSONObject json = new JSONObject(result);
								JSONArray items = json.optJSONArray("Items");
								if (items != null) {
									MediaItem[] results = parseItems(items, server.databaseId, null, pending.date);
									// Zero parsed results and several parsed results both give
									// null. Items of UNKNOWN type were already dropped by
									// parseItems.
									if (results != null && results.length == 1)
										item = results[0];
								}
							}
						}

						// Any 200 leaves the retry loop, so a reply with no usable item is not
						// tried again.
						break;
					}
					else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						exMessage = context.getString(R.string.invalid_authorization_token);
						attempts = 0;
					}
				}
				catch (ConnectTimeoutException ex) {
					attempts = 0;
				}
				catch (Exception e) {}

				attempts--;
			}
			while (attempts >= 0);

			if (exMessage != null)
				throw rethrow(new Exception(exMessage));
		}

		return item;
	}
	/**
	 * Lists the sessions the record's user can control, then parseSessions keeps only those that
	 * belong to that same user.
	 */
	public Session[] getControllableSessions(Server server) {
		Session[] items = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			do
			{
				try
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					BasicHttpParams httpParams = new BasicHttpParams();
					Header[] headers = buildAuthHeaders(pending.userId, pending.accessToken);
					HttpGet request = new HttpGet(buildApiUrl(pending.serverUrl, String.format("Sessions?ControllableByUserId=%s", pending.userId)));
					HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
					httpClient.setParams(httpParams);
					request.setHeaders(headers);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String result = EntityUtils.toString(entity);
							if (result != null && !result.isEmpty()) {
								JSONArray json = new JSONArray(result);
								items = parseSessions(json, server.databaseId, pending.userId);
							}
						}
					}
					else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						exMessage = context.getString(R.string.invalid_authorization_token);
						attempts = 0;
					}
				}
				catch (ConnectTimeoutException ex) {
					attempts = 0;
				}
				catch (Exception e) {
				}

				attempts--;
			}
			while (items == null && attempts >= 0);
		}

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return items;
	}

	/**
	 * Downloads and decodes an item's primary image from its thumb key, at a size taken from the
	 * display helper. Returns null when there is no session record, no key, a non-200 reply or any
	 * exception. Synchronized, so image downloads run one at a time and also wait for session
	 * opens.
	 */
	public synchronized Bitmap getPrimaryImage(MediaItem mediaItem, Server server, boolean isLarge) {
		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		String itemKey = mediaItem.thumb;

		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty() && itemKey != null && !itemKey.isEmpty())
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpParams httpParams = new BasicHttpParams();
			// The chosen height is passed as both MaxWidth and MaxHeight, which bounds the image
			// to a square. Example: a large height of 600 requests MaxWidth=600&MaxHeight=600.
			int imageHeight = (isLarge) ? config.getHeightLarge() : config.getHeightSmall();
			HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
			httpClient.setParams(httpParams);

			try {
				String fullUrl = buildUrl(pending.serverUrl, String.format(Locale.US, "Items/%s/Images/Primary?MaxWidth=%d&MaxHeight=%d", itemKey, imageHeight, imageHeight), false);
				HttpGet request = new HttpGet(fullUrl);
				request.setHeaders(buildAuthHeaders(pending.userId, pending.accessToken));

				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					// BitmapFactory.decodeStream returns null for data it cannot decode, and that
					// null becomes this method's result.
					return BitmapFactory.decodeStream(response.getEntity().getContent());
				}
			}
			catch (Exception e) {}
		}

		return null;
	}

	/**
	 * Same flow as the primary image, but fetches the first backdrop for the item's art key, with
	 * the screen width used for both dimensions.
	 */
	public synchronized Bitmap getBackdropImage(MediaItem mediaItem, Server server) {
		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		String itemKey = mediaItem.art;

		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty() && itemKey != null && !itemKey.isEmpty())
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpParams httpParams = new BasicHttpParams();
			int imageWidth = config.getScreenWidth();
			HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
			httpClient.setParams(httpParams);

			try {
				String fullUrl = buildUrl(pending.serverUrl, String.format(Locale.US, "Items/%s/Images/Backdrop/0?MaxWidth=%d&MaxHeight=%d", itemKey, imageWidth, imageWidth), false);
				HttpGet request = new HttpGet(fullUrl);
				request.setHeaders(buildAuthHeaders(pending.userId, pending.accessToken));

				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					return BitmapFactory.decodeStream(response.getEntity().getContent());
				}
			}
			catch (Exception e) {}
		}

		return null;
	}

	/**
	 * Fetches a user's avatar from any server URL with no session record or token, using the small
	 * height for both dimensions. Returns null on any failure.
	 */
	public synchronized Bitmap getUserImage(String serverUrl, String userId) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		BasicHttpParams httpParams = new BasicHttpParams();
		int imageHeight = config.getHeightSmall();
		HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
		httpClient.setParams(httpParams);

		try {
			String fullUrl = buildUrl(serverUrl, String.format(Locale.US, "Users/%s/Images/Primary?MaxWidth=%d&MaxHeight=%d", userId, imageHeight, imageHeight), false);
			HttpGet request = new HttpGet(fullUrl);
			request.setHeaders(buildAuthHeaders(null, null));

			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				return BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		}
		catch (Exception e) {}
		return null;
	}

	/**
	 * Balances one successful openSession. The record is removed only when its count drops to
	 * exactly zero. A call with no record does nothing.
	 */
	public synchronized void releaseSession(Server server) {
		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		if (pending != null) {
			pending.count--;
			if (pending.count == 0) {
				sessions.remove(server.databaseId);
			}
		}
	}
	/**
	 * True while at least one open is still outstanding for the server.
	 */
	public synchronized boolean hasSession(Server server) {
		return (sessions.get(server.databaseId) != null);
	}
	/**
	 * Returns the date stored on the record, or null when there is no record.
	 */
	public synchronized Date getSessionDate(Server server) {
		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		return (pending != null) ? pending.date : null;
	}
	/**
	 * Finds a working base URL by probing the public system-info endpoint. It tries the local
	 * address first, only when the helper reports the local network, with 2.5-second timeouts. It
	 * then tries the remote address with the standard timeouts. Returns whichever address answered
	 * 200 first, or null. No token is sent.
	 */
	public String resolveServerAddress(Server server) {
		String serverUrl = null;

		if (server != null) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpParams httpParams = new BasicHttpParams();

			if (config.isOnLocalNetwork()) {
				HttpConnectionParams.setConnectionTimeout(httpParams, 2500);
				HttpConnectionParams.setSoTimeout(httpParams, 2500);
				httpClient.setParams(httpParams);

				try {
					String fullUrl = buildApiUrl(server.localAddress, "System/Info/Public");
					HttpGet request = new HttpGet(fullUrl);
					request.setHeaders(buildAuthHeaders(null, null));
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						serverUrl = server.localAddress;
				}
				catch (Exception e) {}
			}

			// The same parameter object is switched to the standard timeouts before the remote
			// probe.
			if (serverUrl == null && server.remoteAddress != null && !server.remoteAddress.isEmpty()) {
				HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
				httpClient.setParams(httpParams);

				try {
					String fullUrl = buildApiUrl(server.remoteAddress, "System/Info/Public");
					HttpGet request = new HttpGet(fullUrl);
					request.setHeaders(buildAuthHeaders(null, null));
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						serverUrl = server.remoteAddress;
				}
				catch (Exception e) {}
			}
		}

		return serverUrl;
	}

	/**
	 * Ends the server-side session tied to the record's access token. Success means only that a
	 * reply arrived; the status code is not checked. The record stays in the map, so
	 * releaseSession or clearSessions is still needed.
	 */
	public boolean logoutServer(Server server) {
		boolean success = false;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;

		PendingItem pending = (PendingItem)sessions.get(server.databaseId);
		if (pending != null && pending.serverUrl != null && !pending.serverUrl.isEmpty()) {
			do
			{
				try
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpPost request = new HttpPost(buildApiUrl(pending.serverUrl, "Sessions/Logout"));
					request.setHeaders(buildAuthHeaders(null, pending.accessToken));
					HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
					httpClient.setParams(httpParams);
					httpClient.execute(request);
					success = true;
				}
				catch (ConnectTimeoutException ex) {
					attempts = 0;
				}
				catch (Exception e) {
				}

				attempts--;
			}
			while (success == false && attempts >= 0);
		}
		return success;
	}

	/**
	 * Logs out of Connect with the given auth key. As in logoutServer, any reply counts as success
	 * and only an exception other than a connect timeout leads to another try.
	 */
	public boolean logoutConnect(String connectAuthKey) {
		boolean success = false;
		int attempts = CONNECT_RETRY_ATTEMPTS;

		do
		{
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpPost request = new HttpPost(System.getProperty("emby.connect.url", CONNECT_SERVICE_URL).concat("user/logout"));
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, CONNECT_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				request.setHeaders(buildConnectHeaders(connectAuthKey));

				httpClient.execute(request);
				success = true;
			}
			catch (ConnectTimeoutException ex) {
				attempts = 0;
			}
			catch (Exception e) {
			}

			attempts--;
		}
		while (success == false && attempts >= 0);

		return success;
	}

	/**
	 * Signs in to Connect with a name or email and a password and returns the parsed
	 * Authentication. Any non-200 reply is reported as wrong credentials and ends retrying. Null
	 * comes back only when every try failed with an exception or an empty body.
	 */
	public Authentication authenticateConnect(String connectUsername, String connectPassword) {
		Authentication auth = null;
		int attempts = CONNECT_RETRY_ATTEMPTS;
		String exMessage = null;

		do
		{
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				// The password is XML-escaped and then MD5-hashed, so changing escapeXml changes
				// every hash sent. Example: a password containing & is hashed with &amp; in its
				// place.
				String md5Pass = DisplayHelper.md5Hex(escapeXml(connectPassword));
				HttpPost request = new HttpPost(System.getProperty("emby.connect.url", CONNECT_SERVICE_URL).concat("user/authenticate"));
				ArrayList /*<NameValuePair>*/ pairs = new ArrayList();
				pairs.add(new BasicNameValuePair("nameOrEmail", connectUsername));
				pairs.add(new BasicNameValuePair("password", md5Pass));
				request.setHeaders(buildConnectHeaders(null));
				// Sent as a form-encoded body, unlike the JSON body used for server sign-in.
				request.setEntity(new UrlEncodedFormEntity(pairs));
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, CONNECT_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						if (result != null && !result.isEmpty()) {
							JSONObject json = new JSONObject(result);
							auth = new Authentication(this, json);
						}
					}
				}
				else {
					exMessage = context.getString(R.string.incorrect_username_or_password);
					attempts = 0;
				}
			}
			catch (ConnectTimeoutException ex) {
				attempts = 0;
			}
			catch (Exception e) {}

			attempts--;
		}
		while (auth == null && attempts >= 0);

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return auth;
	}
	/**
	 * Fetches the full system-info object using an access token. Returns the raw JSON, returns
	 * null after failed tries, and throws the invalid-token message on a 401.
	 */
	public JSONObject getSystemInfo(String serverUrl, String accessToken) {
		JSONObject systemInfo = null;
		int attempts = MEDIABROWSER_RETRY_ATTEMPTS;
		String exMessage = null;

		do
		{
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpGet request = new HttpGet(buildApiUrl(serverUrl, "System/Info"));
				request.setHeaders(buildAuthHeaders(null, accessToken));
				HttpConnectionParams.setConnectionTimeout(httpParams, MEDIABROWSER_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, MEDIABROWSER_READ_TIMEOUT);
				httpClient.setParams(httpParams);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						if (result != null && !result.isEmpty()) {
							systemInfo = new JSONObject(result);
						}
					}
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					exMessage = context.getString(R.string.invalid_authorization_token);
					attempts = 0;
				}
			}
			catch (ConnectTimeoutException ex) {
				attempts = 0;
			}
			catch (Exception ex) {}

			attempts--;
		}
		while (systemInfo == null && attempts >= 0);

		if (exMessage != null)
			throw rethrow(new Exception(exMessage));

		return systemInfo;
	}
	/**
	 * Drops every record whatever its reference count, so later releaseSession calls find nothing
	 * and the other methods act as if no session was opened.
	 */
	public synchronized void clearSessions() {
		sessions.clear();
	}
}
