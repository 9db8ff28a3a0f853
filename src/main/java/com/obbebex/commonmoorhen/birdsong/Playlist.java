package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index into items), the order they play in
 * (items, or shuffledItems in SHUFFLE mode) and what happens at a track's end (repeatMode).
 */
class Playlist
{
	enum AdvanceType { MANUAL, AUTOMATIC }
	enum ExpandMode { AUTOMATIC, NONE }
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	private static Random random;

	String playlistId;
	String name;
	String description;
	String author;
	String category;
	String notes;
	String className;
	String sourceName;
	String folder;
	int version = 1;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	ArrayList<AudioItem> items = new ArrayList<>();
	ArrayList<AudioItem> shuffledItems;
	AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	Playlist()
	{
	}

	/**
	 * The playlist a PlaylistFile has read.
	 */
	Playlist(PlaylistFile file, Context context)
	{
		JSONObject json = file.json;
		playlistId = string(json, "playlistId");
		name = string(json, "name");
		description = string(json, "description");
		author = string(json, "author");
		category = string(json, "category");
		notes = string(json, "notes");
		className = string(json, "className");
		sourceName = string(json, "sourceName");
		folder = string(json, "folder");
		version = json.optInt("version", 1);
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		playerState = AudioService.State.valueOf(json.optString("playerState", playerState.name()));
		JSONArray list = json.optJSONArray("items");
		for (int i = 0; list != null && i < list.length(); i++)
		{
			JSONObject o = list.optJSONObject(i);
			AudioItem item = new AudioItem(string(o, "title"), string(o, "description"), string(o, "url"), o.optString("type", AudioItem.TYPE_URL));
			item.artist = o.optString("artist");
			item.album = o.optString("album");
			item.year = o.optString("year");
			items.add(item);
		}
		JSONArray order = json.optJSONArray("shuffled");
		if (order != null && order.length() == items.size())
		{
			shuffledItems = new ArrayList<>();
			for (int i = 0; i < order.length(); i++)
				shuffledItems.add(items.get(order.optInt(i)));
		}
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	private static String string(JSONObject json, String key)
	{
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * Makes the random source that shuffle() draws from.
	 */
	static void prepare()
	{
		if (random == null)
			random = new Random();
	}

	/**
	 * This app's playlist is built from its track arrays, so it is expandable when they hold
	 * tracks.
	 */
	static boolean isExpandable(Context context)
	{
		return context.getResources().getStringArray(R.array.Audio199276_track_files).length > 0;
	}

	int size()
	{
		return items.size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getItem()
	{
		return getItem(currentIndex);
	}

	String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Same playlist: same id, screen and folder, whatever its cursor and modes.
	 */
	boolean isSameAs(Playlist other)
	{
		return other != null && ObjectUtils.areEqual(playlistId, other.playlistId)
				&& ObjectUtils.areEqual(className, other.className) && ObjectUtils.areEqual(folder, other.folder);
	}

	void shuffle()
	{
		prepare();
		shuffledItems = new ArrayList<>(items);
		Collections.shuffle(shuffledItems, random);
	}

	/**
	 * Moves the cursor to the next track in play order. At a track's end (AUTOMATIC) ONE_TRACK
	 * keeps the same track. Past the last track only ALL_TRACKS wraps to the first; otherwise the
	 * cursor stays and false is returned.
	 */
	boolean advance(AdvanceType type)
	{
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		return step(1);
	}

	/**
	 * Moves the cursor to the previous track in play order. At the first track only ALL_TRACKS
	 * wraps to the last; otherwise the cursor stays and false is returned.
	 */
	boolean previous()
	{
		return step(-1);
	}

	private boolean step(int delta)
	{
		List<AudioItem> order = playOrder();
		int size = order.size();
		if (size == 0)
			return false;
		int position = indexOf(order, getItem());
		int next = position + delta;
		if (position == -1)
			next = 0;
		else if (next < 0 || next >= size)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = (next + size) % size;
		}
		currentIndex = indexOf(items, order.get(next));
		return true;
	}

	/**
	 * The items in the order they play. A SHUFFLE list without a matching shuffled order gets one.
	 */
	private List<AudioItem> playOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return items;
		if (shuffledItems == null || shuffledItems.size() != items.size())
			shuffle();
		return shuffledItems;
	}

	private static int indexOf(List<AudioItem> list, AudioItem item)
	{
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) == item)
				return i;
		return -1;
	}

	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("playlistId", playlistId).put("name", name).put("description", description).put("author", author);
		json.put("category", category).put("notes", notes).put("className", className).put("sourceName", sourceName);
		json.put("folder", folder).put("version", version).put("shuffleMode", shuffleMode.name());
		json.put("expandMode", expandMode.name()).put("repeatMode", repeatMode.name());
		json.put("playerState", playerState.name()).put("currentIndex", currentIndex);
		JSONArray list = new JSONArray();
		for (AudioItem item : items)
		{
			list.put(new JSONObject().put("title", item.title).put("description", item.description).put("artist", item.artist)
					.put("album", item.album).put("year", item.year).put("url", item.url).put("type", item.type));
		}
		json.put("items", list);
		if (shuffledItems != null)
		{
			JSONArray order = new JSONArray();
			for (AudioItem item : shuffledItems)
				order.put(indexOf(items, item));
			json.put("shuffled", order);
		}
		return json;
	}

	/**
	 * A playlist saved as JSON in the app's files. mode tells where a read or write stands, and
	 * CANCELLED, set from another thread, stops a read.
	 */
	static final class PlaylistFile
	{
		enum Mode { READING, WRITING, DONE, FAILED, CANCELLED }

		volatile Mode mode;
		long lastModified;
		JSONObject json;

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			try
			{
				json = playlist.toJson();
			}
			catch (JSONException e)
			{
				mode = Mode.FAILED;
			}
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read or is not a playlist
		 */
		void read(ContextWrapper context, String filename) throws IOException
		{
			mode = Mode.READING;
			File file = context.getFileStreamPath(filename);
			lastModified = file.lastModified();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					if (isCancelled())
						return;
					text.write(buffer, 0, n);
				}
				json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				mode = Mode.FAILED;
				throw new IOException(e);
			}
			if (!isCancelled())
				mode = Mode.DONE;
		}

		void write(DataOutputStream out) throws IOException
		{
			if (json == null)
				throw new IOException("No playlist to write");
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}

		boolean isCancelled()
		{
			return mode == Mode.CANCELLED;
		}
	}

	/**
	 * Builds a playlist from parallel track arrays: file, title, description and type
	 * (AudioItem.TYPE_*) of each track. The tracks of an id "folder/name" play from that asset
	 * folder.
	 */
	static class Expander
	{
		enum Mode { READY, RUNNING, DONE, CANCELLED }

		volatile Mode mode = Mode.READY;
		String playlistId;
		String name;
		String description;
		String author;
		String category;
		String notes;
		String className;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		Expander(String id, String name)
		{
			playlistId = id;
			this.name = name;
		}

		void cancel()
		{
			mode = Mode.CANCELLED;
		}

		boolean isCancelled()
		{
			return mode == Mode.CANCELLED;
		}

		Expander build(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * @return the playlist, or null once cancelled
		 */
		Playlist create()
		{
			if (isCancelled())
				return null;
			mode = Mode.RUNNING;
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.notes = notes;
			playlist.className = className;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.folder = (playlistId != null && playlistId.contains("/") ? playlistId.substring(0, playlistId.indexOf('/')) : playlistId);
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (isCancelled())
					return null;
				playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
			}
			playlist.setCurrentIndex(0);
			if (isCancelled())
				return null;
			mode = Mode.DONE;
			return playlist;
		}
	}

	/**
	 * The Expander as a screen uses it, with the tracks set beforehand.
	 */
	static final class PlaylistExpander extends Expander
	{
		enum PlaylistExpanderMode { RESOURCES }

		PlaylistExpanderMode expanderMode = PlaylistExpanderMode.RESOURCES;

		PlaylistExpander(Context context)
		{
			super(null, null);
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			build(files, titles, descriptions, types);
		}

		Playlist build()
		{
			return create();
		}
	}
}
