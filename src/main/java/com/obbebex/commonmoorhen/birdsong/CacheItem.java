/*
 * Mutable cache state for one source address, held and serialised by AudioCacheMap.
 */
package com.obbebex.commonmoorhen.birdsong;

/**
 * The state of one track's cached copy.
 */
final class CacheItem
{
	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	private static final CacheItem EMPTY = new CacheItem();

	String path = "";
	Status status = Status.NONE;
	boolean ready;
	int priority;
	/**
	 * Stays -1 until setStatusAt gives the item a place.
	 */
	int index = -1;

	static CacheItem empty()
	{
		return EMPTY;
	}
}
