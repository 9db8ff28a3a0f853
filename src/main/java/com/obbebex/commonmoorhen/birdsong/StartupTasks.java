package com.obbebex.commonmoorhen.birdsong;

/**
 * Work done once while the application starts.
 */
final class StartupTasks
{
	static void run()
	{
		// The shuffle order's random source is made up front.
		Playlist.prepare();
	}
}
