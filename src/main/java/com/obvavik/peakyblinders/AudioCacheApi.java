/*
 * Declares what a bound client may do with the audio cache: read and set one item's cached flag,
 * status, size and path by its url, look up the cache folder, and start downloads and deletions.
 * The client gets this object from the service's ServiceBinder after binding. It hears of status
 * changes through the StatusListener it sets.
 */
package com.obvavik.peakyblinders;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client uses it; {@link AudioCacheService} implements it and hands
 * itself on through its {@link ServiceBinder}.
 */
public interface AudioCacheApi {
	void setItemCached(String url, boolean cached);

	void setItemStatus(String url, CacheItem.CacheStatus status);

	void setItemSize(String url, int size);

	void setItemStatusAt(String url, int startProgress, CacheItem.CacheStatus status);

	CacheItem getItem(String url);

	boolean hasItem(String url);

	boolean isCached(String url);

	String getItemPath(String url);

	String getItemFilename(String url);

	String getCacheDirectory();

	/**
	 * Downloads the url's file into the cache, keeping a cached copy.
	 */
	boolean queueDownload(String url);

	/**
	 * Downloads the url's file into the cache.
	 *
	 * @param overwrite whether a cached copy is downloaded again
	 * @param auto      whether the autoplay intent is sent when the file is downloaded
	 * @param autoplay  the intent to send, or null
	 * @return false when the url is empty, there is no map or no connection
	 */
	boolean download(String url, boolean overwrite, boolean auto, PendingIntent autoplay);

	/**
	 * Deletes the url's cached file.
	 *
	 * @return false when nothing is cached for the url or there is no connection
	 */
	boolean deleteItem(String url);

	/**
	 * Sets the listener told every status change of the current map, or null for none.
	 */
	void setStatusListener(StatusListener listener);
}
