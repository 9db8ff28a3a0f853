/*
 * Holds per-track cache state keyed by source address and serialises it in one binary format, used
 * both for the saved file and for parcelling. Readers get a shared empty item for an unknown
 * address, while every setter creates the entry first, so lookups never add keys. Status changes
 * go to a single listener, which is neither written nor read back.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items in memory, kept under their source addresses. It is written to a file by
 * AudioCacheSaver and read back by AudioCacheLoader.
 */
final class AudioCacheMap implements CacheStore, Parcelable
{
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private CacheListener listener;

	@Override
	public CacheItem getItem(String from)
	{
		CacheItem item = items.get(from);
		// An unknown address gets the shared empty item, never null, and that item is not added to
		// the map.
		return item == null ? CacheItem.empty() : item;
	}

	private CacheItem itemFor(String from)
	{
		CacheItem item = items.get(from);
		if (item == null)
		{
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	@Override
	public String getCacheDirectory()
	{
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
	}

	@Override
	public String getPath(String from)
	{
		return getItem(from).path;
	}

	@Override
	public String getFileName(String from)
	{
		return new File(getPath(from)).getName();
	}

	@Override
	public String generatePath(String from)
	{
		String name = android.net.Uri.parse(from).getLastPathSegment();
		if (name == null)
			name = "";
		int dot = name.lastIndexOf('.');
		// An extension is kept only when the dot is not the first character and at most four
		// characters follow it: song.mp3 gives .mp3, while .hidden and clip.backup give none.
		String extension = (dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : "");
		// The file name is the hex form of the address's hashCode plus that extension; for
		// example, a hash of 255 with .mp3 gives ff.mp3.
		return new File(getCacheDirectory(), Integer.toHexString(from.hashCode()) + extension).getPath();
	}

	@Override
	public boolean isCached(String from)
	{
		CacheItem item = items.get(from);
		// A copy counts as cached only when it is marked ready and has a non-empty path; its
		// status alone does not count.
		return item != null && item.ready && item.path.length() > 0;
	}

	@Override
	public boolean contains(String from)
	{
		return items.containsKey(from);
	}

	@Override
	public CacheItem.Status getStatus(String from)
	{
		return getItem(from).status;
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setPath(String from, String path)
	{
		itemFor(from).path = path;
	}

	@Override
	public void setStatus(String from, CacheItem.Status status)
	{
		CacheItem item = itemFor(from);
		// The listener hears only real changes, so setting the same status again is silent.
		if (item.status != status)
		{
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(from, status);
		}
	}

	@Override
	public void setStatusAt(String from, int index, CacheItem.Status status)
	{
		itemFor(from).index = index;
		setStatus(from, status);
	}

	@Override
	public void setPriority(String from, int priority)
	{
		itemFor(from).priority = priority;
	}

	@Override
	public void setReady(String from, boolean isReady)
	{
		itemFor(from).ready = isReady;
	}

	void write(DataOutputStream out) throws IOException
	{
		// Layout: the entry count, then for each entry its key, path, status name, ready flag,
		// priority and index; read() must consume the fields in this same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.ready);
			out.writeInt(item.priority);
			out.writeInt(item.index);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less yields an empty map, and a repeated key reuses its item, so the
		// later record wins.
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = map.itemFor(in.readUTF());
			item.path = in.readUTF();
			// An unknown status name makes valueOf throw IllegalArgumentException.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.ready = in.readBoolean();
			item.priority = in.readInt();
			item.index = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Parcelled in the format write() uses.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			// Writing to an in-memory stream is not expected to fail, so an IOException is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
