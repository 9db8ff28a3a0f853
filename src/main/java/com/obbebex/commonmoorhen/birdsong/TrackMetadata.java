/*
 * Holds a stream server's statistics as parse fills them; empty() always returns one shared
 * instance with zero counts and an empty title.
 */
package com.obbebex.commonmoorhen.birdsong;

/**
 * A live stream server's statistics.
 */
final class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static TrackMetadata empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}
}
