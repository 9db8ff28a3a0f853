package com.obbebex.commonmoorhen.birdsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a file path or web address.
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	FileMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (urls[0].matches("(?i)https?://.+"))
				retriever.setDataSource(urls[0], new HashMap<String, String>());
			else
				retriever.setDataSource(urls[0]);
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}

	/**
	 * Artist, album and year, each "" when the file has no such tag.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
