/*
 * Runs Audioplayer_1616314372_1ff34ad0d8_PlaylistManager as a service with save, load, expand and
 * cancel intents. It checks the broadcasts, the stored status and the current playlist, which the
 * manager keeps in static state. savePlaylist writes a known two-track playlist through the SAVE
 * action and then clears the current playlist, so a later load must rebuild it from the file. The
 * status queries are checked against values written straight into the manager's shared
 * preferences.
 */
package com.obvavik.peakyblinders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist manager run as a service with the intents that a caller sends.
 */
public class PlaylistManagerTest extends HostTest {
	private static final String PREFIX = Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.obvavik.peakyblinders.PlaylistManager.extra.";

	@Before
	public void listenToTheManager() {
		listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
		// The current playlist is static, so it is cleared before each test to keep it from
		// carrying over.
		Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String action) {
		// An explicit intent to the manager whose action is built from its prefix, for example
		// PREFIX + "action.SAVE".
		return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.class);
	}

	private ServiceController<Audioplayer_1616314372_1ff34ad0d8_PlaylistManager> run(Intent intent) {
		return start(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.class, intent);
	}

	private PlaylistStatus status() {
		return Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.readStatus(app);
	}

	/** Saves a playlist of one track through the manager's SAVE action. */
	private void savePlaylist(String fileName) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Season one");
		expander.category = "drama";
		// Values that the load test later reads back to confirm they were restored.
		expander.currentTrack = 1;
		expander.position = 4200;
		expander.repeat = true;
		Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.setCurrentPlaylist(expander.addTracks(
				new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"first", "second"},
				new String[]{"audio", "audio"}).build());
		// SAVE writes the current playlist to the named file, and PLAYLIST_SAVED carries that name
		// back.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName));
		assertEquals(fileName, await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		// Cleared after saving, so only a load can bring the playlist back.
		Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void loadGivesBackTheSavedPlaylistWhole() throws Exception {
		savePlaylist("playlist.json");
		run(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, "playlist.json"));
		assertEquals("p1", await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load leaves the status FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.getCurrentPlaylist();
		assertEquals("Season one", playlist.name);
		assertEquals("drama", playlist.category);
		assertEquals(1, playlist.currentTrack);
		assertEquals(4200, playlist.position);
		assertTrue(playlist.repeat);
		assertEquals(2, playlist.tracks.size());
		Playlist.Track track = playlist.tracks.get(1);
		// Joins the four fields of the second track so one assert checks them all.
		assertEquals("b.mp3 B second audio", track.file + " " + track.title + " " + track.description + " " + track.trackType);
	}

	@Test
	public void aMissingEmptyOrStalePlaylistIsNotLoaded() throws Exception {
		run(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, "missing.json"));
		// A file that was never saved is reported as NOT_FOUND through PLAYLIST_NOT_LOADED rather
		// than as an error.
		assertEquals("NOT_FOUND", await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		run(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, ""));
		// An empty file name goes the ERROR route with ERROR_LOADING.
		assertEquals("ERROR_LOADING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

		savePlaylist("old.json");
		// After 20 ms the file is older than the 10 ms that MAX_AGE_MILLISECS allows, so it is
		// STALE and no playlist is set.
		Thread.sleep(20);
		run(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, "old.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAddsTheShippedTracksAndSavesThePlaylist() throws Exception {
		savePlaylist("primitive.json");
		run(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, "primitive.json"));
		await(PREFIX + "broadcast.PLAYLIST_LOADED");
		// EXPAND takes the track fields from four string-array resources. With
		// SAVE_AFTER_EXPANDING it also saves to expanded.json.
		run(intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1616314372_1ff34ad0d8_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1616314372_1ff34ad0d8_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1616314372_1ff34ad0d8_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1616314372_1ff34ad0d8_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("p1", await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.getCurrentPlaylist();
		// The expanded playlist is the very instance that AudioService.playlist holds.
		assertSame(expanded, AudioService.playlist);
		String[] files = app.getResources().getStringArray(R.array.audioplayer_1616314372_1ff34ad0d8_files);
		// The track count follows the files array rather than the two saved tracks, while category
		// and position are kept from the loaded playlist.
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[0], expanded.tracks.get(0).file);
		assertEquals(app.getResources().getStringArray(R.array.audioplayer_1616314372_1ff34ad0d8_titles)[0],
				expanded.tracks.get(0).title);
		assertEquals("drama", expanded.category);
		assertEquals(4200, expanded.position);
		assertEquals("expanded.json", await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Loading expanded.json gives back the full track list.
		run(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, "expanded.json"));
		await(PREFIX + "broadcast.PLAYLIST_LOADED");
		assertEquals(files.length, Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void saveWithoutAPlaylistAndCancelledWorkAreErrors() throws Exception {
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
		// With no current playlist, SAVE ends in ERROR_SAVING and writes no file.
		assertEquals("ERROR_SAVING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("none.json").exists());

		savePlaylist("cancelled.json");
		// CANCEL runs first, with start id 1, on a new manager, and the next commands go to that
		// same instance.
		ServiceController<Audioplayer_1616314372_1ff34ad0d8_PlaylistManager> manager = run(intent("CANCEL"));
		manager.withIntent(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, "cancelled.json"))
				.startCommand(0, 2);
		// The load sent right after CANCEL reports CANCELLED_LOADING, both as a broadcast and as
		// the stored status, and never sends PLAYLIST_LOADED.
		assertEquals("CANCELLED_LOADING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertFalse(wasReceived(PREFIX + "broadcast.PLAYLIST_LOADED"));

		// An empty playlist "p2" gives the expand something to work on.
		Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "Two").build());
		manager.withIntent(intent("EXPAND").putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)).startCommand(0, 3);
		// The expand sent next is reported as cancelled too.
		assertEquals("CANCELLED_EXPANDING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// The load runs after the expand is done, so the next ERROR is the load's own.
		manager.withIntent(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.createLoadIntent(app, "")).startCommand(0, 4);
		assertEquals("ERROR_LOADING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void theQueriesAnswerFromTheStoredStatus() {
		// With nothing stored, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		// Writes the status straight into the manager's preferences. commit is synchronous, so the
		// queries see the value at once.
		app.getSharedPreferences("com.obvavik.peakyblinders.Audioplayer_1616314372_1ff34ad0d8.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		// EXPANDING counts for all three queries.
		assertTrue(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.isExpanding(app));
		assertTrue(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.isSavingOrExpanding(app));
		app.getSharedPreferences("com.obvavik.peakyblinders.Audioplayer_1616314372_1ff34ad0d8.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
		// SAVING counts as saving but not as loading.
		assertFalse(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.isSavingOrExpanding(app));
	}
}
