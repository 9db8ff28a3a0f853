/*
 * Fetches a stream server's status page from the stream URL's host and turns its body into a
 * TrackMetadata. fetch reads the whole response as UTF-8 and hands it to parse. Any I/O failure
 * becomes a FetchException with ERROR_UNREACHABLE, and parse reports a missing body or a
 * non-numeric count as ERROR_UNREADABLE. AudioCallback receives either the result or the error
 * code.
 */
package com.obbebex.commonmoorhen.birdsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's statistics from its server's status page, /7.html, whose body holds
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the title may itself hold commas).
 */
final class MetadataFetcher
{
	/** The status page can't be had. */
	static final int ERROR_UNREACHABLE = -1;
	/** The status page was had but can't be read. */
	static final int ERROR_UNREADABLE = -3;

	interface AudioCallback
	{
		void onMetadata(TrackMetadata metadata);

		void onError(String url, int code);
	}

	static final class FetchException extends Exception
	{
		final int code;

		FetchException(int code)
		{
			this.code = code;
		}
	}

	static TrackMetadata fetch(String streamUrl) throws FetchException
	{
		String page;
		try
		{
			URL url = new URL(streamUrl);
			HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
			// Such servers answer browsers with the page and players with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A server that never answers times out here and ends as ERROR_UNREACHABLE, because
			// the timeout surfaces as an IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads the body in 4 KB chunks until the end of the stream.
				for (int n; (n = in.read(buffer)) != -1; )
					body.write(buffer, 0, n);
				page = new String(body.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				// The connection is dropped whether or not reading succeeded.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// A malformed stream URL is also an IOException, so it counts as unreachable too.
			throw new FetchException(ERROR_UNREACHABLE);
		}
		return parse(page);
	}

	static TrackMetadata parse(String page) throws FetchException
	{
		int start = page.toLowerCase().indexOf("<body>");
		int end = page.toLowerCase().indexOf("</body>");
		// The body tags are searched case-insensitively. When only </body> is missing, end is -1
		// and falls below start, so that case is rejected here as well.
		if (start == -1 || end < start)
			throw new FetchException(ERROR_UNREADABLE);
		// Adding 6 skips the "<body>" tag. The limit of 7 keeps any later commas in the title:
		// "5,1,9,100,4,128,A, B" gives the title "A, B".
		String[] fields = page.substring(start + 6, end).split(",", 7);
		if (fields.length < 7)
			throw new FetchException(ERROR_UNREADABLE);
		TrackMetadata metadata = new TrackMetadata();
		try
		{
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			// The second field, streamstatus, is stored as online.
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			throw new FetchException(ERROR_UNREADABLE);
		}
		// The title is only trimmed, so it may be empty.
		metadata.songTitle = fields[6].trim();
		return metadata;
	}
}
