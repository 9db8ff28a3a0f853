package com.obbebex.commonmoorhen.birdsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled clip's tags from its asset file descriptor, which it closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return FileMetadataTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				descriptors[0].close();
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
}
