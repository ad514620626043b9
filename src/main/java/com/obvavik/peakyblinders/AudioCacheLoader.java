/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome by a local
 * broadcast whose action ends in the result word. The map is registered only when the load
 * succeeded and the service was not destroyed meanwhile.
 */
package com.obvavik.peakyblinders;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved {@link AudioCacheMap} from the app file named by FILENAME on a background thread,
 * registers it with {@link AudioCacheService#registerCache(String, AudioCacheMap)} and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends AudioCacheWorker {
	public AudioCacheLoader() {
		// false: the loader stays a background service and never calls startForeground.
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			// The load may outlast the service; onDestroy sets cancelled, and a cancelled load is
			// not registered.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it is caught first to report a missing
			// file apart from an unreadable one.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.obvavik.peakyblinders.AudioCacheLoader.broadcast." + result);
		broadcast.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
		broadcast.putExtra("com.obvavik.peakyblinders.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.obvavik.peakyblinders.extra.MERGE_AND_DELETE", false));
		broadcast(broadcast);
	}
}
