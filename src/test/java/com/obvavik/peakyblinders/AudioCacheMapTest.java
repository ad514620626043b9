/*
 * Checks three rules of AudioCacheMap: least-recently-used eviction with file deletion, createPath
 * avoiding taken names, and load telling a missing file from a broken one.
 */
package com.obvavik.peakyblinders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the audio cache map that the cache's jobs rest on.
 */
public class AudioCacheMapTest extends HostTest {
	@Test
	public void pastItsCapacityTheLeastRecentlyUsedItemIsDroppedAndItsFileDeleted() throws Exception {
		List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (url, path, done) -> deleted.add(url + " " + done));
		File file = new File(app.getFilesDir(), "a.mp3");
		Files.write(file.toPath(), new byte[]{1});
		map.setPath("a", file.getPath());
		map.setCached("a", true);
		map.setStatus("b", CacheItem.CacheStatus.READY);
		// Reading a makes it the most recently used, so b becomes the eldest.
		assertTrue(map.isCached("a"));
		// Size 3 passes capacity 2: b is dropped, and since it is uncached no deletion is
		// reported.
		map.setStatus("c", CacheItem.CacheStatus.READY);
		assertFalse(map.contains("b"));
		assertEquals(Collections.emptyList(), deleted);
		// Now a is the eldest; it is cached, so its file is deleted and the listener gets "a
		// true".
		map.setStatus("d", CacheItem.CacheStatus.READY);
		assertFalse(map.contains("a"));
		assertEquals(Arrays.asList("a true"), deleted);
		assertFalse(file.exists());
	}

	@Test
	public void aNewPathIsTakenByNoFileAndNoOtherItem() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		String first = map.createPath("http://one/track.mp3");
		assertEquals(new File(map.getDirectory(), "track.mp3").getPath(), first);
		map.setPath("http://one/track.mp3", first);
		// first is now an item's path, so the same name gives a numbered one.
		String second = map.createPath("http://two/track.mp3");
		assertNotEquals(first, second);
		new File(map.getDirectory()).mkdirs();
		// The second path now has a file, so the third must avoid both the file and the first
		// item's path.
		Files.write(new File(second).toPath(), new byte[]{1});
		String third = map.createPath("http://three/track.mp3");
		assertNotEquals(first, third);
		assertNotEquals(second, third);
	}

	@Test
	public void aMissingOrUnreadableFileIsAnError() throws Exception {
		try {
			AudioCacheMap.load(app, "absent");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// A file that isn't JSON must fail as a plain IOException, not FileNotFoundException.
		Files.write(app.getFileStreamPath("broken").toPath(), "not a map".getBytes());
		try {
			AudioCacheMap.load(app, "broken");
			fail();
		} catch (IOException expected) {
			assertFalse(expected instanceof FileNotFoundException);
		}
	}
}
