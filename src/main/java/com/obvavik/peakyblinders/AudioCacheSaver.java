/*
 * Saves the map AudioCacheService has registered under FILENAME to the app file of the same name,
 * on the worker thread, and broadcasts the result as the last word of the action.
 */
package com.obvavik.peakyblinders;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} registered under FILENAME to the app file of that name on a
 * background thread and broadcasts SAVED, ERROR or CANCELLED with FILENAME. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends AudioCacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		// ERROR is the default, so a filename with no registered map, or a failed save, reports
		// ERROR.
		String result = "ERROR";
		// Set when the service was destroyed; the check comes before save, so a cancelled job
		// writes nothing.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.obvavik.peakyblinders.AudioCacheSaver.broadcast." + result);
		broadcast.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
		broadcast(broadcast);
	}
}
