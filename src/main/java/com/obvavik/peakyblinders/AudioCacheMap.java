/*
 * Keeps each url's CacheItem in an access-ordered LinkedHashMap, so the eviction hook can drop the
 * least recently used item once the size passes capacity. Setters go through item(), which adds a
 * missing url, so setting any field may evict another item. Field access is synchronized on the
 * map, listeners run outside the lock, and load and save move the map to and from JSON.
 */
package com.obvavik.peakyblinders;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each url to its {@link CacheItem}. It holds at most its capacity of items: past it, the
 * least recently used item is dropped, and its file, when cached, is deleted and reported to the
 * {@link DeleteResultListener}. The map is saved to an app file as JSON.
 */
public class AudioCacheMap {

	/**
	 * Told the outcome of deleting the file of a dropped item.
	 */
	public interface DeleteResultListener {
		void onDeleteResult(String url, String path, boolean deleted);
	}

	/** The map that stands for no map. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Not final, so it can be replaced after construction; the eviction hook reads it on each
	 * drop.
	 */
	DeleteResultListener deleteListener;
	StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// true selects access order: get and put move an entry to the newest end, so the eldest
		// entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after a new key is put. With capacity 2, items a and b, and a read since,
				// putting c gives size 3 > 2 and eldest b, so b is dropped.
				boolean drop = size() > AudioCacheMap.this.capacity;
				// Only a cached item has a file to delete; an uncached one is dropped with no
				// listener call.
				if (drop && eldest.getValue().cached) {
					String path = eldest.getValue().path;
					// This runs inside put, so while the caller holds the map's lock.
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
					}
				}
				return drop;
			}
		};
	}

	/** Gets the url's item, adding it when the map has none. */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = CacheItem.empty();
			items.put(url, item);
		}
		return item;
	}

	public final synchronized boolean contains(String url) {
		// containsKey does not count as a use, so it leaves the eviction order as it is.
		return items.containsKey(url);
	}

	/**
	 * @return the url's item, or an empty one when the map has none
	 */
	public final synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The empty item is not stored, so an unknown url adds or evicts nothing; for a known url
		// the get counts as a use.
		return item != null ? item : CacheItem.empty();
	}

	public final synchronized boolean isCached(String url) {
		return getItem(url).cached;
	}

	public final synchronized void setCached(String url, boolean cached) {
		item(url).cached = cached;
	}

	/**
	 * Sets the url's status and tells the status listener.
	 */
	public final void setStatus(String url, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(url).status = status;
		}
		// The listener runs after the lock is released, so it may call back into the map without
		// holding its monitor.
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	/**
	 * Sets the url's status and the progress its download starts from.
	 */
	public final void setStatusAt(String url, int startProgress, CacheItem.CacheStatus status) {
		synchronized (this) {
			// startProgress is set before the status is announced, so a listener that reads the
			// item already sees it.
			item(url).startProgress = startProgress;
		}
		setStatus(url, status);
	}

	public final synchronized void setSize(String url, int size) {
		item(url).size = size;
	}

	public final synchronized String getPath(String url) {
		return getItem(url).path;
	}

	public final synchronized void setPath(String url, String path) {
		item(url).path = path;
	}

	/**
	 * Makes a path for the url's file in the cache folder, named after the url, that no file and
	 * no other item has yet.
	 */
	public final synchronized String createPath(String url) {
		String name = URLUtil.guessFileName(url, null, null);
		File file = new File(getDirectory(), name);
		// Numbered names are tried until one is free: track.mp3, then 1_track.mp3, 2_track.mp3 and
		// so on. A path already given to an item counts as taken even with no file yet.
		for (int i = 1; file.exists() || holdsPath(file.getPath()); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * The caller must hold the map's lock, as createPath does, so items can't change during the
	 * scan.
	 */
	private boolean holdsPath(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the name of the url's file, or "" when it has no path
	 */
	public final synchronized String getFilename(String url) {
		return new File(getPath(url)).getName();
	}

	/**
	 * @return the audio cache folder in the app's files
	 */
	public final String getDirectory() {
		// Reads the static application context, so it needs AndromoApplication created; the folder
		// is not made here.
		return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * Adds the items of the given map, which is the newer one: its items replace those of this
	 * map under the same url.
	 */
	public final void mergeFrom(AudioCacheMap newer) {
		Map<String, CacheItem> newerItems;
		// The newer map is copied under its own lock and merged under this one, so the two locks
		// are never held together and two maps merging into each other cannot deadlock.
		synchronized (newer) {
			newerItems = new LinkedHashMap<>(newer.items);
		}
		synchronized (this) {
			// putAll shares the newer map's item objects and may evict this map's least recently
			// used items, deleting their files.
			items.putAll(newerItems);
		}
	}

	/**
	 * Writes the map to the app file of the given name.
	 */
	final void save(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// The entries become JSON under the lock, so iteration sees no concurrent change; the
			// file is written afterwards.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
							.put("url", entry.getKey())
							.put("cached", item.cached)
							.put("status", item.status.name())
							.put("path", item.path)
							.put("size", item.size)
							.put("startProgress", item.startProgress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads a map from the app file of the given name.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		final String text;
		// A missing file makes openFileInput throw FileNotFoundException, passed on unwrapped so
		// callers can tell it apart.
		try (InputStream in = context.openFileInput(filename)) {
			text = readText(in);
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = map.item(object.getString("url"));
				item.cached = object.getBoolean("cached");
				// An unknown status name makes valueOf throw IllegalArgumentException, rethrown as
				// IOException like bad JSON.
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				item.path = object.getString("path");
				item.size = object.getInt("size");
				item.startProgress = object.getInt("startProgress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Reads the stream to its end as UTF-8 text.
	 */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The stream is read to its end but not closed; the caller owns it.
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
