/*
 * Shared base of the loader, saver and updater: each runs its intents one at a time on
 * IntentService's worker thread and reports through LocalBroadcastManager.
 */
package com.obvavik.peakyblinders;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's background services: each handles its intents on a worker thread
 * and tells AudioCacheService the outcome by local broadcast. A service that the system stops
 * mid-work counts as cancelled. One started with startForegroundService puts itself in the
 * foreground, on the audio cache's notification channel, as Android requires.
 */
abstract class AudioCacheWorker extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private final boolean foreground;
	/**
	 * Written by onDestroy on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	volatile boolean cancelled;

	AudioCacheWorker(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, so broadcast works only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (foreground) {
			startForeground(R.id.audio_cache_notification,
					new NotificationCompat.Builder(this, "audio_cache")
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.build());
		}
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, which stops the worker's looper, so the running job sees the
		// flag when it next checks.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Sends the broadcast with the default category.
	 */
	final void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
