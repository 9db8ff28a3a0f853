package com.obbebex.commonmoorhen.birdsong;

interface TrackInfoListener
{
	/**
	 * @param info the track's tags, or null when they could not be read
	 */
	void onTrackInfo(TrackInfo info);
}
