/*
 * Holds a track's descriptive strings and its uri with the Type that says how to open it. The item
 * travels between components as a Parcel. Two items count as the same track when type and uri
 * match; title and the other strings are not compared.
 */
package com.velvalin.ringtonessamsung;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri names an asset in the playlist's folder, a file or a web
 * address, as its type says.
 */
public class AudioItem implements Parcelable
{
	/** Where the uri leads. An entry of a track_types array is one of these names in lower case. */
	public enum Type
	{
		ASSET, FILE, URL, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Type type;

	public AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	private AudioItem(Parcel in)
	{
		// Reads in writeToParcel's order: type name, uri, title and description through the public
		// constructor, then artist, album and year.
		this(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	/** An item of no track. */
	public static AudioItem empty()
	{
		// An empty() item matches only another item of type ASSET with a null uri.
		return new AudioItem(Type.ASSET, null, null, null);
	}

	/** Both the same track; false where the first is null. */
	public static boolean areSame(AudioItem item, AudioItem other)
	{
		return item != null && item.isSameItem(other);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** A web address, which a shared text may carry. */
	public boolean isUrl()
	{
		return type == Type.URL || type == Type.LIVE_STREAM;
	}

	/** A remote file, which the cache can download; a live stream has no end to download. */
	public boolean isCacheable()
	{
		return type == Type.URL;
	}

	public boolean isSameItem(AudioItem item)
	{
		// TextUtils.equals counts two null uris as equal, so two empty() items are the same item.
		return item != null && type == item.type && TextUtils.equals(uri, item.uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// type must not be null, as name() is called on it; the other strings may be null.
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
