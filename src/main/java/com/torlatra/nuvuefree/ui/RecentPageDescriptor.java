/*
 * Describes one pager page by a tag, a name and its browse settings, and can be written to and
 * rebuilt from a Parcel so the page survives saved state. The Parcel constructor must read the
 * fields in exactly the order writeToParcel writes them, after the superclass's own data.
 */
package com.torlatra.nuvuefree.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.commonsware.cwac.pager.SimplePageDescriptor;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.MediaType;

public class RecentPageDescriptor extends SimplePageDescriptor
{
	/**
	 * Creator that the Parcelable mechanism uses to rebuild instances; it is declared without a
	 * type argument.
	 */
	public static final Parcelable.Creator CREATOR = new RecentPageDescriptorCreator();
	private BrowseMode type = BrowseMode.UNKNOWN;
	private String grouping = null;
	private String playedItems = null;
	private MediaType category = MediaType.UNKNOWN;
	private long serverId = 0L;
	private long pageId = 0L;

	RecentPageDescriptor(Parcel parcel)
	{
		super(parcel);
		// Enums travel as ordinals, so a stored 2 reads back as values()[2], and changing the
		// order of the BrowseMode or MediaType constants changes what saved parcels decode to.
		this.type = BrowseMode.values()[parcel.readInt()];
		this.grouping = parcel.readString();
		this.playedItems = parcel.readString();
		this.category = MediaType.values()[parcel.readInt()];
		this.serverId = parcel.readLong();
		this.pageId = parcel.readLong();
	}
	
	public RecentPageDescriptor(String name, BrowseMode type, String grouping, String playedItems, MediaType category, long serverId, long pageId)
	{
		// The page id, for example 42, becomes the page tag "42", so two pages with the same
		// id share a tag.
		super(Long.toString(pageId), name);
		this.type = type;
		this.grouping = grouping;
		this.playedItems = playedItems;
		this.category = category;
		this.serverId = serverId;
		this.pageId = pageId;
	}
	
	public BrowseMode getType()
	{
		return this.type;
	}

	public String getGrouping() 
	{
		return this.grouping;
	}
	
	public MediaType getCategory()
	{
		return this.category;
	}
	
	public long getServerId()
	{
		return this.serverId;
	}
	
	public long getPageId()
	{
		return this.pageId;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		// Mirrors the read order in the Parcel constructor, so a field added here needs a matching
		// read there.
		dest.writeInt(this.type.ordinal());
		dest.writeString(this.grouping);
		dest.writeString(this.playedItems);
		dest.writeInt(this.category.ordinal());
		dest.writeLong(this.serverId);
		dest.writeLong(this.pageId);
	}
	
}
