package com.obbebex.commonmoorhen.birdsong;

/**
 * Reads a bundled clip's tags from its asset file descriptor, which it closes.
 */
final class AssetMetadataTask extends FileMetadataTask
{
	AssetMetadataTask(TrackInfoListener listener)
	{
		super(listener);
	}
}
