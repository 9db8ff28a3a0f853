package com.obbebex.commonmoorhen.birdsong;

final class AudioResultCallback implements MetadataFetcher.AudioCallback
{
	final AudioItem item;
	final Audio199276 audio;

	AudioResultCallback(Audio199276 audio, AudioItem audio199276)
	{
		this.audio = audio;
		item = audio199276;
	}

	@Override
	public final void onMetadata(TrackMetadata value) {
		Audio199276.access$3000(audio, item, value);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i)
		{
		// Only codes -1 and -3 keep the message in lastBadHtml; other codes are ignored.
		case -3: 
		case -1: 
			audio.lastBadHtml = s;
			break;
		}
	}
}
