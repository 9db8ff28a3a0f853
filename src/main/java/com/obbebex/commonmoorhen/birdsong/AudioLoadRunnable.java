/*
 * Opens the activity's track info dialog with only the item's title and description, blanking
 * artist, album, year and the shoutcast field. It reaches the same state as AudioInfoCallback does
 * for a null result.
 */
package com.obbebex.commonmoorhen.birdsong;

final class AudioLoadRunnable implements Runnable
{
	final AudioItem item;
	final Audio199276 audio;

	AudioLoadRunnable(Audio199276 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void run()
	{
		audio.removeDialog(Audio199276.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio199276.DIALOG_TRACK_INFO);
	}
}
