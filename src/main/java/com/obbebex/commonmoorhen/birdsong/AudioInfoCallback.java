package com.obbebex.commonmoorhen.birdsong;

final class AudioInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio199276 audio;

	AudioInfoCallback(Audio199276 audio, AudioItem audio199276Item)
	{
		this.audio = audio;
		item = audio199276Item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		audio.removeDialog(3);
		Audio199276.access$5000(audio);
		audio.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year blank.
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
		Audio199276.access$4800(audio);
		audio.showingTrackInfo = true;
		Audio199276.access$5200(audio);
		audio.showDialog(2);
	}
}
