package com.torlatra.nuvuefree.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.commonsware.cwac.pager.SimplePageDescriptor;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.MediaType;

public class RecentPageDescriptor extends SimplePageDescriptor
{
	/**
	 * Parcels are read back through this creator, which must match the write order in
	 * writeToParcel.
	 */
	public static final Parcelable.Creator CREATOR = new RecentPageDescriptorCreator();
	private BrowseMode type = BrowseMode.UNKNOWN;
	private String key = null;
	private String thumbUrl = null;
	private MediaType category = MediaType.UNKNOWN;
	private long dateAdded = 0L;
	private long ratingKey = 0L;

	RecentPageDescriptor(Parcel parcel)
	{
		super(parcel);
		// Enums are stored by ordinal, so reordering BrowseMode or MediaType corrupts saved state.
		this.type = BrowseMode.values()[parcel.readInt()];
		this.key = parcel.readString();
		this.thumbUrl = parcel.readString();
		this.category = MediaType.values()[parcel.readInt()];
		this.dateAdded = parcel.readLong();
		this.ratingKey = parcel.readLong();
	}
	
	public RecentPageDescriptor(String name, BrowseMode type, String key, String thumbUrl, MediaType category, long dateAdded, long ratingKey)
	{
		// The rating key, for example 42, becomes the page tag "42", so two pages with the same
		// key share a tag.
		super(Long.toString(ratingKey), name);
		this.type = type;
		this.key = key;
		this.thumbUrl = thumbUrl;
		this.category = category;
		this.dateAdded = dateAdded;
		this.ratingKey = ratingKey;
	}
	
	public BrowseMode getType()
	{
		return this.type;
	}

	public String getKey() 
	{
		return this.key;
	}
	
	public MediaType getCategory()
	{
		return this.category;
	}
	
	public long getDateAdded()
	{
		return this.dateAdded;
	}
	
	public long getRatingKey()
	{
		return this.ratingKey;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The field order must stay identical to the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeInt(this.type.ordinal());
		dest.writeString(this.key);
		dest.writeString(this.thumbUrl);
		dest.writeInt(this.category.ordinal());
		dest.writeLong(this.dateAdded);
		dest.writeLong(this.ratingKey);
	}
	
}
