/*
 * Drives AudioCacheService by calling onStartCommand and its public methods directly, then checks
 * the broadcasts, notifications, item statuses and saved map files that follow. The service hands
 * its work to other services, and those run only when await runs the services started so far. Each
 * test can therefore look at the state between queuing a job and running it. Every test starts
 * with a fresh service from startService, with the broadcasts of both the cache and the downloader
 * recorded.
 */
package com.obvavik.peakyblinders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache's jobs, through AudioCacheService and the services it starts.
 */
public class AudioCacheServiceTest extends HostTest {
	private static final String BROADCAST = "com.obvavik.peakyblinders.AudioCache.broadcast.";
	private static final String EXTRA = "com.obvavik.peakyblinders.extra.";
	private AudioCacheService service;

	@Before
	public void startService() {
		// Listening starts before START is sent, so nothing the service broadcasts from its first
		// command can be missed.
		listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
				BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
				"com.obvavik.peakyblinders.FileDownloader.broadcast.PROGRESS");
		// get() keeps the service instance itself, so the tests call its methods and
		// onStartCommand directly rather than through the controller.
		service = start(AudioCacheService.class, new Intent("com.obvavik.peakyblinders.AudioCache.action.START")).get();
	}

	/** Sends the service an action with string extras given as name, value pairs. */
	private void command(String action, String... extras) {
		Intent intent = new Intent("com.obvavik.peakyblinders.AudioCache.action." + action);
		// Extras come as name, value pairs, and each name gets the shared EXTRA prefix. For
		// example, command("DOWNLOAD", "FROM_URI", url) puts a single extra, EXTRA + "FROM_URI".
		// An odd count reads past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(EXTRA + extras[i], extras[i + 1]);
		}
		// Start id 2 follows the 1 that start() used. Any service this command starts waits until
		// the next await runs it.
		service.onStartCommand(intent, 0, 2);
	}

	/** Makes the named cache file current; it has not been saved yet, so loading it is an error. */
	private void switchToNewCache(String filename) throws Exception {
		service.switchCache(filename, false);
		// Waiting for that ERROR uses up the failed load's broadcast, so a later await for ERROR
		// cannot pick it up by mistake.
		await(BROADCAST + "ERROR");
	}

	private String download(String name) throws Exception {
		// Ten zero bytes with no gate, so the download finishes within a single await.
		String url = serve("/" + name, "audio/mpeg", new byte[10]);
		command("DOWNLOAD", "FROM_URI", url);
		await(BROADCAST + "DOWNLOADED");
		return url;
	}

	@Test
	public void downloadStoresTheFileInTheCacheWithProgressAndSavesIt() throws Exception {
		switchToNewCache("downloads");
		// 3 MiB of sevens. With the gate, the server stops after HELD_AT bytes, so the download is
		// still running while its progress is checked.
		byte[] audio = new byte[3 * 1024 * 1024];
		Arrays.fill(audio, (byte) 7);
		CountDownLatch gate = new CountDownLatch(1);
		String url = serve("/song.mp3", "audio/mpeg", audio, gate);
		command("DOWNLOAD", "FROM_URI", url);
		// These are checked before any await. The command alone has put the service in the
		// foreground and marked the item QUEUED, because the downloader has not run yet.
		assertEquals("Downloading", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url).status);
		assertEquals(url, await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		// This await runs FileDownloader, which sends DOWNLOADING and then PROGRESS while the
		// answer is held back.
		await("com.obvavik.peakyblinders.FileDownloader.broadcast.PROGRESS");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		int bytes = progress.extras.getInt(Notification.EXTRA_PROGRESS);
		// The reported progress must fall between 2097152 bytes and HELD_AT, the most that the
		// held answer lets through.
		assertTrue(bytes >= 2097152 && bytes <= HELD_AT);
		assertEquals("song.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
		// Opening the gate lets the rest of the 3 MiB arrive so the download can finish.
		gate.countDown();

		String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		// The cached file is named after the last segment of the URL and sits in the cache
		// directory.
		assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
		assertEquals(path, service.getItemPath(url));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
		// A finished download also saves the current map under its cache file name, here
		// "downloads", and loading that file back confirms it.
		assertEquals("downloads", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(app, "downloads").isCached(url));

		// Asking again for a URL that is already cached starts no download: the service answers
		// ALREADY_IN_CACHE, marks the item READY and leaves the foreground.
		command("DOWNLOAD", "FROM_URI", url);
		assertEquals(url, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerEndsInError() throws Exception {
		String url = serve("/error.html", "text/html", "<html>not audio</html>".getBytes());
		command("DOWNLOAD", "FROM_URI", url);
		// The FILE extra of the ERROR broadcast carries text that names the rejected content type.
		assertTrue(await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
		assertFalse(service.isCached(url));
		// The item still has a path after the error, but no file exists there.
		assertFalse(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = download("old.mp3");
		File file = new File(service.getItemPath(url));
		command("DELETE", "FROM_URI", url);
		// DELETED names the removed file by its path.
		assertEquals(file.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));

		// a delete that ends after the service is destroyed is still reported
		url = download("older.mp3");
		command("DELETE", "FROM_URI", url);
		// onDestroy comes before the await that runs the deleting work, so the DELETED broadcast
		// must not depend on the service still being alive.
		service.onDestroy();
		assertEquals(url, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
		service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);
		// Marking an item has changed the map, so a plain save writes it to a new file named
		// "saved".
		command("SAVE_CACHE", "FILENAME", "saved");
		assertEquals("saved", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.load(app, "saved").getItem("http://host/a.mp3").status);

		Intent onlyIfChanged = new Intent("com.obvavik.peakyblinders.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(onlyIfChanged, 0, 3);
		// No change has been made since the last save, so ONLY_IF_CHANGED starts nothing and no
		// service is waiting to run.
		assertNull(shadowOf(app).getNextStartedService());
		// The pauses put time between each save and the change that follows it.
		Thread.sleep(2);
		service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.ERROR);
		// After a change, the same command queues a save, which runs only at the next await.
		service.onStartCommand(onlyIfChanged, 0, 4);
		Thread.sleep(2);
		// a change made after the save started is still unsaved when that save ends
		service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.READY);
		await(BROADCAST + "SAVED");
		// READY was set after the queued save had begun, so one more ONLY_IF_CHANGED save is still
		// due, and it writes READY, as the final load shows.
		service.onStartCommand(onlyIfChanged, 0, 5);
		await(BROADCAST + "SAVED");
		assertEquals(CacheItem.CacheStatus.READY, AudioCacheMap.load(app, "saved").getItem("http://host/a.mp3").status);
	}

	@Test
	public void switchingLoadsTheSavedMapAndKeepsChangesMadeWhileLoading() throws Exception {
		service.setItemStatus("http://host/saved.mp3", CacheItem.CacheStatus.READY);
		command("SAVE_CACHE", "FILENAME", "library");
		await(BROADCAST + "SAVED");
		AudioCacheService.registerCache("library", null);

		// The switch queues a load of "library". new.mp3 is added before that load runs, and both
		// items must be present after LOADED.
		service.switchCache("library", false);
		service.setItemStatus("http://host/new.mp3", CacheItem.CacheStatus.QUEUED);
		assertEquals("library", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasItem("http://host/saved.mp3"));
		assertTrue(service.hasItem("http://host/new.mp3"));

		// LOAD_CACHE with no FILENAME reloads the current file, and the item added during the
		// switch is still there afterwards.
		command("LOAD_CACHE");
		await(BROADCAST + "LOADED");
		assertTrue(service.hasItem("http://host/new.mp3"));
	}

	@Test
	public void aMergeLoadMovesAnotherFileIntoTheCurrentOne() throws Exception {
		service.setItemStatus("http://host/other.mp3", CacheItem.CacheStatus.READY);
		command("SAVE_CACHE", "FILENAME", "other");
		await(BROADCAST + "SAVED");
		// "other" is written while the first map is current; the service then moves to a new,
		// unsaved "current".
		switchToNewCache("current");
		service.setItemStatus("http://host/current.mp3", CacheItem.CacheStatus.READY);

		// AudioCacheLoader is started by hand with MERGE_AND_DELETE, so the items of "other" are
		// added to the current map.
		start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertEquals("other", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasItem("http://host/other.mp3"));
		assertTrue(service.hasItem("http://host/current.mp3"));
		// After the merge, no cache is registered under "other".
		assertNull(AudioCacheService.getCache("other"));
		File otherFile = app.getFileStreamPath("other");
		// The file may still exist when LOADED arrives, so the test polls up to 1000 times at 5
		// ms, about five seconds, before it fails.
		for (int i = 0; i < 1000 && otherFile.exists(); i++) {
			Thread.sleep(5);
		}
		assertFalse(otherFile.exists());
	}

	@Test
	public void aBoundClientDownloadsThroughTheApiAndHearsEachStatus() throws Exception {
		// onBind returns a ServiceBinder, and its service is the AudioCacheApi that bound clients
		// use.
		AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
		List<CacheItem.CacheStatus> statuses = new ArrayList<>();
		api.setStatusListener((key, status) -> statuses.add(status));
		String url = serve("/bound.mp3", "audio/mpeg", new byte[10]);
		assertTrue(api.queueDownload(url));
		await(BROADCAST + "DOWNLOADED");
		// Each step reaches the listener in order: QUEUED at once, then DOWNLOADING and DOWNLOADED
		// while the downloader runs.
		assertEquals(Arrays.asList(CacheItem.CacheStatus.QUEUED, CacheItem.CacheStatus.DOWNLOADING,
				CacheItem.CacheStatus.DOWNLOADED), statuses);
		assertTrue(api.isCached(url));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		switchToNewCache("first");
		String url = serve("/elsewhere.mp3", "audio/mpeg", new byte[10]);
		command("DOWNLOAD", "FROM_URI", url);
		// The switch comes after the download is queued but before await runs it. The result must
		// therefore be recorded in "first", where the job began, and not in "second", the current
		// map.
		service.switchCache("second", false);

		String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		AudioCacheMap first = AudioCacheMap.load(app, "first");
		assertTrue(first.isCached(url));
		assertEquals(path, first.getPath(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(url).status);
		assertFalse(service.hasItem(url));
	}
}
