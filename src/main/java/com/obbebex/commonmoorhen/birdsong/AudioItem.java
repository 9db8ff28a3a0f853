package com.obbebex.commonmoorhen.birdsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. type tells where it plays from: TYPE_ASSET a clip in the playlist's
 * asset folder, TYPE_URL a file path or web address, TYPE_LIVE a live stream.
 */
class AudioItem implements Parcelable
{
	static final String TYPE_ASSET = "asset";
	static final String TYPE_URL = "url";
	static final String TYPE_LIVE = "live";

	private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_URL);

	String title;
	String description;
	String artist = "";
	String album = "";
	String year = "";
	String url;
	String type;
	final StreamInfo streamInfo = new StreamInfo();

	final class StreamInfo
	{
		boolean isLiveStream()
		{
			return TYPE_LIVE.equals(type);
		}
	}

	AudioItem(String title, String description, String url, String type)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Trimmed, without a trailing slash, so two spellings of one address compare equal.
	 */
	static String normalize(String url)
	{
		String normalized = url.trim();
		while (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);
		return normalized;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.url != null && b.url != null && normalize(a.url).equalsIgnoreCase(normalize(b.url));
	}

	/**
	 * Where a bundled clip lies among the assets: in the playlist's folder, if it has one.
	 */
	String assetPath(String folder)
	{
		return (folder == null || folder.length() == 0 ? "" : folder + "/") + url;
	}

	boolean isAsset()
	{
		return TYPE_ASSET.equals(type);
	}

	/**
	 * An address a listener can follow: anything that is not a bundled clip.
	 */
	boolean hasUrl()
	{
		return !isAsset() && url != null && url.length() > 0;
	}

	/**
	 * Only a web address that is not a live stream can be downloaded to the cache.
	 */
	boolean isCacheable()
	{
		return !isAsset() && !streamInfo.isLiveStream() && url != null && url.matches("(?i)https?://.+");
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeStringArray(new String[] { title, description, artist, album, year, url, type });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] f = in.createStringArray();
			AudioItem item = new AudioItem(f[0], f[1], f[5], f[6]);
			item.artist = f[2];
			item.album = f[3];
			item.year = f[4];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
