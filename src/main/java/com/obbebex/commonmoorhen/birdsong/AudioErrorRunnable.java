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
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
