package com.obbebex.commonmoorhen.birdsong;

/**
 * Application-wide singleton, created when AndromoApplication starts.
 */
final class StartupHelper
{
	static final class Holder
	{
		static final StartupHelper INSTANCE = new StartupHelper();
	}
}
