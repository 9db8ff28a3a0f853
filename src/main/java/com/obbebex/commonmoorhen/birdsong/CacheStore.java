package com.obbebex.commonmoorhen.birdsong;

/**
 * Downloaded copies of tracks, each kept under its source address ("from").
 */
interface CacheStore
{
	interface CacheListener
	{
		void onStatusChanged(String fileName, CacheItem.Status status);
	}

	CacheItem getItem(String from);

	String getCacheDirectory();

	String getPath(String from);

	String getFileName(String from);

	/** A path in the cache directory for the copy of from. */
	String generatePath(String from);

	/** True when the copy of from is on hand. */
	boolean isCached(String from);

	boolean contains(String from);

	CacheItem.Status getStatus(String from);

	void setListener(CacheListener listener);

	void setPath(String from, String path);

	/** Sets the status, adding an item for from if there is none. */
	void setStatus(String from, CacheItem.Status status);

	/** Sets the status and the item's place in its playlist. */
	void setStatusAt(String from, int index, CacheItem.Status status);

	void setPriority(String from, int priority);

	void setReady(String from, boolean isReady);
}
