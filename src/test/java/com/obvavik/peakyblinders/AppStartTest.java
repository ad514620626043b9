/*
 * Checks that the test app is the manifest's AndromoApplication with its static context set, and
 * that the started AudioCacheService places its cache in the audio_cache folder of the app's
 * files.
 */
package com.obvavik.peakyblinders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

/**
 * The app's start: the application from the manifest, then the audio cache service.
 */
public class AppStartTest extends HostTest {
	@Test
	public void applicationIsCreatedAndAudioCacheServiceStarts() {
		assertTrue(app instanceof AndromoApplication);
		assertSame(app, AndromoApplication.getContext());
		AudioCacheService service = start(AudioCacheService.class,
				new Intent("com.obvavik.peakyblinders.AudioCache.action.START")).get();
		assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), service.getCacheDirectory());
	}
}
