package com.obbebex.commonmoorhen.birdsong;

/**
 * Fetches a live stream's statistics. A page that can't be had or read is reported to onError,
 * and the track info then goes on with empty statistics.
 */
final class UrlMetadataTask extends MetadataTask<String, Object>
{
	private final MetadataFetcher.AudioCallback callback;
	private String streamUrl;

	UrlMetadataTask(MetadataFetcher.AudioCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		streamUrl = urls[0];
		try
		{
			return MetadataFetcher.fetch(streamUrl);
		}
		catch (MetadataFetcher.FetchException e)
		{
			return e.code;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result instanceof TrackMetadata)
			callback.onMetadata((TrackMetadata) result);
		else
		{
			callback.onError(streamUrl, (Integer) result);
			callback.onMetadata(TrackMetadata.empty());
		}
	}
}
