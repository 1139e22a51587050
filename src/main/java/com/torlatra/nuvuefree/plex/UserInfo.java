/*
 * Copies one user element's attributes from an XML pull parser into immutable fields, together
 * with the connector that created it.
 */
package com.torlatra.nuvuefree.plex;

import org.xmlpull.v1.XmlPullParser;

public class UserInfo
{
	final PlexConnector owner;
	public final String authenticationToken;
	public final String username;
	public final String email;
	public final String id;
	public final String thumb;
	
	/**
	 * Reads from the parser's current start tag, and any absent attribute leaves its field null.
	 */
	public UserInfo(PlexConnector owner, XmlPullParser parser)
	{
		this.owner = owner;
		this.authenticationToken = parser.getAttributeValue(null, "authenticationToken");
		this.username = parser.getAttributeValue(null, "username");
		this.email = parser.getAttributeValue(null, "email");
		this.id = parser.getAttributeValue(null, "id");
		this.thumb = parser.getAttributeValue(null, "thumb");
	}
}
