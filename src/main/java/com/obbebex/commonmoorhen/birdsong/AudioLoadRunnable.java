package com.obbebex.commonmoorhen.birdsong;

final class AudioLoadRunnable implements Runnable
{
	final AudioItem item;
	final Audio199276 audio;

	AudioLoadRunnable(Audio199276 audio, AudioItem audio199276Item)
	{
		this.audio = audio;
		item = audio199276Item;
	}

	/**
	 * Shows the track dialog from the item alone; artist, album, year and shoutcast stay blank.
	 */
	public final void run()
	{
		audio.removeDialog(3);
		Audio199276.access$5000(audio);
		Audio199276.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio199276.access$4800(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
