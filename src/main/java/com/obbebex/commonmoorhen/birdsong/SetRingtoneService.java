/*
 * Runs each intent on the IntentService worker thread. It reads the track, its asset folder and
 * the sound type from extras, then copies the track into shared storage. It then registers the
 * copy with the media store and sets it as the default sound for that type. From Android Q on, the
 * entry is inserted first and written through the resolver; earlier versions write a file in the
 * public directory and insert its path. Each intent ends with exactly one broadcast, RINGTONE_SET
 * or ERROR.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared folder for its kind of sound, registers it with the media store as
 * that kind and makes it the default sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra names and broadcast actions all share this prefix.
	 */
	private static final String PREFIX = "com.obbebex.commonmoorhen.birdsong.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the type is the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try
		{
			// Any type other than alarm or notification is copied into the Ringtones folder.
			String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			// The copy keeps only the last path segment of the track URL, so "calls/moorhen.mp3"
			// is stored as "moorhen.mp3".
			String name = new File(item.url).getName();
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is chosen by a case-sensitive suffix, and anything other than .mp3 or
			// .ogg is labelled WAV.
			values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "audio/x-wav");
			// Only the flag matching the requested type is set true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			OutputStream copy;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Shared storage is written through the media store.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A failed insert leaves copy null, which is then reported as an error.
				copy = (uri == null ? null : resolver.openOutputStream(uri));
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// If the folder can't be made, opening the file below throws an IOException, which
				// is reported as ERROR.
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				copy = new FileOutputStream(file);
			}
			if (copy == null)
				throw new IOException("The media store did not take " + name);
			// Asset tracks are opened relative to the given folder, and other tracks as file
			// paths. Both streams close when the copy ends.
			try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder)) : new FileInputStream(item.url);
					OutputStream out = copy)
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			// The default is set only after the copy has completed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e)
		{
			// Catching runtime failures as well means a broken extra still yields an ERROR
			// broadcast instead of no reply.
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Naming the package keeps the result broadcast inside this app.
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}
}
