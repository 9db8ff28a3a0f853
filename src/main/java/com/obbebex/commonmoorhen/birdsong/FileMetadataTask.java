package com.obbebex.commonmoorhen.birdsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a file path or web address, or of an asset file descriptor (which
 * it closes).
 */
class FileMetadataTask extends MetadataTask<Object, TrackInfo>
{
	private final TrackInfoListener listener;

	FileMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (sources[0] instanceof AssetFileDescriptor)
			{
				try (AssetFileDescriptor descriptor = (AssetFileDescriptor) sources[0])
				{
					retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			}
			else if (((String) sources[0]).matches("(?i)https?://.+"))
				retriever.setDataSource((String) sources[0], new HashMap<String, String>());
			else
				retriever.setDataSource((String) sources[0]);
			return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		}
		catch (IOException | RuntimeException e)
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
	 * The tag's value, or "" when the file has none.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
