package com.obvavik.peakyblinders;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} registered under FILENAME to the app file of that name on a
 * background thread and broadcasts SAVED, ERROR or CANCELLED with FILENAME. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService in the foreground, on the audio cache's
	 * notification channel.
	 */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		startForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.obvavik.peakyblinders.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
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
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obvavik.peakyblinders.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
