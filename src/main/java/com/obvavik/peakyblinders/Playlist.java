/*
 * Holds an immutable playlist and the two helpers that make one. PlaylistLoader copies a
 * playlist's fields in or reads them from a JSON file, and the package constructor then builds a
 * Playlist from it. PlaylistExpander turns parallel arrays of files, titles, descriptions and
 * track types into tracks and builds the result. Both keep a volatile state that another thread
 * can set to cancelled, which they check while working.
 */
package com.obvavik.peakyblinders;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of the audio player: its tracks and where playback stands in them.
 */
public class Playlist {

	/**
	 * One track of a playlist.
	 */
	static final class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	final String id;
	final String name;
	final String category;
	final int currentTrack;
	final long position;
	final boolean repeat;
	final List<Track> tracks;

	private Playlist(String id, String name, String category, int currentTrack, long position, boolean repeat,
					 List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.category = category;
		this.currentTrack = currentTrack;
		this.position = position;
		this.repeat = repeat;
		// The list is copied, then wrapped, so later changes to the caller's list, such as an
		// expander's, never reach the playlist.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Makes the playlist that the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		this(loader.id, loader.name, loader.category, loader.currentTrack, loader.position, loader.repeat,
				loader.tracks);
	}

	/**
	 * Loads playlists from and saves them to files, as JSON. A file name without a path is an app
	 * file.
	 */
	static final class PlaylistLoader {
		enum LoadState {
			PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED
		}

		/**
		 * volatile because another thread may set CANCELLED while load runs.
		 */
		volatile LoadState state = LoadState.PENDING;
		/** When the stored playlist was saved. */
		long modifiedMillis;

		private String id;
		private String name;
		private String category;
		private int currentTrack;
		private long position;
		private boolean repeat;
		private List<Track> tracks = new ArrayList<>();

		PlaylistLoader() {
		}

		/**
		 * Makes a loader that saves the given playlist.
		 */
		PlaylistLoader(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			category = playlist.category;
			currentTrack = playlist.currentTrack;
			position = playlist.position;
			repeat = playlist.repeat;
			// The playlist's list is shared, not copied; it is unmodifiable and save only reads
			// it.
			tracks = playlist.tracks;
		}

		private static File getFile(Context context, String fileName) {
			// A name containing the separator, as in "dir/a.json", is a path of its own, while
			// "a.json" names a file in the app's files folder.
			return fileName.contains(File.separator) ? new File(fileName) : context.getFileStreamPath(fileName);
		}

		/**
		 * Reads the playlist stored in the file. A null text is stored as an absent key.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException           when it can't be read
		 */
		void load(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try (InputStream in = new FileInputStream(getFile(context, fileName))) {
				final JSONObject object = new JSONObject(AudioCacheMap.readText(in));
				// If another thread set CANCELLED during the read, nothing is applied and load
				// returns with state left CANCELLED.
				if (isCancelled()) {
					return;
				}
				modifiedMillis = object.getLong("modifiedMillis");
				// optString with a null fallback turns an absent key back into null; a missing
				// number or boolean key throws instead.
				id = object.optString("id", null);
				name = object.optString("name", null);
				category = object.optString("category", null);
				currentTrack = object.getInt("currentTrack");
				position = object.getLong("position");
				repeat = object.getBoolean("repeat");
				final JSONArray array = object.getJSONArray("tracks");
				// A new list replaces the old one, which may be shared with the playlist this
				// loader was made from.
				tracks = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
				// LOADED is set only after every field is read; any read or JSON error goes
				// through failed and leaves FAILED.
				state = LoadState.LOADED;
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
		}

		/**
		 * Writes the playlist to the file.
		 */
		void save(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			// FileOutputStream replaces any earlier content of the file.
			try (OutputStream out = new FileOutputStream(getFile(context, fileName))) {
				final JSONArray array = new JSONArray();
				for (Track track : tracks) {
					array.put(new JSONObject()
							.put("file", track.file)
							.put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType));
				}
				final JSONObject object = new JSONObject()
						.put("modifiedMillis", System.currentTimeMillis())
						.put("id", id)
						.put("name", name)
						.put("category", category)
						.put("currentTrack", currentTrack)
						.put("position", position)
						.put("repeat", repeat)
						.put("tracks", array);
				out.write(object.toString().getBytes(StandardCharsets.UTF_8));
				state = LoadState.SAVED;
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
		}

		/** Marks the load or save as failed; returns the exception to throw. */
		private IOException failed(Exception e) {
			state = LoadState.FAILED;
			// An IOException passes through as is, so FileNotFoundException stays recognisable; a
			// JSONException is wrapped.
			return e instanceof IOException ? (IOException) e : new IOException(e);
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}
	}

	/**
	 * Expands a playlist's lists of files, titles, descriptions and track types into its tracks.
	 */
	static final class PlaylistExpander {
		enum ExpanderState {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		String category;
		int currentTrack;
		long position;
		boolean repeat;

		private final String id;
		private final String name;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Adds a track for each file, with the title, description and track type of the same
		 * index ("" where an array is shorter).
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancelled expander stays cancelled; it is never moved back to RUNNING.
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			// Cancellation is checked before each track, so a cancel stops the loop midway and
			// build then returns null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
			}
			// Returning this lets calls be chained into build().
			return this;
		}

		private static String itemAt(String[] array, int index) {
			// With 3 files and 2 titles, the third track's title is ""; items past the number of
			// files are ignored.
			return index < array.length ? array[index] : "";
		}

		/**
		 * @return the expanded playlist, or null when the expansion was cancelled
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// The Playlist constructor copies tracks, so further addTracks calls don't change a
			// built playlist.
			state = ExpanderState.FINISHED;
			return new Playlist(id, name, category, currentTrack, position, repeat, tracks);
		}
	}
}
