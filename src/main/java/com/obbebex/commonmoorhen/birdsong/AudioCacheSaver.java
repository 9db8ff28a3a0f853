/*
 * Saves a parcelled cache map to private app storage on the IntentService worker thread. It then
 * broadcasts the result to this package only, with FILENAME echoed back.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map in AUDIO_CACHE to the app's file FILENAME; broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.obbebex.commonmoorhen.birdsong.extra.AUDIO_CACHE");
		String result = "SAVED";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE))))
		{
			map.write(out);
		}
		catch (IOException | RuntimeException e)
		{
			// A missing map extra throws a NullPointerException at write(), which lands here and
			// is reported as ERROR, the same as an I/O failure.
			result = "ERROR";
		}
		// The result word becomes the action's last segment, for example
		// ...AudioCacheSaver.broadcast.SAVED.
		Intent broadcast = new Intent("com.obbebex.commonmoorhen.birdsong.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
