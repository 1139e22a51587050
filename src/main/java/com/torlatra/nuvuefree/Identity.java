/*
 * Immutable record of one client's registration details. toJson builds the body that
 * NuvueApi.registerIdentity posts, and toString returns that body's text. Only some fields are
 * written, and the license type is sent scrambled by the device ID rather than raw.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.ServerType;

import org.json.JSONException;
import org.json.JSONObject;

public class Identity {
    public final ServerType serverType;
    public final String platform;
    public final String userId;
    public final String appVersion;
    public final String locale;
    public final String gcmRegId;
    public final String packageName;
    public final String deviceId;
    public final int licenseType;
    
    public Identity(ServerType serverType, String platform, String userId, String appVersion, String locale, String gcmRegId, String packageName, String deviceId, int licenseType) {
    	this.serverType = serverType;
    	this.platform = platform;
    	this.userId = userId;
    	this.appVersion = appVersion;
    	this.locale = locale;
    	this.gcmRegId = gcmRegId;
    	this.packageName = packageName;
    	this.deviceId = deviceId;
    	this.licenseType = licenseType;
    }
    
    public JSONObject toJson() {
    	JSONObject obj = new JSONObject();
    	try {
    		// An UNKNOWN server type is left out of the body entirely rather than sent as a
    		// string.
    		if (serverType != ServerType.UNKNOWN) {
    			obj.put("serverType", serverType.toString());
    		}
    		obj.put("userId", userId);
    		obj.put("gcmRegId", gcmRegId);
    		obj.put("packageName", packageName);
    		obj.put("deviceId", deviceId);
        	// Zero is omitted. Any other value is sent as the decimal string that
        	// deriveLicenseType produces for this deviceId.
        	if (licenseType != 0) {
        		obj.put("licenseType", Integer.toString(NuvueApi.deriveLicenseType(deviceId, licenseType)));
        	}
    	} catch (JSONException e) {
    		// A JSON failure yields null instead of a partly filled object.
    		obj = null;
    	}
    	return obj;
    }
    
    @Override
    public String toString() {
    	return this.toJson().toString();
    }
}
