/*
 * Runnable that closes the activity's getting-track-info dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable
{
	final Audio199276 audio;

	AudioErrorRunnable(Audio199276 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		audio.removeDialog(Audio199276.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
