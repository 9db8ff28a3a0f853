package com.obbebex.commonmoorhen.birdsong;

/**
 * Application-wide singleton, created when AndromoApplication starts.
 */
final class StartupService
{
	static final class Holder
	{
		static final StartupService INSTANCE = new StartupService();
	}
}
