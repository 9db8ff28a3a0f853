package com.obbebex.commonmoorhen.birdsong;

/**
 * The tags a track's file carries.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
