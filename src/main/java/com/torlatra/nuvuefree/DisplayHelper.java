/*
 * Combines a lazily built singleton with static helpers for crop rectangles, localized assets,
 * date and time parsing, hashing, bitmap download and HTML escaping. The singleton records pixel
 * sizes, screen width and the Android ID from the first context given to getInstance. Instance
 * methods reuse that context to read connectivity, Wi-Fi DHCP data, telephony support and
 * quiet-hours preferences. isQuietHours relies on parseMinutes returning -1 for unusable input.
 * Sizes are computed once, so they follow the display metrics in effect at the first getInstance
 * call.
 */
package com.torlatra.nuvuefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DisplayHelper {
    /**
     * Built on the first getInstance call; later calls return it and ignore the context they pass.
     */
    private static DisplayHelper instance = null;
    
    public static final FilterMode cacheMode = FilterMode.SHARED_ONLY;
    public static final StoreVendor imageSource = StoreVendor.GOOGLE;
    
    /**
     * Kept from the first getInstance call and used by the connectivity, Wi-Fi, telephony and
     * preference methods.
     */
    private Context context = null;
    /**
     * The three size fields hold pixels and are even after construction; the two height fields are
     * not forced even.
     */
    private int sizeSmall = 0;
    private int sizeMedium = 0;
    private int sizeLarge = 0;
    private int heightSmall = 0;
    private int heightLarge = 0;
    private int screenWidth = 0;
    private String androidId = null;
    
    /**
     * Converts each dp size to pixels with the display density, e.g. at density 2.0 the 64 dp
     * sizes become 128 px and the 128 dp size becomes 256 px.
     */
    private DisplayHelper(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float sizeSmallDp = 64;
        float sizeMediDp = 64;
        float sizeLargeDp = 128;
        float sizeSmallPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeSmallDp, dm);
        float sizeMediPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeMediDp, dm);
        float sizeLargePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeLargeDp, dm);
        
        this.context = context;
        this.androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.sizeSmall = Math.round(sizeSmallPx);
        
        // At density 1.33125, 64 dp gives 85.2 px, which rounds to 85 and is bumped to 86; an even
        // result is left as is.
        if ((this.sizeSmall % 2) != 0) // must be divisible by 2
            this.sizeSmall++;
        
        this.sizeMedium = Math.round(sizeMediPx);
        
        if ((this.sizeMedium % 2) != 0) // must be divisible by 2
            this.sizeMedium++;
        
        this.sizeLarge = Math.round(sizeLargePx);
        
        if ((this.sizeLarge % 2) != 0) // must be divisible by 2
            this.sizeLarge++;
        
        // Uses the unrounded pixel values with a 16:9 height factor: at density 2.0 this is 128 *
        // 16 / 9 = 227.56, rounded to 228. Both inputs are 64 dp, so the max picks the same value.
        this.heightSmall = Math.round(
                Math.max(sizeSmallPx, sizeMediPx) * (16f / 9f));
        
        // At density 2.0 this is 256 * 16 / 9 = 455.1, rounded to 455, so heights may be odd.
        this.heightLarge = Math.round(sizeLargePx * (16f / 9f));
        this.screenWidth = dm.widthPixels;
        
    }
    
    /**
     * Returns the largest centered rectangle inside the bitmap whose width-to-height ratio matches
     * targetRatio; a null bitmap gives an empty 0,0,0,0 rectangle.
     */
    public static Rect centerCropRect(Bitmap in, float targetRatio) {
        if (in == null)
            return new Rect();
        
        int inWidth = in.getWidth();
        int inHeight = in.getHeight();
        float inRatio = (float)inWidth / (float)inHeight;
        Rect out = new Rect(); //init to 0,0,0,0
        
        if (inRatio < targetRatio) { // use full width; figure vertical centery crop
            // Example: a 500x1000 bitmap (ratio 0.5) with target 1.0 gives outHeight 500 and inset
            // 250, so the rect spans top 250 to bottom 750 at full width.
            int outHeight = Math.round(inWidth / targetRatio);
            int inset = (inHeight - outHeight) / 2;
            
            out.right = inWidth;
            out.top = inset;
            out.bottom = inset + outHeight;
            
        } else if (inRatio > targetRatio) { // use full height; figure horizonal centery crop
            // Example: a 1000x500 bitmap (ratio 2.0) with target 1.0 gives outWidth 500 and inset
            // 250, so the rect spans left 250 to right 750 at full height.
            int outWidth = Math.round(inHeight * targetRatio);
            int inset = (inWidth - outWidth) / 2;
            
            out.left = inset;
            out.bottom = inHeight;
            out.right = inset + outWidth;
            
        } else { // must be same, return whole rect
            out.right = inWidth;
            out.bottom = inHeight;
            
        }
        
        return out;
    }
    
    public static DisplayHelper getInstance(Context context) {
        if (DisplayHelper.instance == null)
            DisplayHelper.instance = new DisplayHelper(context);
        
        return DisplayHelper.instance;
    }
    
    //localize assets; tries the file name with _<default locale> added before the extension first
    public static InputStream openLocalizedAsset(AssetManager am, String path) {
        InputStream stream = null;
        String localizedPath = null;
        // For "help.html" under an en_US default locale the first attempt is "help_en_US.html"; a
        // path with no dot goes straight to the plain name.
        int dotIndex = path.lastIndexOf(".");
        
        if (dotIndex != -1)
            localizedPath = path.substring(0, dotIndex) + "_" +
                    Locale.getDefault().toString() + path.substring(dotIndex);
        
        if (localizedPath != null) try {
            stream = am.open(localizedPath);
        } catch (IOException e) {}
        
        // Runs when the localized open failed or was skipped; if this also fails the method
        // returns null, and a returned stream is the caller's to close.
        if (stream == null) try {
            stream = am.open(path);
        } catch (IOException e) {}
        
        return stream;
    }
    
    public static String replaceOrEmpty(String input, String key, String value) {
        // A null value removes every occurrence of key, e.g. ("Hi {n}", "{n}", null) gives "Hi ".
        return input.replace(key, value != null ? value : "");
    }
    
    public static java.util.Date parseDate(String dateString) {
        if (dateString == null || dateString.isEmpty())
            return null;
        
        // Expects exactly three dash-separated integers, year, 1-based month and day; any other
        // part count returns null, and a non-numeric part throws NumberFormatException.
        String[] dateParts = dateString.split("-");
        Date date = null;
        int year, month, day;
        Calendar cal;
        
        if (dateParts.length == 3) {
            // The Calendar starts from the current moment in the default time zone, so the
            // returned Date keeps the current time of day rather than midnight.
            cal = Calendar.getInstance();
            year = Integer.parseInt(dateParts[0]);
            month = Integer.parseInt(dateParts[1]);
            day = Integer.parseInt(dateParts[2]);
            
            // The default lenient Calendar rolls out-of-range values over, so a month of 13 lands
            // in January of the following year.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1); //0-indexed
            cal.set(Calendar.DAY_OF_MONTH, day);
            date = cal.getTime();
        }
        
        return date;
    }
    
    public static int parseMinutes(final String timeString) {
        if (timeString == null || timeString.isEmpty())
            return -1; //checking for error
        
        // "7:05" gives 7 * 60 + 5 = 425; a string without exactly one colon, such as "7:05:30",
        // returns -1, and non-numeric parts throw NumberFormatException.
        String[] timeParts = timeString.split(":");
        final int HOURS_IN_MINUTES = 60;
        int timeMinutes = -1;
        
        if (timeParts.length == 2)
            timeMinutes = (Integer.parseInt(timeParts[0]) * HOURS_IN_MINUTES) +
            Integer.parseInt(timeParts[1]);
        
        return timeMinutes;
    }
    
    /**
     * Reads a UTC time such as "2024-05-01T12:30:00.1234567Z". Returns null when the string does
     * not match the exact pattern. The fraction is cut to milliseconds, as SimpleDateFormat would
     * otherwise read all seven digits as a millisecond count.
     */
    public static Date parseIsoDate(final String dateString) {
        // A new parser per call means concurrent callers share no formatter state.
        SimpleDateFormat parser = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The trailing Z is matched only as literal text, so the zone must be set here or the
        // device's local zone would apply.
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        
        try {
            // dateString must be non-null, since replaceFirst runs before any check; a
            // ParseException is swallowed and leaves date null.
            date = parser.parse(dateString.replaceFirst("(\\.\\d{3})\\d*Z$", "$1Z"));
        } catch (ParseException e) {}
        
        return date;
    }
    
    /**
     * Replaces space, single quote, double quote, slash, colon and question mark with underscores,
     * so "a/b: c?" becomes "a_b__c_"; the backslash in the pattern only escapes the colon, so
     * backslashes stay.
     */
    public static String sanitizeFileName(final String input) {
        //replaces characters that are unsafe in file names with underscores
        return input.replaceAll("[ '\"/\\:?]", "_");
    }
    
    /**
     * Returns 40 uppercase hex digits of the SHA-1 of the message encoded in the platform default
     * charset, whereas md5Hex uses UTF-8 and lowercase.
     */
    public static String sha1Hex(final String message) {
        MessageDigest digest = null;
        
        try {
            digest = MessageDigest.getInstance("SHA-1");
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            
        }
        
        digest.reset();
        byte[] digestion = digest.digest(message.getBytes());
        
        // Signum 1 keeps the digest non-negative, and the width of 40 pads with zeros, so a digest
        // starting with a zero byte still yields 40 characters.
        BigInteger bigInt = new BigInteger(1, digestion);
        String hexString = String.format("%0" + (digestion.length * 2) + "X", bigInt);
        
        return hexString;
    }
    
    /**
     * Returns 32 lowercase hex digits of the MD5 of the UTF-8 bytes, or null if any exception
     * occurs.
     */
    public static String md5Hex(String message) {
        String result = null;
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(message.getBytes("UTF-8"));
            
            StringBuilder md5hex = new StringBuilder(thedigest.length * 2);
            
            // Masking gives 0 to 255, so each byte formats as exactly two digits, e.g. 0x0A
            // becomes "0a".
            for (byte b : thedigest)
                md5hex.append(String.format("%02x", (b & 0xFF)));
            
            result = md5hex.toString();
            
        } catch (Exception e) {} //return null if error occurs
        
        return result;
    }
    
    /**
     * Synchronized on the class, so downloads from all callers run one at a time; it blocks on
     * network I/O and belongs off the UI thread.
     */
    public static synchronized Bitmap fetchBitmap(final String url) {
        Bitmap bitmap = null;
        
        if (url == null || url.isEmpty())
            return bitmap;
        
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet req = new HttpGet(url);
        
        BasicHttpParams httpParams = new BasicHttpParams();
        // Each limit bounds a single connect or a single read wait, not the whole download.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000); //5 sec
        HttpConnectionParams.setSoTimeout(httpParams, 5000); //5 sec
        
        httpclient.setParams(httpParams);
        
        try {
            HttpResponse res = httpclient.execute(req);
            
            // Any status other than 200 returns null; decodeStream also yields null when the body
            // is not a decodable image.
            if (res.getStatusLine().getStatusCode() == 200) {
                bitmap = BitmapFactory.decodeStream(res.getEntity().getContent());
            }
            
        } catch (Exception e) {} //return null if error occurs
        
        return bitmap;
    }
    
    public static String escapeHtml(String html) {
        // Ampersands go first so the entities added by the next two steps are not escaped again:
        // "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        html = html.replace("&", "&amp;");
        html = html.replace("<", "&lt;");
        html = html.replace(">", "&gt;");
        // CRLF is replaced before LF so a Windows line ending becomes one break instead of a
        // carriage return followed by a break.
        html = html.replace("\r\n", "<br />");
        html = html.replace("\n", "<br />");
        return html;
    }
    
    public String getAndroidId() {
        return this.androidId;
    }
    
    public int getSizeSmall() {
        return this.sizeSmall;
    }
    
    public int getSizeMedium() {
        return this.sizeMedium;
    }
    
    public int getSizeLarge() {
        return this.sizeLarge;
    }
    
    public int getHeightLarge() {
        return this.heightLarge;
    }
    
    public int getScreenWidth() {
        return this.screenWidth;
    }
    
    public int getHeightSmall() {
        return this.heightSmall;
    }
    
    public boolean hasNoTelephony() {
        return !this.context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
    
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            
            // Connecting counts as connected; a missing manager or no active network gives false.
            if (netInfo != null && netInfo.isConnectedOrConnecting())
                return true;
        }
        
        return false;
    }
    
    public boolean isOnLocalNetwork() {
        ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            
            if (netInfo != null) {
                // Checks only the active network's type, not whether it is connected; mobile data
                // and other types return false.
                int intType = netInfo.getType();
                
                if (intType == ConnectivityManager.TYPE_BLUETOOTH ||
                    intType == ConnectivityManager.TYPE_ETHERNET ||
                    intType == ConnectivityManager.TYPE_WIFI ||
                    intType == ConnectivityManager.TYPE_WIMAX)
                    return true;
            }
        }
        
        return false;
    }
    
    //returns the broadcast address of the current wifi network
    public InetAddress getWifiIpAddress() {
        // The guard also passes Bluetooth, Ethernet and WiMAX networks, yet the address below
        // always comes from WifiManager's DHCP data.
        if (!isOnLocalNetwork())
            return null;
        
        WifiManager wifi = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        
        // The lowest byte of the int is written first, so it becomes the first octet of the
        // address.
        for (int k = 0; k < 4; k++)
          quads[k] = (byte)((broadcast >> (k * 8)) & 0xFF);
        
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            return null;
        }
    }
    
    public boolean isQuietHours() {
        // Preference keys come from string resources, and the enable flag defaults to false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean quietHoursEnabled = prefs.getBoolean(this.context.getString(
                R.string.pref_quiet_hours_enabled), false);
        
        if (!quietHoursEnabled)
            return false;
        
        String quietTimeStart = prefs.getString(this.context.getString(
                R.string.pref_quiet_hours_start), null);
        
        String quietTimeStop = prefs.getString(this.context.getString(
                R.string.pref_quiet_hours_stop), null);
        
        int minutesStart = parseMinutes(quietTimeStart);
        int minutesStop = parseMinutes(quietTimeStop);
        
        // A missing or malformed start or stop time turns quiet hours off instead of failing.
        if (minutesStart == -1 || minutesStop == -1)
            return false;
        
        Calendar cal = Calendar.getInstance();
        final int HOURS_IN_MINUTES = 60;
        // Minutes since midnight run from 0 to 1439, so the 1440 bound below always holds.
        int minutesNow = cal.get(Calendar.HOUR_OF_DAY) * HOURS_IN_MINUTES + cal.get(Calendar.MINUTE);
        
        // Both ends are inclusive: 09:00 to 17:00 is 540 to 1020, and equal start and stop cover
        // only that one minute.
        if (minutesStart <= minutesStop) { //begin and end on the same day
            if (minutesNow >= minutesStart && minutesNow <= minutesStop)
                return true;
            
        } else if ((minutesNow >= minutesStart && minutesNow <= /* midnight = */1440) ||
                    (minutesNow >= 0 && minutesNow <= minutesStop)) //22:00 - 06:00
            return true;
        
        // Reached outside the window, e.g. for 23:30 to 07:15 (1410 and 435, the wrapping branch)
        // a time of 12:00 is 720 and fails both tests.
        return false;
    }
}
