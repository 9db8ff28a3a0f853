/*
 * Loads the saved cache map on the IntentService worker thread and reports the outcome in a
 * broadcast limited to this app's package. The reply carries FILENAME back, so the receiver can
 * tell which file it concerns.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the app's file FILENAME; broadcasts LOADED with the map in
 * AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
		// The broadcast starts as ERROR and is switched to LOADED only after the whole map has
		// been read, so any failure on the way, including a bad status name, leaves it ERROR.
		Intent broadcast = new Intent("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.ERROR");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
		{
			AudioCacheMap map = AudioCacheMap.read(in);
			broadcast.setAction("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.obbebex.commonmoorhen.birdsong.extra.AUDIO_CACHE", map);
		}
		catch (IOException | RuntimeException e)
		{
			// Sent as ERROR
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
