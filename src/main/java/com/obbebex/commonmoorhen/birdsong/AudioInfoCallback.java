/*
 * Handles a track-info result by closing the getting-track-info dialog and clearing the pending
 * task and item. It copies the item's title and description, plus any artist, album and year, into
 * the activity's fields. It then resets the scroll and opens the track info dialog.
 */
package com.obbebex.commonmoorhen.birdsong;

final class AudioInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio199276 audio;

	AudioInfoCallback(Audio199276 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(Audio199276.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(Audio199276.DIALOG_TRACK_INFO);
	}
}
