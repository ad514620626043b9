/*
 * Holds the latest playlist handed to it, whether freshly loaded or expanded; the field is
 * volatile so other threads read the newest one.
 */
package com.obvavik.peakyblinders;

/**
 * Stand-in for the audio player's playback service, which is not part of this code: it keeps the
 * playlist the playlist manager hands it, and nothing more.
 */
public final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
