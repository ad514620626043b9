/*
 * Reads through the providers the app declares, using the ContentResolver as another app would. It
 * covers an asset served by content URI with its size, type and name, a file from the audio cache
 * directory shared through FileProvider, and an image that Glide loads from the same asset URI.
 */
package com.obvavik.peakyblinders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The content providers and the Glide module, registered by the manifest.
 */
public class ProvidersTest extends HostTest {
	private static final Uri COVER = Uri.parse("content://com.obvavik.peakyblinders.FileAssetProvider/cover.jpg");

	private byte[] coverBytes() throws Exception {
		try (InputStream in = app.getAssets().open("cover.jpg")) {
			// The whole asset is read in a single call, and the assert fails if read returns fewer
			// bytes than available reported.
			byte[] bytes = new byte[in.available()];
			assertEquals(bytes.length, in.read(bytes));
			return bytes;
		}
	}

	@Test
	public void anotherAppReadsAnAssetByItsContentUri() throws Exception {
		byte[] cover = coverBytes();
		// The descriptor's length must equal the size of the asset.
		try (AssetFileDescriptor file = app.getContentResolver().openAssetFileDescriptor(COVER, "r")) {
			assertEquals(cover.length, file.getLength());
		}
		try (AssetFileDescriptor file = app.getContentResolver().openTypedAssetFileDescriptor(COVER, "image/*", null)) {
			byte[] read = new byte[cover.length];
			assertEquals(cover.length, file.createInputStream().read(read));
			assertArrayEquals(cover, read);
		}
		// The query answers with the OpenableColumns that a client uses to name the file and learn
		// its size.
		try (Cursor cursor = app.getContentResolver().query(COVER, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("cover.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(cover.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertEquals("image/jpeg", app.getContentResolver().getType(COVER));

		Uri missing = Uri.parse("content://com.obvavik.peakyblinders.FileAssetProvider/missing.jpg");
		try {
			app.getContentResolver().openAssetFileDescriptor(missing, "r");
			fail();
		} catch (FileNotFoundException e) {
			// The message is the unable_to_open_file string formatted with the URI.
			assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
		}
	}

	@Test
	public void anAudioCacheFileIsSharedByContentUri() throws Exception {
		// The file goes in the directory that an AudioCacheMap reports. The directory is created
		// first because it may not exist yet.
		File file = new File(new AudioCacheMap(1, null).getDirectory(), "shared.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[]{4, 5, 6});
		// getUriForFile fails unless this authority's paths cover the directory.
		Uri uri = FileProvider.getUriForFile(app, "com.obvavik.peakyblinders.FileProvider", file);
		assertEquals("content", uri.getScheme());
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			byte[] read = new byte[3];
			assertEquals(3, in.read(read));
			assertArrayEquals(new byte[]{4, 5, 6}, read);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void glideDecodesAnOpaqueJpegAsArgb8888() throws Exception {
		// Requests a 16 by 16 bitmap of the asset. Calling get on the returned future blocks until
		// Glide has delivered the result.
		Future<Bitmap> target = Glide.with(app).load(COVER).asBitmap().into(16, 16);
		// get runs on another thread while this thread idles the main looper, so Glide's
		// main-thread callbacks can still run.
		FutureTask<Bitmap> get = new FutureTask<>(target::get);
		new Thread(get).start();
		while (!get.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Passes only if the opaque JPEG is decoded as ARGB_8888.
		assertEquals(Bitmap.Config.ARGB_8888, get.get().getConfig());
	}
}
