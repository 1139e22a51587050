/*
 * One trial from a reply entry; absent feature or ends become 0.
 */
package com.torlatra.nuvuefree;

import org.json.JSONObject;

public class Trial {
	public final int feature;
	public final long ends;
	
	public Trial(JSONObject t) {
		feature = t.optInt("feature", 0);
		ends = t.optLong("ends");
	}
}
