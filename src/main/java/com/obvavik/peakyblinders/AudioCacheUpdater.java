/*
 * Marks a url as downloaded in the cache map named by AUDIO_CACHE_FILENAME and saves that map, all
 * on the worker thread. The registered map is used when there is one, so the change lands in the
 * map already in memory. With none registered, the saved file is loaded, changed and written back.
 * The autoplay extras pass through untouched and are sent only when the save worked.
 */
package com.obvavik.peakyblinders;

import android.content.Intent;
import android.os.Parcelable;

import java.io.IOException;

/**
 * Records a finished download in the {@link AudioCacheMap} of another cache file on a background
 * thread: the map registered under AUDIO_CACHE_FILENAME, else the one saved in that file. The map
 * is saved, and SAVED is broadcast with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR or
 * CANCELLED with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and broadcasts nothing.
		if (!"com.obvavik.peakyblinders.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.obvavik.peakyblinders.extra.KEY");
		final String path = intent.getStringExtra("com.obvavik.peakyblinders.extra.PATH");
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					// A missing file makes load throw FileNotFoundException, caught below as an
					// IOException, so it reports ERROR.
					map = AudioCacheMap.load(this, filename);
				}
				// Each setter goes through AudioCacheMap.item(), so a key not yet in the map is
				// added, and setStatus tells the map's status listener.
				map.setCached(key, true);
				map.setPath(key, path);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.obvavik.peakyblinders.AudioCacheUpdater.broadcast." + result);
		broadcast.putExtra("com.obvavik.peakyblinders.extra.KEY", key);
		if ("SAVED".equals(result)) {
			broadcast.putExtra("com.obvavik.peakyblinders.extra.PATH", path);
			broadcast.putExtra("com.obvavik.peakyblinders.extra.AUTOPLAY",
					intent.getBooleanExtra("com.obvavik.peakyblinders.extra.AUTOPLAY", false));
			// The cast picks putExtra's Parcelable overload for the generic getParcelableExtra
			// result; a missing extra is put as null.
			broadcast.putExtra("com.obvavik.peakyblinders.extra.AUTOPLAY_INTENT",
					(Parcelable) intent.getParcelableExtra("com.obvavik.peakyblinders.extra.AUTOPLAY_INTENT"));
		}
		broadcast(broadcast);
	}
}
