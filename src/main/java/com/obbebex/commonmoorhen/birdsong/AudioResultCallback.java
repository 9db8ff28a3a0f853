package com.obbebex.commonmoorhen.birdsong;

final class AudioResultCallback implements MetadataFetcher.AudioCallback
{
	final AudioItem item;
	final Audio199276 audio;

	AudioResultCallback(Audio199276 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code)
		{
		// Only an unreadable or unreachable status page keeps the url in lastBadHtml; other codes are ignored.
		case MetadataFetcher.ERROR_UNREADABLE:
		case MetadataFetcher.ERROR_UNREACHABLE:
			audio.lastBadHtml = url;
			break;
		}
	}
}
