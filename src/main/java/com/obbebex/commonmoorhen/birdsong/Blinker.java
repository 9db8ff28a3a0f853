package com.obbebex.commonmoorhen.birdsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable over and over, delayMillis apart, while scheduled. The caller posts
 * blinkRunnable and sets scheduled; clearing scheduled or removing the callback stops it.
 */
final class Blinker
{
	boolean scheduled;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delayMillis = 500;
	final Runnable blinkRunnable;

	Blinker(final Runnable runnable)
	{
		blinkRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (scheduled)
				{
					runnable.run();
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
