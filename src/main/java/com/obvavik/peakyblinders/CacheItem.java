/*
 * Plain mutable record of one url's cache state, which AudioCacheMap creates, changes and writes
 * to JSON.
 */
package com.obvavik.peakyblinders;

/**
 * One entry of an {@link AudioCacheMap}: whether the url's file is cached, where, how large it is
 * and how its download stands.
 */
public class CacheItem {

	/**
	 * Where an item's download stands.
	 */
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	boolean cached;
	CacheStatus status = CacheStatus.READY;
	/**
	 * Empty rather than null, so getFilename and save work on an item with no file.
	 */
	String path = "";
	int size;
	int startProgress;

	/**
	 * @return a new item that is not cached, READY, with no path
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
