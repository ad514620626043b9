/*
 * Starts FileDownloader itself with the same extras the cache gives it: a source URL, a
 * destination, an Accept header and a list of unacceptable MIME types. Each test serves a body
 * from the local HTTP server and follows the DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED broadcasts. The downloaded files sit under the app's files and cache directories and
 * are compared byte for byte with what was served.
 */
package com.obvavik.peakyblinders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * FileDownloader, started with the intent that AudioCacheService gives it.
 */
public class FileDownloaderTest extends HostTest {
	private static final String BROADCAST = "com.obvavik.peakyblinders.FileDownloader.broadcast.";
	private static final String EXTRA = "com.obvavik.peakyblinders.extra.";

	@Before
	public void listenToDownloads() {
		listen(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
				BROADCAST + "ERROR", BROADCAST + "CANCELLED");
	}

	/**
	 * TO_PATH may name a file or a folder. With a folder, the downloader takes the file name from
	 * the URL.
	 */
	private Intent downloadIntent(String url, File to) {
		return new Intent(app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TO_PATH", to.getPath())
				.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
	}

	private static byte[] audio(int size) {
		// Each byte holds its index modulo 256, so a shifted or dropped chunk makes the array
		// comparison fail.
		byte[] audio = new byte[size];
		for (int i = 0; i < size; i++) {
			audio[i] = (byte) i;
		}
		return audio;
	}

	@Test
	public void downloadsToAFileWithProgressAndToAFolder() throws Exception {
		// 3 MiB with no gate is enough for at least one PROGRESS report before the end.
		byte[] audio = audio(3 * 1024 * 1024);
		String url = serve("/tune.mp3", "audio/mpeg", audio);
		File file = new File(app.getFilesDir(), "saved.mp3");
		start(FileDownloader.class, downloadIntent(url, file));
		assertEquals(file.getPath(), await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		Intent progress = await(BROADCAST + "PROGRESS");
		long bytes = progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
		// The report lies at or past 2097152 bytes and before the end; TOTAL_BYTES equals the
		// length the server declared.
		assertTrue(bytes >= 2097152 && bytes < audio.length);
		assertEquals(audio.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		Intent downloaded = await(BROADCAST + "DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

		// Second run: with the cache directory as TO_PATH, the file is named tune.mp3 after the
		// URL.
		start(FileDownloader.class, downloadIntent(url, app.getCacheDir()));
		File guessed = new File(app.getCacheDir(), "tune.mp3");
		assertEquals(guessed.getPath(), await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(audio, Files.readAllBytes(guessed.toPath()));
	}

	@Test
	public void withoutOverwriteAnExistingFileIsKept() throws Exception {
		File file = new File(app.getFilesDir(), "kept.mp3");
		Files.write(file.toPath(), new byte[]{1, 2, 3});
		String url = serve("/kept.mp3", "audio/mpeg", audio(10));
		// With OVERWRITE false and a file already in place, DOWNLOADED is sent without
		// DOWNLOADING, and the old three bytes stay.
		start(FileDownloader.class, downloadIntent(url, file).putExtra(EXTRA + "OVERWRITE", false));
		assertEquals(file.getPath(), await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(wasReceived(BROADCAST + "DOWNLOADING"));
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aMissingUriOrPathIsAnError() throws Exception {
		String message = app.getString(R.string.error_invalid_parameters);
		// First only FROM_URI, then only TO_PATH, then neither. Each start gets the same
		// invalid-parameters message.
		start(FileDownloader.class, new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", "http://host/a.mp3"));
		assertEquals(message, await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		start(FileDownloader.class, new Intent(app, FileDownloader.class).putExtra(EXTRA + "TO_PATH", app.getFilesDir().getPath()));
		assertEquals(message, await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		start(FileDownloader.class, new Intent(app, FileDownloader.class));
		assertEquals(message, await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void aFailedOrUnacceptableAnswerIsAnErrorAndLeavesNoFile() throws Exception {
		File missing = new File(app.getFilesDir(), "missing.mp3");
		// Nothing is served at this path, so the server answers 404, and the error text contains
		// that code.
		start(FileDownloader.class, downloadIntent(url("/missing.mp3"), missing));
		assertTrue(await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertFalse(missing.exists());

		File page = new File(app.getFilesDir(), "page.mp3");
		// A charset parameter after text/html still matches the unacceptable type, and no partial
		// file may remain.
		start(FileDownloader.class, downloadIntent(serve("/page.html", "text/html; charset=utf-8", audio(10)), page));
		assertTrue(await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(page.exists());
		assertFalse(wasReceived(BROADCAST + "DOWNLOADED"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// The first cancel names the download; the second, without FROM_URI, stops whatever runs.
		for (boolean named : new boolean[]{true, false}) {
			CountDownLatch gate = new CountDownLatch(1);
			// Serving the same path again replaces the previous page. The 5 MiB answer stops at
			// HELD_AT, which keeps the download running for the cancel.
			String url = serve("/long.mp3", "audio/mpeg", audio(5 * 1024 * 1024), gate);
			File file = new File(app.getFilesDir(), "long.mp3");
			ServiceController<FileDownloader> downloader = start(FileDownloader.class, downloadIntent(url, file));
			await(BROADCAST + "PROGRESS");
			Intent cancel = new Intent("com.obvavik.peakyblinders.FileDownloader.action.CANCEL");
			// The cancel goes to the same controller with start id 2 while the download is still
			// waiting on the held answer.
			downloader.withIntent(named ? cancel.putExtra(EXTRA + "FROM_URI", url) : cancel).startCommand(0, 2);
			// CANCELLED arrives before the gate opens, so the cancel does not wait for the
			// transfer to end.
			assertEquals(url, await(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
			gate.countDown();
			// A second CANCELLED must follow once the held answer is released.
			await(BROADCAST + "CANCELLED");
			assertFalse(file.exists());
			assertFalse(wasReceived(BROADCAST + "DOWNLOADED"));
			// the cancel, queued behind the download, does nothing there: the next ERROR is this one's
			downloader.withIntent(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", "next")).startCommand(0, 3);
			// This intent has no TO_PATH, so its error carries FROM_URI "next", which tells it
			// apart from any other error.
			assertEquals("next", await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FROM_URI"));
		}
	}
}
