package com.obbebex.commonmoorhen.birdsong;

import java.util.Locale;

final class TimeFormatter
{
	/**
	 * Milliseconds as m:ss; 0 or less gives "0:00".
	 */
	static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
