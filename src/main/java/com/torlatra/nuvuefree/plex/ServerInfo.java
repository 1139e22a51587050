/*
 * Captures one server element from an XML pull parser as an immutable record, copying its
 * attributes at construction and keeping the connector that created it.
 */
package com.torlatra.nuvuefree.plex;

import org.xmlpull.v1.XmlPullParser;

public class ServerInfo
{
	final PlexConnector owner;
	public final String name;
	public final long serverId;
	public final String machineIdentifier;
	public final String host;
	public final String address;
	public final String version;
	public final String protocol;
	public final String product;
	public final String deviceClass;
	public final int port;
	public final int protocolVersion;
	public final String[] protocolCapabilities;
	
	/**
	 * Must be called with the parser on the server's start tag. Missing string attributes stay
	 * null, and serverId comes from the caller, not the XML.
	 */
	public ServerInfo(PlexConnector owner, XmlPullParser parser, long serverId)
	{
		String temp;
		
		this.owner = owner;
		this.name = parser.getAttributeValue(null, "name");
		this.serverId = serverId;
		this.machineIdentifier = parser.getAttributeValue(null, "machineIdentifier");
		this.host = parser.getAttributeValue(null, "host");
		this.address = parser.getAttributeValue(null, "address");
		this.version = parser.getAttributeValue(null, "version");
		this.protocol = parser.getAttributeValue(null, "protocol");
		this.product = parser.getAttributeValue(null, "product");
		this.deviceClass = parser.getAttributeValue(null, "deviceClass");
		// Port and protocol version share one parse path: a missing or empty attribute becomes
		// "0", and any text Integer.parseInt rejects, such as "abc" or a number beyond int range,
		// also yields 0, so both fields always end up with a value.
		temp = parser.getAttributeValue(null, "port");
		if (temp == null || temp.isEmpty())
			temp = "0";
		int tempVal;
		try
		{ 
			tempVal = Integer.parseInt(temp); 
		}
		catch (Exception ignored) 
		{
			tempVal = 0;
		}
		this.port = tempVal;
		temp = parser.getAttributeValue(null, "protocolVersion");
		if (temp == null || temp.isEmpty())
			temp = "0";
		try { tempVal = Integer.parseInt(temp); }
		catch (Exception ignored) 
		{
			tempVal = 0;
		}
		this.protocolVersion = tempVal;
		// A list such as "a,b" becomes {"a", "b"}, while a missing or empty attribute gives null
		// rather than an empty array, so readers must check for null.
		temp = parser.getAttributeValue(null, "protocolCapabilities");
		this.protocolCapabilities = (temp == null || temp.isEmpty() ? null : temp.split(","));
	}
}
