/*
 * Copies an HTTP resource to a local path on the IntentService worker thread, one request after
 * another. It streams into a .part file that is renamed into place only when complete.
 * Cancellation is shared through a synchronized set: onStartCommand adds a source address, and the
 * copy loop checks for it between chunks. Each outcome is broadcast to this package with the
 * source, target and autoplay flag echoed back.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, broadcasting DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.obbebex.commonmoorhen.birdsong.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";

	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is taken here, on the main thread, so it reaches a download that is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A CANCEL intent never reaches onHandleIntent, so it does not wait in the queue
			// behind the running download.
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		File target = new File(to);
		// Clears any cancel recorded before this download began, so only a cancel that arrives
		// from here on stops it.
		cancelled.remove(from);
		// An existing target counts as done unless OVERWRITE is set, and is reported DOWNLOADED
		// without touching the network.
		if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
		{
			broadcast("DOWNLOADED", from, to, autoplay, null);
			return;
		}
		broadcast("DOWNLOADING", from, to, autoplay, null);
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status other than 200 becomes an IOException and is therefore reported as ERROR.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + from);
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
			// the refused list must hold lowercase types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type + " for " + from);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					// Cancellation is checked after each read of up to 8192 bytes; remove consumes
					// the mark, so it acts once.
					if (cancelled.remove(from))
					{
						out.close();
						part.delete();
						broadcast("CANCELLED", from, to, autoplay, null);
						return;
					}
					out.write(buffer, 0, n);
				}
			}
			// The target is created only by this rename, after the whole body has been written.
			if (!part.renameTo(target))
				throw new IOException("Unable to write " + to);
			broadcast("DOWNLOADED", from, to, autoplay, null);
		}
		catch (IOException e)
		{
			// The partial file is removed, and the exception's message travels in ERROR_MESSAGE.
			part.delete();
			broadcast("ERROR", from, to, autoplay, e.getMessage());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcast(String what, String from, String to, boolean autoplay, String errorMessage)
	{
		Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(EXTRA_FROM_URI, from);
		broadcast.putExtra(EXTRA_TO_PATH, to);
		broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
		if (errorMessage != null)
			broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcast);
	}
}
