package com.torlatra.nuvuefree.plex;

import java.util.Date;

/**
 * Holds one cached response; valid and count start out false and 0 until the owner fills them
 * in.
 */
class CacheEntry
{
	public String key = null;
	public Date timestamp = null;
	public String baseUrl = null;
	public boolean valid = false;
	public int count = 0;

}
