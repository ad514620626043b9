package com.obvavik.peakyblinders;

/**
 * Told each status change of an audio cache item.
 */
public interface StatusListener {
	/**
	 * @param key    the url of the item
	 * @param status its new status
	 */
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
