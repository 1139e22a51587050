/*
 * Talks HTTP to an account web service, to individual media servers and to client players, and
 * turns their XML replies into the app's cache model objects through pull-parser helpers. One
 * lazily created instance keeps a map from each server's databaseId to a CacheEntry holding the
 * resolved base URL, token, reference count, timestamp and valid flag. acquire must succeed for a
 * server before the methods that read that map can return data. release or clearCache undoes it.
 * Most network calls make up to three attempts, and many stop early on a connect timeout or a 401,
 * raising the 401 as an Exception with a localized message.
 */
package com.torlatra.nuvuefree.plex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Xml;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.Identity;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.LibraryEntry;
import com.torlatra.nuvuefree.cache.MediaItem;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.PlaybackSession;
import com.torlatra.nuvuefree.cache.ScanRecord;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide connector. Every request builds its own DefaultHttpClient and header set. Only the
 * cache map and the stored Context and settings outlive a call.
 */
public class PlexConnector
{
    //
    // Constants
    //

    private static PlexConnector instance = null;
    /**
     * Read once from settings.getAndroidId() in the constructor. It is sent as
     * X-Plex-Client-Identifier on every request, so all calls from this device present the same
     * identity.
     */
    private final String clientIdentifier;

    public static final  String clientProduct = null;
    public static final  String clientVendor = null;
    static final String defaultKey = null;

    //
    // Members
    //

    private Context context = null;
    /**
     * Supplies the local-network check, the screen and thumbnail sizes used for image requests,
     * and the Android id.
     */
    private DisplayHelper settings = null;
    /**
     * Raw map from server.databaseId to CacheEntry. Entries are created only by acquire, and are
     * removed by release when the count reaches zero or by clearCache. The synchronized methods
     * read and change it under the instance lock.
     */
    private HashMap cache = null;

    //
    // Constructor
    //

    private PlexConnector(Context context)
    {
        // Kept for string resources, SharedPreferences and the PackageManager lookup in
        // buildHeaders.
        this.context = context;
        this.settings = DisplayHelper.getInstance(context);
        this.cache = new HashMap();

        // Must run after settings is assigned, because the identifier comes from it.
        this.clientIdentifier = settings.getAndroidId();
    }

    //
    // Public methods
    //

    public static PlexConnector getInstance(Context context)
    {
        // The Context passed on the first call is the one kept. Later calls return the same
        // instance and ignore their argument.
        if (instance == null) instance = new PlexConnector(context);
        return instance;
    }

    /**
     * Static and independent of the cache. It builds an image URL against the server's remote
     * address and embeds the access token in the query, so the URL can be loaded without extra
     * headers. It returns null when the item, server, remote address or thumb path is missing or
     * empty.
     */
    public static String buildPhotoUrl(MediaItem mediaItem, Server server, int ratio)
    {
        String url = null;

        if (mediaItem != null && server != null && server.remoteAddress != null && !server.remoteAddress.isEmpty())
        {
            String thumbUrl = mediaItem.getThumbUrl();

            if (thumbUrl != null && !thumbUrl.isEmpty())
            {
                url = server.remoteAddress + "/" + String.format(Locale.US, "photo/:/transcode?url=http://127.0.0.1:%d%s&width=%d&height=1000&X-Plex-Token=%s", 32400, thumbUrl, ratio, server.accessToken);
            }
        }

        return url;
    }

    //
    // Private methods
    //

    private String resolveServerUrl(Server server, String key)
    {
        String data = null;

        if (server != null)
        {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();

            boolean validUrl = false;

            // Local probing is skipped entirely off the local network, so a phone on mobile data
            // goes straight to the remote address.
            if (settings.isOnLocalNetwork() && server.localAddress != null && !server.localAddress.isEmpty())
            {
                String connStr = null;
                String[] localAddresses = server.localAddress.split(",");

                for (String localAddress : localAddresses)
                {
                    try
                    {
                        connStr = localAddress + "/";

                        // The same params object and client serve every probe. The short 2.5 s
                        // timeouts keep a dead address from stalling the list.
                        HttpConnectionParams.setConnectionTimeout(params, 2500);
                        HttpConnectionParams.setSoTimeout(params, 2500);
                        client.setParams(params);

                        HttpGet httpGet = new HttpGet(connStr);
                        httpGet.setHeaders(buildTokenHeaders(key));
                        HttpResponse response = client.execute(httpGet);
                        int responseCode = response.getStatusLine().getStatusCode();

                        if (responseCode == HttpStatus.SC_OK)
                        {
                            HttpEntity entity = response.getEntity();
                            if (entity != null)
                            {
                                // A 200 alone is not enough for a local address. The root
                                // document's MediaContainer must carry this server's
                                // machineIdentifier, so a different server answering at the same
                                // address is passed over.
                                String machineIdentifier = parseMachineIdentifier(entity.getContent());

                                if (machineIdentifier != null)
                                {
                                    if (server.machineId.equals(machineIdentifier))
                                    {
                                        validUrl = true;
                                        data = connStr;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ignore) {}
                }
            }

            // The remote address is tried only when no local address was accepted.
            if (!validUrl && server.remoteAddress != null && !server.remoteAddress.isEmpty())
            {
                try
                {
                    // These 3 s values overwrite the 2.5 s values left on the shared params by the
                    // local probes.
                    HttpConnectionParams.setConnectionTimeout(params, 3000);
                    HttpConnectionParams.setSoTimeout(params, 3000);
                    client.setParams(params);

                    String remoteUrl = server.remoteAddress + "/";

                    HttpGet httpGet = new HttpGet(remoteUrl);
                    httpGet.setHeaders(buildTokenHeaders(key));
                    HttpResponse response = client.execute(httpGet);
                    int responseCode = response.getStatusLine().getStatusCode();

                    // Unlike the local probes, the remote address is accepted on any 200 without
                    // checking the machine identifier.
                    if (responseCode == HttpStatus.SC_OK)
                    {
                        data = remoteUrl;
                    }
                }
                catch (Exception ignore) {}
            }
        }

        return data;
    }

    /**
     * Parses the account service's resource list into Server objects, each built from the parser
     * at its Device tag with the given token. It returns null, not an empty list, when an <html>
     * element appears. Callers treat null as a failed attempt and retry.
     */
    private ArrayList parseDevices(InputStream is, String key, Date lastUpdated) throws IOException, XmlPullParserException
    {
        XmlPullParser xml = Xml.newPullParser();
        String name;
        ArrayList servers = null;
        int eventType;

        servers = new ArrayList();

        xml.setInput(is, "UTF-8");

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                // An HTML page returned in place of XML aborts the whole parse. Devices read
                // before the tag are discarded along with it.
                if (name.equals("html"))
                {
                    servers = null;
                    break;
                }
                else if (name.equals("Device"))
                {
                    String provides = xml.getAttributeValue(null, "provides");
                    // contains() does a substring match. "client,server" qualifies, while a Device
                    // with no provides attribute or with "player" is skipped.
                    if (provides != null && provides.contains("server"))
                    {
                        int synced = 0;

                        try
                        {
                            // Integer.parseInt throws NumberFormatException for null or
                            // non-numeric text. A missing or malformed synced attribute therefore
                            // leaves synced at 0, and the device is kept.
                            synced = Integer.parseInt(xml.getAttributeValue(null, "synced"));
                        }
                        catch (NumberFormatException ignore) {}

                        // Only devices whose synced value is 0 become servers.
                        if (synced == 0) servers.add(new Server(xml, key, lastUpdated));
                    }
                }
            }
        }

        return servers;
    }

    /**
     * Builds one SharedUser per <User> start tag, wherever it sits in the document. It returns an
     * empty array, never null, when there are none, and parse errors propagate to the caller's
     * retry loop.
     */
    private SharedUser[] parseUsers(InputStream is, Date lastUpdated) throws IOException, XmlPullParserException
    {
        XmlPullParser xml = Xml.newPullParser();
        String name;
        ArrayList users = null;
        int eventType;

        users = new ArrayList();

        xml.setInput(is, "UTF-8");

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("User"))
                {
                    users.add(new SharedUser(xml, lastUpdated));
                }
            }
        }

        return (SharedUser[]) users.toArray(new SharedUser[users.size()]);
    }

    /**
     * Turns a library listing into MediaItems. Library key and name come from the enclosing
     * MediaContainer. Only Video, Photo and album Directory elements are considered, and items
     * whose type resolves to UNKNOWN are dropped.
     */
    private MediaItem[] parseMediaItems(BrowseMode mode, XmlPullParser xml, long databaseId, Date lastUpdated) throws IOException, XmlPullParserException
    {
        long libraryKey = 0;
        String libraryName = null;
        ArrayList mediaItems = new ArrayList();
        String name;
        int eventType;
        long dateThreshold = 0;
        String str;

        // For BrowseMode.NEW the cutoff is now minus 60 days. For every other mode it stays 0, so
        // the addedAt test keeps any item with a non-negative timestamp.
        if (mode == BrowseMode.NEW)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -60);
            dateThreshold = calendar.getTimeInMillis();
        }

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                // The container's section id and title apply to every item parsed after it. An
                // items list with no section id leaves libraryKey at 0 and the items use the
                // shorter MediaItem constructor.
                if (name.equals("MediaContainer"))
                {
                    str = xml.getAttributeValue(null, "librarySectionID");
                    if (str != null) libraryKey = Long.parseLong(str);
                    libraryName = xml.getAttributeValue(null, "librarySectionTitle");
                }
                else if (name.equals("Video") || name.equals("Photo") || name.equals("Directory"))
                {
                    boolean addItem = true;

                    // Directories are kept only when their type is "album". Other Directory kinds
                    // in the same listing are ignored.
                    if (name.equals("Directory") && !xml.getAttributeValue(null, "type").equals("album"))
                    {
                        addItem = false;
                    }

                    if (addItem)
                    {
                        str = xml.getAttributeValue(null, "addedAt");
                        // addedAt is in seconds and the cutoff in milliseconds, hence the ×1000.
                        // Example: the cutoff is 60 days ago, and an item added 90 days ago is
                        // earlier than that, so it is skipped. An item with no addedAt is always
                        // kept.
                        if (str != null && Long.parseLong(str) * 1000L < dateThreshold) addItem = false;
                    }

                    if (addItem)
                    {
                        MediaItem mediaItem;

                        // The library-aware constructor is used only when both a positive section
                        // id and a non-empty title were seen.
                        if (libraryKey > 0 && libraryName != null && !libraryName.isEmpty())
                        {
                            mediaItem = new MediaItem(context, xml, databaseId, libraryKey, libraryName, lastUpdated);
                        }
                        else
                        {
                            mediaItem = new MediaItem(context, xml, databaseId, lastUpdated);
                        }

                        if (mediaItem.mediaType != MediaType.UNKNOWN) mediaItems.add(mediaItem);
                    }
                }
            }
        }

        return (MediaItem[]) mediaItems.toArray(new MediaItem[mediaItems.size()]);
    }

    /**
     * Each <Directory> in the sections listing becomes a Library tied to the given database id and
     * timestamp. Sections whose type maps to UNKNOWN are left out, so the result may be shorter
     * than the listing.
     */
    private Library[] parseSections(XmlPullParser xml, long databaseId, Date lastUpdated) throws IOException, XmlPullParserException
    {
        ArrayList sections = new ArrayList();
        String name;
        int eventType;

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("Directory"))
                {
                    Library section = new Library(xml, databaseId, lastUpdated);
                    if (section.type != MediaType.UNKNOWN) sections.add(section);
                }
            }
        }

        return (Library[]) sections.toArray(new Library[sections.size()]);
    }

    /**
     * Every <Directory> in a section's "all" listing becomes a LibraryEntry that carries the
     * server and library it came from. No type filtering happens here.
     */
    private LibraryEntry[] parseShows(XmlPullParser xml, Server server, Library library, Date lastUpdated) throws IOException, XmlPullParserException
    {
        ArrayList shows = new ArrayList();
        String name;
        int eventType;

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("Directory")) shows.add(new LibraryEntry(xml, server, library, lastUpdated));
            }
        }

        return (LibraryEntry[]) shows.toArray(new LibraryEntry[shows.size()]);
    }

    /**
     * Reads the server's client list. A client is kept only if its protocolCapabilities contain
     * "playback" in any letter case, and a client with no capabilities is dropped.
     */
    private ServerInfo[] parseServers(XmlPullParser xml, long databaseId) throws IOException, XmlPullParserException
    {
        ArrayList servers = new ArrayList();
        String name;
        int eventType;

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("Server"))
                {
                    ServerInfo server = new ServerInfo(this, xml, databaseId);
                    if (server.protocolCapabilities != null)
                    {
                        for (String capability : server.protocolCapabilities)
                        {
                            if (capability.equalsIgnoreCase("playback"))
                            {
                                servers.add(server);
                                // The break stops the same client being added twice when
                                // "playback" appears more than once in its capability list.
                                break;
                            }
                        }
                    }
                }
            }
        }

        return (ServerInfo[]) servers.toArray(new ServerInfo[servers.size()]);
    }

    /**
     * Collects the ratingKey of each <Track> in document order. Tracks without a ratingKey are
     * skipped, and the result is empty rather than null when none are found.
     */
    private String[] parseTrackKeys(XmlPullParser xml) throws IOException, XmlPullParserException
    {
        ArrayList trackKeys = new ArrayList();
        String name;
        String str;
        int eventType;

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("Track"))
                {
                    str = xml.getAttributeValue(null, "ratingKey");
                    if (str != null) trackKeys.add(str);
                }
            }
        }

        return (String[]) trackKeys.toArray(new String[trackKeys.size()]);
    }

    /**
     * Header set for sign-in: Basic credentials plus the client identification headers, with no
     * token.
     */
    private Header[] buildAuthHeaders(String username, String password)
    {
        return buildHeaders(username, password, null);
    }

    /**
     * Builds the full header array sent with every request. The optional Authorization and token
     * headers come first, then fixed platform, product, version and device headers.
     * HttpGet.setHeaders replaces all existing headers on a request, so callers that add more
     * headers must do so after applying this array.
     */
    private Header[] buildHeaders(String username, String password, String token)
    {
        PackageManager pm;
        String version;

        ArrayList headers = new ArrayList();

        // Basic auth is added only when both username and password are non-empty. One missing part
        // sends no Authorization header at all.
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty())
        {
            // Base64.DEFAULT ends the output with a line break (and wraps long input), which would
            // corrupt a header value, so all "\n" are stripped. Example: "a:b" encodes to "YTpi",
            // giving "Basic YTpi".
            String credentials = Base64.encodeToString((username + ":" + password).getBytes(), Base64.DEFAULT).replace("\n", "");

            headers.add(new BasicHeader("Authorization", "Basic " + credentials));
        }

        // A null or empty token sends no X-Plex-Token header. The player-control calls rely on
        // this by passing null.
        if (token != null && !token.isEmpty()) headers.add(new BasicHeader("X-Plex-Token", token));

        headers.add(new BasicHeader("X-Plex-Platform", "Android"));
        headers.add(new BasicHeader("X-Plex-Client-Platform", "Android"));
        headers.add(new BasicHeader("X-Plex-Platform-Version", Build.VERSION.RELEASE));
        headers.add(new BasicHeader("X-Plex-Provides", "controller"));
        headers.add(new BasicHeader("X-Plex-Product", context.getString(R.string.app_name)));

        // Fallback used when the package lookup below throws NameNotFoundException.
        version = "0.0";
        pm = context.getPackageManager();

        try
        {
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ignore) {}

        headers.add(new BasicHeader("X-Plex-Version", version));
        headers.add(new BasicHeader("X-Plex-Device", android.os.Build.MODEL));
        headers.add(new BasicHeader("X-Plex-Device-Name", android.os.Build.MODEL));
        headers.add(new BasicHeader("X-Plex-Client-Identifier", clientIdentifier));

        return (Header[]) headers.toArray(new Header[headers.size()]);
    }

    /**
     * Flattens the shared-server listing into one ScanRecord per shared section. A <SharedServer>
     * start tag sets the current user and server name. Each nested <Section> marked shared="1"
     * with non-empty key and title yields a record, and the matching end tag clears that state.
     */
    private ScanRecord[] parseSharedServers(InputStream inputStream, String serverMachineId, Date lastUpdated) throws IOException, XmlPullParserException
    {
        ArrayList sharedServers = null;
        XmlPullParser xml = Xml.newPullParser();
        String name;

        sharedServers = new ArrayList();

        String userId = null;
        String userTitle = null;
        String machineId = null;
        String machineTitle = null;
        String sectionId = null;
        String sectionTitle = null;

        xml.setInput(inputStream, "UTF-8");

        for (int eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("SharedServer"))
                {
                    userId = xml.getAttributeValue(null, "userID");
                    userTitle = xml.getAttributeValue(null, "username");
                    // The machine id is the argument passed in, not an attribute of the reply, so
                    // every record names the server that was queried.
                    machineId = serverMachineId;
                    machineTitle = xml.getAttributeValue(null, "name");
                }
                else if (name.equals("Section") && userId != null && !userId.isEmpty() && userTitle != null && !userTitle.isEmpty() && machineTitle != null && !machineTitle.isEmpty())
                {
                    String shared = xml.getAttributeValue(null, "shared");

                    if (shared != null && shared.equals("1"))
                    {
                        sectionId = xml.getAttributeValue(null, "key");
                        sectionTitle = xml.getAttributeValue(null, "title");

                        if (sectionId != null && !sectionId.isEmpty() && sectionTitle != null && !sectionTitle.isEmpty())
                        {
                            sharedServers.add(new ScanRecord(ServerType.PLEX, userId, userTitle, machineId, machineTitle, sectionId, sectionTitle, lastUpdated));
                        }
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                // Resetting on the end tag keeps one user's sections from being attributed to the
                // next SharedServer.
                if (xml.getName().equals("SharedServer"))
                {
                    userId = null;
                    userTitle = null;
                    machineId = null;
                    machineTitle = null;
                    sectionId = null;
                    sectionTitle = null;
                }
            }
        }

        return (ScanRecord[]) sharedServers.toArray(new ScanRecord[sharedServers.size()]);
    }

    /**
     * Each <Video> or <Track> in the status/sessions reply becomes a PlaybackSession, so both
     * video and music playback are reported.
     */
    private PlaybackSession[] parseSessions(XmlPullParser xml, long databaseId, Date lastUpdated) throws IOException, XmlPullParserException
    {
        ArrayList sessions = new ArrayList();
        String name;
        int eventType;

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("Video") || name.equals("Track")) sessions.add(new PlaybackSession(context, xml, databaseId, lastUpdated));
            }
        }

        return (PlaybackSession[]) sessions.toArray(new PlaybackSession[sessions.size()]);
    }

    /**
     * Header set for token-authenticated calls. A null token yields only the client identification
     * headers.
     */
    private Header[] buildTokenHeaders(String token)
    {
        return buildHeaders(null, null, token);
    }

    //
    // Public methods
    //

    public synchronized Bitmap fetchPhoto(MediaItem mediaItem, Server server)
    {
        Bitmap bitmap = null;

        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);
        String photoUrl = mediaItem.art;

        if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty() && photoUrl != null && !photoUrl.isEmpty())
        {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            int length = settings.getScreenWidth();

            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 3000);
            client.setParams(params);

            try
            {
                String connStr = cacheEntry.baseUrl + String.format(Locale.US, "photo/:/transcode?url=http://127.0.0.1:%d%s&width=%d&height=%d", 32400, photoUrl, length, length);

                HttpGet httpGet = new HttpGet(connStr);
                httpGet.setHeaders(buildTokenHeaders(cacheEntry.key));
                HttpResponse response = client.execute(httpGet);

                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    // BitmapFactory.decodeStream returns null for data it cannot decode, so an
                    // error body served with 200 also ends in a null result.
                    bitmap = BitmapFactory.decodeStream(content);
                }
            }
            catch (Exception ignore) {}
        }

        return bitmap;
    }

    /**
     * Same flow as fetchPhoto, but it uses the item's thumb URL and a square side taken from the
     * large or small height setting chosen by isLarge.
     */
    public synchronized Bitmap fetchThumbnail(MediaItem mediaItem, Server server, boolean isLarge)
    {
        Bitmap bitmap = null;

        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        String thumbUrl = mediaItem.getThumbUrl();

        if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty() && thumbUrl != null && !thumbUrl.isEmpty())
        {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            int length = isLarge ? settings.getHeightLarge() : settings.getHeightSmall();

            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 3000);
            client.setParams(params);

            try
            {
                String connStr = cacheEntry.baseUrl + String.format(Locale.US, "photo/:/transcode?url=http://127.0.0.1:%d%s&width=%d&height=%d", 32400, thumbUrl, length, length);

                HttpGet httpGet = new HttpGet(connStr);
                httpGet.setHeaders(buildTokenHeaders(cacheEntry.key));
                HttpResponse response = client.execute(httpGet);

                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    bitmap = BitmapFactory.decodeStream(content);
                }
            }
            catch (Exception ignore) {}
        }

        return bitmap;
    }

    /**
     * Fetches a small square flag image named by flagType and flagValue from the server's media
     * bundle. It is sized to the small height and goes through the same cached base URL and token
     * as the other image fetches. Empty or null type or value returns null without a request.
     */
    public synchronized Bitmap fetchFlag(String flagType, String flagValue, Server server)
    {
        Bitmap bitmap = null;

        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty() && flagType != null && !flagType.isEmpty() && flagValue != null && !flagValue.isEmpty())
        {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            int length = settings.getHeightSmall();

            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 3000);
            client.setParams(params);

            try
            {
                // In the format string "%%" produces a single "%", so the query fragment inside
                // the url parameter reaches the server already percent-encoded.
                String connStr = cacheEntry.baseUrl + String.format(Locale.US, "photo/:/transcode?url=http://127.0.0.1:%d/system/bundle/media/flags/%s/%s?t%%3D1234567890&width=%d&height=%d", 32400, flagType, flagValue, length, length);

                HttpGet httpGet = new HttpGet(connStr);
                httpGet.setHeaders(buildTokenHeaders(cacheEntry.key));
                HttpResponse response = client.execute(httpGet);

                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    bitmap = BitmapFactory.decodeStream(content);
                }
            }
            catch (Exception ignore) {}
        }

        return bitmap;
    }

    /**
     * Posts the credentials to the account service, whose base URL comes from the plex.tv.url
     * system property. It returns the parsed user on 201. A 401 throws with the localized
     * "incorrect username or password" text. Every other failure returns null.
     */
    public UserInfo signIn(String username, String password, boolean retry) throws Exception
    {
        UserInfo user = null;
        HttpParams params;
        String error = null;
        CredentialsProvider credProv;
        boolean success = false;

        // With retry set, i starts at 2, allowing three attempts (i = 2, 1, 0). Without it, i
        // starts at 0 and the check below ends the loop after one attempt.
        for (int i = retry ? 2 : 0; ; i--)
        {
            try
            {
                credProv = new BasicCredentialsProvider();
                DefaultHttpClient client = new DefaultHttpClient();
                params = new BasicHttpParams();
                HttpPost httpPost = new HttpPost(System.getProperty("plex.tv.url", "https://plex.tv/") + "users/sign_in.xml");

                // Credentials are given both to the client's credentials provider and as a
                // preemptive Basic header from buildAuthHeaders, so the first request already
                // carries them.
                credProv.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
                client.setCredentialsProvider(credProv);

                httpPost.setHeaders(buildAuthHeaders(username, password));

                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                client.setParams(params);

                HttpResponse response = client.execute(httpPost);
                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_CREATED)
                {
                    try
                    {
                        XmlPullParser xml = Xml.newPullParser();
                        String name;
                        int eventType;

                        xml.setInput(response.getEntity().getContent(), "UTF-8");

                        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
                        {
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                name = xml.getName();

                                // Only the first <user> element is read, and its position in the
                                // parser is what UserInfo consumes.
                                if (name.equals("user"))
                                {
                                    user = new UserInfo(this, xml);
                                    success = true;
                                    break;
                                }
                            }
                        }
                    }
                    catch (ConnectTimeoutException e)
                    {
                        i = 0;
                    }
                    catch (Exception ignore) {}
                }
                else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                {
                    // Wrong credentials are not retried. Setting i to 0 ends the loop after this
                    // attempt.
                    i = 0;
                    error = context.getString(R.string.incorrect_username_or_password);
                }
            }
            catch (Exception ignore) {}

            // A parsed user ends the loop at once. Otherwise the loop continues until the counter
            // reaches zero.
            if (success || i <= 0) break;
        }

        // error is set only by a 401. Timeouts, other statuses and parse failures end with user
        // still null.
        if (error != null) throw new Exception(error);
        return user;
    }

    /**
     * Builds an Identity from values stored in default SharedPreferences under keys taken from
     * string resources. Any value never stored comes back as null. The package name and Android id
     * are filled in from the device, not from preferences.
     */
    public Identity getAccount(int licenseType)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String username = sharedPref.getString(context.getString(R.string.pref_plex_username), null);
        String userId = sharedPref.getString(context.getString(R.string.pref_plex_userid), null);
        String email = sharedPref.getString(context.getString(R.string.pref_plex_email), null);
        String avatarUrl = sharedPref.getString(context.getString(R.string.pref_plex_avatar), null);
        String gcmId = sharedPref.getString(context.getString(R.string.pref_gcm_reg_id), null);

        return new Identity(ServerType.PLEX, username, userId, avatarUrl, email, gcmId, context.getPackageName(), settings.getAndroidId(), licenseType);
    }

    /**
     * Returns the machineIdentifier attribute of the first <MediaContainer> and stops reading
     * there. It returns null if no such element or attribute exists. resolveServerUrl compares
     * this value with server.machineId.
     */
    public String parseMachineIdentifier(InputStream is) throws IOException, XmlPullParserException
    {
        String machineIdentifier = null;
        XmlPullParser xml = Xml.newPullParser();
        String name;
        int eventType;

        xml.setInput(is, "UTF-8");

        for (eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                name = xml.getName();

                if (name.equals("MediaContainer"))
                {
                    machineIdentifier = xml.getAttributeValue(null, "machineIdentifier");
                    break;
                }
            }
        }

        return machineIdentifier;
    }

    /**
     * Drops every entry regardless of reference counts. Later release calls for those servers find
     * nothing and do nothing, and the next acquire resolves the URL again.
     */
    public synchronized void clearCache()
    {
        cache.clear();
    }

    /**
     * Decrements the server's reference count and removes the entry when it reaches zero.
     * Releasing a server with no entry is a no-op.
     */
    public synchronized void release(Server server)
    {
        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        if (cacheEntry != null)
        {
            cacheEntry.count--;
            if (cacheEntry.count == 0) cache.remove(server.databaseId);
        }
    }

    /**
     * Reference-counted lookup of a server's base URL. The first acquire for a databaseId resolves
     * the URL over the network while holding the lock, and later ones only bump the count. It
     * returns false and stores nothing when no URL could be resolved, so the next acquire tries
     * again. Example: acquire, acquire, release leaves count 1 and the entry cached, and a second
     * release removes it.
     */
    public synchronized boolean acquire(Server server, String key, Date lastUpdated)
    {
        boolean okay = false;
        boolean update = false;

        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        if (cacheEntry == null)
        {
            update = true;
            cacheEntry = new CacheEntry();
            cacheEntry.key = key;
            cacheEntry.baseUrl = resolveServerUrl(server, key);

            if (cacheEntry.baseUrl != null && (server.remoteAddress == null || server.remoteAddress.isEmpty() || !cacheEntry.baseUrl.contains(server.remoteAddress))) cacheEntry.valid = true;
        }

        // Runs for new and existing entries alike, so a later acquire with a date refreshes the
        // timestamp that fetchMediaItems and fetchSections hand to parsed objects.
        if (lastUpdated != null) cacheEntry.timestamp = lastUpdated;

        if (cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())
        {
            okay = true;
            // Only a first, successful acquire inserts the entry. An existing entry is already in
            // the map, and a new entry without a URL is discarded.
            if (update) cache.put(server.databaseId, cacheEntry);
            cacheEntry.count++;
        }

        return okay;
    }

    /**
     * Sends a playback command straight to a client player at its own address and port, addressed
     * through X-Plex-Target-Client-Identifier. It makes up to three attempts, stopping on 200, a
     * connect timeout or a 401, and a 401 is raised as an Exception.
     */
    public boolean startPlayback(ServerInfo serverInfo, MediaItem mediaItem, PlaybackTarget playbackTarget) throws Exception
    {
        boolean success = false;
        String error = null;

        for (int i = 2; ; i--)
        {
            try
            {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpParams params = new BasicHttpParams();

                String type;

                // ALBUM maps to "music" and PHOTO to "photo". Every other media type, including
                // music tracks if they use another MediaType, is sent as "video".
                switch (mediaItem.mediaType)
                {
                    case ALBUM:
                        type = "music";
                        break;

                    case PHOTO:
                        type = "photo";
                        break;

                    default:
                        type = "video";
                        break;
                }

                // The path segment after playback/ is playbackTarget.toString(), so the enum's
                // string form must match the player's command names.
                String urlString = String.format(Locale.US, "http://%s:%d/player/playback/%s?type=%s", serverInfo.address, serverInfo.port, playbackTarget.toString(), type);

                HttpGet httpGet = new HttpGet(urlString);
                httpGet.setHeaders(buildTokenHeaders(null));
                // Set after setHeaders, which would otherwise wipe it. The null token above means
                // this request carries no access token.
                httpGet.setHeader("X-Plex-Target-Client-Identifier", serverInfo.machineIdentifier);

                HttpConnectionParams.setConnectionTimeout(params, 3000);
                HttpConnectionParams.setSoTimeout(params, 3000);
                client.setParams(params);

                HttpResponse response = client.execute(httpGet);
                int responseCode = response.getStatusLine().getStatusCode();

                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    // The body is read in full and printed to standard output. Reading it also
                    // consumes the entity before the next attempt.
                    String content = EntityUtils.toString(entity);
                    if (content != null) System.out.print(content);
                }

                if (responseCode == HttpStatus.SC_OK)
                {
                    success = true;
                }
                else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                {
                    i = 0;
                    error = context.getString(R.string.incorrect_username_or_password);
                }
            }
            catch (ConnectTimeoutException e)
            {
                // A connect timeout means the player is unreachable, so the remaining attempts are
                // skipped.
                i = 0;
            }
            catch (Exception ignore) {}

            if (success || i <= 0) break;
        }

        if (error != null) throw new Exception(error);
        return success;
    }

    /**
     * Asks a client player to play an item from the given server, telling it which host and port
     * to fetch the media from. For local servers the host is the local address that best matches
     * the client's network. Otherwise it is the remote address and port. A 401 from either request
     * is raised as an Exception.
     */
    public boolean playMedia(ServerInfo serverInfo, Server server, boolean localServer, MediaItem mediaItem, long offset, String token) throws Exception
    {
        boolean success = false;
        String error = null;

        String host = null;
        int port;

        if (localServer)
        {
            // localAddress is split on commas here the same way resolveServerUrl splits it. With a
            // single entry that entry is used directly.
            String[] addresses = server.localAddress.split(",");

            if (addresses.length > 1)
            {
                boolean found = false;

                String clientPrefix = serverInfo.address.substring(0, serverInfo.address.lastIndexOf('.'));

                for (String address : addresses)
                {
                    if (address.substring(0, address.lastIndexOf('.')).equals(clientPrefix))
                    {
                        found = true;
                        host = address;
                        break;
                    }
                }

                if (!found) host = addresses[0];
            }
            else
            {
                host = addresses[0];
            }

            // Local playback always uses port 32400, whatever server.port holds.
            port = 32400;
        }
        else
        {
            host = server.remoteAddress;
            port = server.port;
        }

        if (serverInfo.protocolCapabilities != null)
        {
            for (String capability : serverInfo.protocolCapabilities)
            {
                // Only a client advertising "mirror" gets a mirror/details request first, and only
                // one is sent, since the break follows the first matching capability. Its failures
                // are ignored except a 401, which skips playback and throws.
                if (capability.equalsIgnoreCase("mirror"))
                {
                    try
                    {
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpParams params = new BasicHttpParams();

                        String urlString = String.format(Locale.US, "http://%s:%d/player/mirror/details?key=%%2Flibrary%%2Fmetadata%%2F%s&offset=0&machineIdentifier=%s&address=%s&port=%d&protocol=http&path=http%%3A%%2F%%2F%s%%3A%d%%2Flibrary%%2Fmetadata%%2F%s", serverInfo.address, serverInfo.port, mediaItem.key, server.machineId, host, port, host, port, mediaItem.key);

                        HttpGet httpGet = new HttpGet(urlString);
                        httpGet.setHeaders(buildTokenHeaders(null));
                        httpGet.setHeader("X-Plex-Target-Client-Identifier", serverInfo.machineIdentifier);

                        HttpConnectionParams.setConnectionTimeout(params, 3000);
                        HttpConnectionParams.setSoTimeout(params, 3000);
                        client.setParams(params);

                        HttpResponse response = client.execute(httpGet);
                        int responseCode = response.getStatusLine().getStatusCode();

                        if (responseCode == HttpStatus.SC_OK)
                        {
                            // After a successful mirror request the thread sleeps one second
                            // before the playMedia command is sent.
                            Thread.sleep(1000);
                        }
                        else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                        {
                            error = context.getString(R.string.incorrect_username_or_password);
                        }
                    }
                    catch (Exception ignore) {}

                    break;
                }
            }
        }

        if (error == null)
        {
            // Same three-attempt pattern as startPlayback: i runs 2, 1, 0, and a 401 or connect
            // timeout sets it to 0 so the current attempt is the last.
            for (int i = 2; ; i--)
            {
                try
                {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpParams params = new BasicHttpParams();

                    String urlString;

                    if (mediaItem.mediaType == MediaType.ALBUM)
                    {
                        // For albums the player is given the album's children as containerKey with
                        // offset fixed at 0. The path and key parameters here are filled from the
                        // token argument rather than from mediaItem.key.
                        urlString = String.format(Locale.US, "http://%s:%d/player/playback/playMedia?containerKey=%%2Flibrary%%2Fmetadata%%2F%s%%2Fchildren&offset=0&machineIdentifier=%s&address=%s&port=%d&protocol=http&path=http%%3A%%2F%%2F%s%%3A%d%%2Flibrary%%2Fmetadata%%2F%s&key=%%2Flibrary%%2Fmetadata%%2F%s", serverInfo.address, serverInfo.port, mediaItem.key, server.machineId, host, port, host, port, token, token);
                    }
                    else
                    {
                        // For every non-album item the key and path both point at the item's
                        // metadata, and the caller's offset is passed through unchanged.
                        urlString = String.format(Locale.US, "http://%s:%d/player/playback/playMedia?key=%%2Flibrary%%2Fmetadata%%2F%s&offset=%d&machineIdentifier=%s&address=%s&port=%d&protocol=http&path=http%%3A%%2F%%2F%s%%3A%d%%2Flibrary%%2Fmetadata%%2F%s", serverInfo.address, serverInfo.port, mediaItem.key, offset, server.machineId, host, port, host, port, mediaItem.key);
                    }

                    HttpGet httpGet = new HttpGet(urlString);
                    httpGet.setHeaders(buildTokenHeaders(null));
                    httpGet.setHeader("X-Plex-Target-Client-Identifier", serverInfo.machineIdentifier);

                    HttpConnectionParams.setConnectionTimeout(params, 3000);
                    HttpConnectionParams.setSoTimeout(params, 3000);
                    client.setParams(params);

                    HttpResponse response = client.execute(httpGet);
                    int responseCode = response.getStatusLine().getStatusCode();

                    if (responseCode == HttpStatus.SC_OK)
                    {
                        success = true;
                    }
                    else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                    {
                        i = 0;
                        error = context.getString(R.string.incorrect_username_or_password);
                    }
                }
                catch (ConnectTimeoutException e)
                {
                    i = 0;
                }
                catch (Exception ignore) {}

                if (success || i <= 0) break;
            }
        }

        if (error != null) throw new Exception(error);
        return success;
    }

    /**
     * Posts a sign-out request with the given token to the account service. It counts as success
     * as soon as the request completes, whatever the status code. A connect timeout stops
     * retrying, and the method never throws.
     */
    public boolean signOut(String token)
    {
        boolean success = false;

        // i counts down from 2, so at most three attempts are made. Each attempt rebuilds the
        // client.
        for (int i = 2; ; i--)
        {
            try
            {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpParams params = new BasicHttpParams();
                HttpPost httpPost = new HttpPost(System.getProperty("plex.tv.url", "https://plex.tv/") + "users/sign_out.xml");

                httpPost.setHeaders(buildTokenHeaders(token));

                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                client.setParams(params);

                client.execute(httpPost);

                success = true;
            }
            catch (ConnectTimeoutException e)
            {
                i = 0;
            }
            catch (Exception ignore) {}

            if (success || i <= 0) break;
        }

        return success;
    }

    /**
     * Fetches who has been given access to the server with this machine id, and which of its
     * sections they can see, through parseSharedServers. It retries up to three times until a
     * parsed array is obtained. A 401 throws with the invalid-token message. Other failures return
     * null.
     */
    public ScanRecord[] fetchSharedServers(String token, String machineId, Date lastUpdated) throws Exception
    {
        ScanRecord[] sharedServers = null;
        String error = null;

        for (int i = 2; ; i--)
        {
            try
            {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpParams params = new BasicHttpParams();
                // The machine id is substituted into the path after the service base URL. A server
                // with no shared users still yields an empty, non-null array that ends the loop.
                String url = String.format(System.getProperty("plex.tv.url", "https://plex.tv/") + "api/servers/%s/shared_servers", machineId);
                HttpGet httpGet = new HttpGet(url);

                httpGet.setHeaders(buildTokenHeaders(token));

                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                client.setParams(params);

                HttpResponse response = client.execute(httpGet);
                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) sharedServers = parseSharedServers(entity.getContent(), machineId, lastUpdated);
                }
                else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                {
                    i = 0;
                    error = context.getString(R.string.invalid_authorization_token);
                }
            }
            catch (ConnectTimeoutException e)
            {
                i = 0;
            }
            catch (Exception ignore) {}

            if (sharedServers != null || i <= 0) break;
        }

        if (error != null) throw new Exception(error);
        return sharedServers;
    }

    /**
     * Reads the server's current playback sessions. It does not require acquire and is not
     * synchronized. It returns null when no address produced a parsed reply, and an empty array
     * when the server reports no sessions.
     */
    public PlaybackSession[] fetchSessions(Server server, Date lastUpdated)
    {
        PlaybackSession[] sessions = null;

        if (server != null)
        {
            CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);
            String baseUrl = null;
            String localUrl = null;

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            XmlPullParser xml = Xml.newPullParser();

            // A cached base URL, when present, skips local probing entirely. The remote block
            // below then sends its single request to that cached URL.
            if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty()) baseUrl = cacheEntry.baseUrl;

            if (baseUrl == null && settings.isOnLocalNetwork() && server.localAddress != null && !server.localAddress.isEmpty())
            {
                String connStr = null;
                String failedUrl = null;
                String[] localAddresses = server.localAddress.split(",");

                // Local addresses are probed with 2.5 s timeouts, each asking directly for
                // status/sessions with the server's own access token rather than the cached key.
                HttpConnectionParams.setConnectionTimeout(params, 2500);
                HttpConnectionParams.setSoTimeout(params, 2500);
                client.setParams(params);

                for (String localAddress : localAddresses)
                {
                    boolean reachable = false;
                    HttpResponse response = null;

                    try
                    {
                        connStr = localAddress + "/";
                        HttpGet httpGet = new HttpGet(connStr + "status/sessions");
                        httpGet.setHeaders(buildTokenHeaders(server.accessToken));

                        response = client.execute(httpGet);
                        // Any exception or non-200 status counts as unreachable, and the loop
                        // moves on to the next address.
                        reachable = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                    }
                    catch (Exception ignore) {}

                    if (reachable)
                    {
                        try
                        {
                            String content = EntityUtils.toString(response.getEntity());

                            xml.setInput(new StringReader(content));

                            sessions = parseSessions(xml, server.databaseId, lastUpdated);
                            // On a successful parse the loop exits with connStr still holding the
                            // address that worked.
                            break;
                        }
                        catch (Exception ignore)
                        {
                            // the address answered, so it is kept even though its reply could not be read
                            failedUrl = connStr;
                        }
                    }

                    // Cleared after each address that did not produce sessions, so connStr is
                    // non-null after the loop only when the break above was taken.
                    connStr = null;
                }

                // localUrl is the working address, or the last address that answered 200 but could
                // not be parsed. Either one suppresses the remote attempt, so an unparsable local
                // reply returns null sessions.
                localUrl = connStr != null ? connStr : failedUrl;
            }

            // The remote fallback runs only when no local address answered and there is either a
            // remote address or a cached URL to use.
            if (localUrl == null && ((server.remoteAddress != null && !server.remoteAddress.isEmpty()) || (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())))
            {
                HttpConnectionParams.setConnectionTimeout(params, 3000);
                HttpConnectionParams.setSoTimeout(params, 3000);
                client.setParams(params);

                try
                {
                    // The cached URL takes precedence over the remote address, and is used as
                    // stored, already ending in "/".
                    if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())
                    {
                        baseUrl = cacheEntry.baseUrl;
                    }
                    else
                    {
                        baseUrl = server.remoteAddress + "/";
                    }

                    HttpGet httpGet = new HttpGet(baseUrl + "status/sessions");
                    httpGet.setHeaders(buildTokenHeaders(server.accessToken));

                    HttpResponse response = client.execute(httpGet);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    {
                        String content = EntityUtils.toString(response.getEntity());

                        xml.setInput(new StringReader(content));

                        sessions = parseSessions(xml, server.databaseId, lastUpdated);
                    }
                }
                catch (Exception ignore) {}
            }
        }

        return sessions;
    }

    /**
     * Collects on-deck items (NEXT) or recently added items (all other modes) from every given
     * library and joins them into one array. UNKNOWN and NOW_PLAYING return null without any
     * request, as does a server that was not acquired. An empty library array returns an empty
     * array.
     */
    public MediaItem[] fetchMediaItems(BrowseMode browseMode, Server server, Library[] libraries) throws Exception
    {
        String error = null;
        MediaItem[] mediaItems = null;

        if (browseMode != BrowseMode.UNKNOWN && browseMode != BrowseMode.NOW_PLAYING)
        {
            CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

            if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())
            {
                if (libraries.length > 0)
                {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpParams params = new BasicHttpParams();
                    // One header array, client and parser are built once and reused for every
                    // library and attempt. setInput resets the parser for each reply.
                    Header[] headers = buildTokenHeaders(cacheEntry.key);
                    XmlPullParser xml = Xml.newPullParser();

                    HttpConnectionParams.setConnectionTimeout(params, 3000);
                    HttpConnectionParams.setSoTimeout(params, 3000);
                    client.setParams(params);

                    for (Library library : libraries)
                    {
                        boolean success = false;

                        for (int i = 2; ; i--)
                        {
                            try
                            {
                                String urlString;

                                switch (browseMode)
                                {
                                    case NEXT:
                                        // library.key goes into the path as a decimal number.
                                        // Example: key 3 in NEXT mode gives baseUrl +
                                        // "library/sections/3/onDeck".
                                        urlString = cacheEntry.baseUrl + String.format("library/sections/%d/onDeck", library.key);
                                        break;

                                    default:
                                        urlString = cacheEntry.baseUrl + String.format("library/sections/%d/recentlyAdded", library.key);
                                        break;
                                }

                                HttpGet httpGet = new HttpGet(urlString);
                                httpGet.setHeaders(headers);
                                HttpResponse response = client.execute(httpGet);

                                int responseCode = response.getStatusLine().getStatusCode();

                                if (responseCode == HttpStatus.SC_OK)
                                {
                                    String content = EntityUtils.toString(response.getEntity());

                                    xml.setInput(new StringReader(content));

                                    // Items are parsed with the cache entry's timestamp, not a
                                    // fresh date, and appended to what earlier libraries returned.
                                    mediaItems = MediaItem.concat(mediaItems, parseMediaItems(browseMode, xml, server.databaseId, cacheEntry.timestamp));

                                    success = true;
                                }
                                else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                                {
                                    i = 0;
                                    error = context.getString(R.string.invalid_authorization_token);
                                }
                            }
                            catch (ConnectTimeoutException e)
                            {
                                i = 0;
                            }
                            catch (Exception ignore) {}

                            // The loop ends when mediaItems is non-null, not when this library
                            // succeeded. After the first library returns items, each later library
                            // gets one attempt.
                            if (mediaItems != null || i <= 0) break;
                        }

                        // One library that never returned 200 discards everything gathered so far
                        // and stops the walk, so the result is all libraries or null.
                        if (!success)
                        {
                            mediaItems = null;
                            break;
                        }
                    }
                }
                else
                {
                    mediaItems = new MediaItem[0];
                }
            }
        }

        if (error != null) throw new Exception(error);
        return mediaItems;
    }

    /**
     * Lists the shows of every EPISODE-type library by parsing each section's "all" listing. Other
     * library types are skipped without a request. The method returns an empty array, never null,
     * when nothing was gathered, and throws only after a 401.
     */
    public LibraryEntry[] fetchShows(Server server, Library[] libraries, Date lastUpdated) throws Exception
    {
        String error = null;
        LibraryEntry[] shows = null;

        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())
        {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            Header[] headers = buildTokenHeaders(cacheEntry.key);
            XmlPullParser xml = Xml.newPullParser();

            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 3000);
            client.setParams(params);

            for (Library library : libraries)
            {
                if (library.type == MediaType.EPISODE)
                {
                    // each library gets its own retry budget
                    int i = 2;

                    do
                    {
                        try
                        {
                            String urlString = cacheEntry.baseUrl + String.format("library/sections/%d/all", library.key);

                            HttpGet httpGet = new HttpGet(urlString);
                            httpGet.setHeaders(headers);
                            HttpResponse response = client.execute(httpGet);

                            int responseCode = response.getStatusLine().getStatusCode();

                            if (responseCode == HttpStatus.SC_OK)
                            {
                                String content = EntityUtils.toString(response.getEntity());

                                xml.setInput(new StringReader(content));

                                // Results from earlier libraries are kept, and this library's
                                // entries are appended after them.
                                shows = LibraryEntry.concat(shows, parseShows(xml, server, library, lastUpdated));
                            }
                            else
                            {
                                if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                                {
                                    // A 401 forces i to 0, and the decrement below takes it to -1.
                                    // That ends the retries and, through the check after the loop,
                                    // the walk over the remaining libraries.
                                    i = 0;
                                    error = context.getString(R.string.invalid_authorization_token);
                                }
                            }
                        }
                        catch (ConnectTimeoutException e)
                        {
                            i = 0;
                        }
                        catch (Exception ignore) {}

                        // i is decremented after every attempt, successful or not. Once shows is
                        // non-null, each later library gets one attempt.
                        i--;
                    }
                    while (shows == null && i >= 0);

                    // i falls below zero only when a library's attempts ran out or a 401 or
                    // connect timeout forced it to 0. Example: if the first EPISODE library fails
                    // three times, i goes 2, 1, 0, -1 and no later library is asked.
                    if (i < 0) break;
                }
            }
        }

        if (error != null) throw new Exception(error);
        // Exhausted retries without a 401 and libraries with no shows both come back as an empty
        // array.
        return shows == null ? new LibraryEntry[0] : shows;
    }

    /**
     * Asks the account service for the token owner's resources, including HTTPS connection
     * details, and keeps the devices that act as servers. It returns null after three failed
     * attempts. A 401 throws with the invalid-token message.
     */
    public Server[] fetchPlexServers(String token, Date lastUpdated) throws Exception
    {
        Server[] servers = null;
        String error = null;
        ArrayList devices = null;

        for (int i = 2; ; i--)
        {
            try
            {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpParams params = new BasicHttpParams();
                HttpGet httpGet = new HttpGet(System.getProperty("plex.tv.url", "https://plex.tv/") + "pms/resources.xml?includeHttps=1");

                httpGet.setHeaders(buildTokenHeaders(token));

                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                client.setParams(params);

                HttpResponse response = client.execute(httpGet);
                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    // parseDevices returns null for an HTML reply. That leaves devices null, so
                    // the loop treats the attempt as failed and tries again.
                    if (entity != null) devices = parseDevices(entity.getContent(), token, lastUpdated);
                }
                else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                {
                    i = 0;
                    error = context.getString(R.string.invalid_authorization_token);
                }
            }
            catch (ConnectTimeoutException e)
            {
                i = 0;
            }
            catch (Exception ignore) {}

            if (devices != null || i <= 0) break;
        }

        // The list is converted only after the loop, so a successful parse with no servers yields
        // an empty array rather than null.
        if (devices != null) servers = (Server[]) devices.toArray(new Server[devices.size()]);
        if (error != null) throw new Exception(error);
        return servers;
    }

    /**
     * Fetches the children of the given item and returns their Track rating keys in listing order.
     * It needs an acquired server and makes up to three attempts. It returns null on failure and
     * throws after a 401.
     */
    public String[] fetchTrackKeys(Server server, MediaItem artistMediaItem) throws Exception
    {
        String error = null;
        String[] trackKeys = null;

        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())
        {
            for (int i = 2; ; i--)
            {
                try
                {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpParams params = new BasicHttpParams();
                    Header[] headers = buildTokenHeaders(cacheEntry.key);

                    // The item's key is inserted as-is into library/metadata/<key>/children under
                    // the cached base URL.
                    String urlString = cacheEntry.baseUrl + String.format("library/metadata/%s/children", artistMediaItem.key);
                    HttpGet httpGet = new HttpGet(urlString);
                    XmlPullParser xml = Xml.newPullParser();

                    HttpConnectionParams.setConnectionTimeout(params, 3000);
                    HttpConnectionParams.setSoTimeout(params, 3000);
                    client.setParams(params);

                    httpGet.setHeaders(headers);
                    HttpResponse response = client.execute(httpGet);

                    int responseCode = response.getStatusLine().getStatusCode();

                    if (responseCode == HttpStatus.SC_OK)
                    {
                        String content = EntityUtils.toString(response.getEntity());

                        xml.setInput(new StringReader(content));

                        trackKeys = parseTrackKeys(xml);
                    }
                    else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                    {
                        i = 0;
                        error = context.getString(R.string.invalid_authorization_token);
                    }
                }
                catch (ConnectTimeoutException e)
                {
                    i = 0;
                }
                catch (Exception ignore) {}

                if (trackKeys != null || i <= 0) break;
            }
        }

        if (error != null) throw new Exception(error);
        return trackKeys;
    }

    /**
     * True from a successful acquire until the last matching release or a clearCache. A failed
     * acquire leaves it false.
     */
    synchronized public boolean isCached(Server server)
    {
        return cache.get(server.databaseId) != null;
    }

    /**
     * Fetches the account's user list from the account service, authenticating with accountKey as
     * the token. It makes up to three attempts, returns null if none produced a parsed array, and
     * throws after a 401.
     */
    public SharedUser[] fetchUsers(String accountKey, Date lastUpdated) throws Exception
    {
        SharedUser[] users = null;
        String error = null;

        for (int i = 2; ; i--)
        {
            try
            {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpParams params = new BasicHttpParams();
                HttpGet httpGet = new HttpGet(System.getProperty("plex.tv.url", "https://plex.tv/") + "api/friends/all");

                httpGet.setHeaders(buildTokenHeaders(accountKey));

                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                client.setParams(params);

                HttpResponse response = client.execute(httpGet);
                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) users = parseUsers(entity.getContent(), lastUpdated);
                }
                else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                {
                    i = 0;
                    error = context.getString(R.string.invalid_authorization_token);
                }
            }
            catch (ConnectTimeoutException e)
            {
                i = 0;
            }
            catch (Exception ignore) {}

            if (users != null || i <= 0) break;
        }

        if (error != null) throw new Exception(error);
        return users;
    }

    /**
     * Returns the valid flag that acquire computed when it resolved the URL, and false for a
     * server with no cache entry.
     */
    synchronized public boolean isRemote(Server server)
    {
        boolean remote = false;
        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);
        if (cacheEntry != null) remote = cacheEntry.valid;
        return remote;
    }

    /**
     * Returns the timestamp most recently supplied to acquire for this server. It is null when no
     * acquire passed a date or the server is not cached.
     */
    synchronized public Date getLastUpdated(Server server)
    {
        Date lastUpdated = null;
        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);
        if (cacheEntry != null) lastUpdated = cacheEntry.timestamp;
        return lastUpdated;
    }

    /**
     * Lists the library sections of an acquired server, skipping types that map to UNKNOWN. Each
     * Library gets the cache entry's timestamp. It makes up to three attempts, returns null when
     * all fail, and throws after a 401.
     */
    public Library[] fetchSections(Server server) throws Exception
    {
        String error = null;
        Library[] sections = null;
        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())
        {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            Header[] headers = buildTokenHeaders(cacheEntry.key);
            XmlPullParser xml = Xml.newPullParser();

            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 3000);
            client.setParams(params);

            for (int i = 2; ; i--)
            {
                try
                {
                    // The cached base URL already ends in "/", so plain concatenation forms the
                    // path.
                    String urlString = cacheEntry.baseUrl + "library/sections";

                    HttpGet httpGet = new HttpGet(urlString);
                    httpGet.setHeaders(headers);
                    HttpResponse response = client.execute(httpGet);

                    int responseCode = response.getStatusLine().getStatusCode();

                    if (responseCode == HttpStatus.SC_OK)
                    {
                        String content = EntityUtils.toString(response.getEntity());

                        xml.setInput(new StringReader(content));

                        sections = parseSections(xml, server.databaseId, cacheEntry.timestamp);
                    }
                    else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                    {
                        i = 0;
                        error = context.getString(R.string.invalid_authorization_token);
                    }
                }
                catch (ConnectTimeoutException e)
                {
                    i = 0;
                }
                catch (Exception ignore) {}

                if (sections != null || i <= 0) break;
            }
        }

        if (error != null) throw new Exception(error);
        return sections;
    }

    /**
     * Asks the server for the client players it knows and keeps those advertising playback. The
     * addresses, ports, identifiers and capabilities of those ServerInfo objects are what
     * startPlayback and playMedia send commands to. It needs an acquired server, makes up to three
     * attempts and throws after a 401.
     */
    public ServerInfo[] fetchServers(Server server) throws Exception
    {
        String error = null;
        ServerInfo[] serverInfos = null;
        CacheEntry cacheEntry = (CacheEntry) cache.get(server.databaseId);

        if (cacheEntry != null && cacheEntry.baseUrl != null && !cacheEntry.baseUrl.isEmpty())
        {
            for (int i = 2; ; i--)
            {
                try
                {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpParams params = new BasicHttpParams();
                    Header[] headers = buildTokenHeaders(cacheEntry.key);

                    String urlString = cacheEntry.baseUrl + "clients";
                    HttpGet httpGet = new HttpGet(urlString);
                    XmlPullParser xml = Xml.newPullParser();

                    HttpConnectionParams.setConnectionTimeout(params, 3000);
                    HttpConnectionParams.setSoTimeout(params, 3000);
                    client.setParams(params);

                    httpGet.setHeaders(headers);
                    HttpResponse response = client.execute(httpGet);

                    int responseCode = response.getStatusLine().getStatusCode();

                    if (responseCode == HttpStatus.SC_OK)
                    {
                        String content = EntityUtils.toString(response.getEntity());

                        xml.setInput(new StringReader(content));

                        // A reply listing no playback-capable clients gives an empty, non-null
                        // array, which ends the retry loop.
                        serverInfos = parseServers(xml, server.databaseId);
                    }
                    else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
                    {
                        i = 0;
                        error = context.getString(R.string.invalid_authorization_token);
                    }
                }
                catch (ConnectTimeoutException e)
                {
                    i = 0;
                }
                catch (Exception ignore) {}

                if (serverInfos != null || i <= 0) break;
            }
        }

        if (error != null) throw new Exception(error);
        return serverInfos;
    }
}
