package com.obvavik.peakyblinders;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@link IntentService} that manages {@link Playlist} objects as follows:
 * <ol><li>loading from storage;</li>
 * <li>saving to storage;</li>
 * <li>expanding lists of file names/ids with corresponding titles and track types into full
 * {@link Playlist}s.</li></ol>
 */
public class Audioplayer_1616314372_1ff34ad0d8_PlaylistManager extends IntentService {
	// CLASS SETTINGS
	/** Prefix for actions and broadcasts. */
	private static final String ACTION_PREFIX =
			"com.obvavik.peakyblinders.Audioplayer_1616314372_1ff34ad0d8.PlaylistManager.";
	/** Name of the shared preferences that hold the status. */
	private static final String PREFERENCES_NAME =
			"com.obvavik.peakyblinders.Audioplayer_1616314372_1ff34ad0d8.PlaylistManager";
	/** Shared preferences key of the status. */
	private static final String PREFERENCE_STATUS = "STATUS";
	/** Suffix for action: load playlist. */
	private static final String ACTION_LOAD = "action.LOAD";
	/** Suffix for action: expand playlist. */
	private static final String ACTION_EXPAND = "action.EXPAND";
	/** Suffix for action: save playlist. */
	private static final String ACTION_SAVE = "action.SAVE";
	/** Suffix for action: cancel playlist loading, expanding or saving. */
	private static final String ACTION_CANCEL = "action.CANCEL";
	/** Suffix for broadcast: playlist loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/** Suffix for broadcast: playlist not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	/** Suffix for broadcast: playlist expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	/** Suffix for broadcast: playlist saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	/** Suffix for broadcast: error in `PlaylistManager` in method call. */
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	// Intent Extras
	/** Intent extra: filename of a playlist, possibly with path. */
	private static final String EXTRA_FILENAME =
			"com.obvavik.peakyblinders.PlaylistManager.extra.FILENAME";
	/** Intent extra: maximum age of a stored playlist before it is considered stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.obvavik.peakyblinders.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra: playlist status. */
	private static final String EXTRA_STATUS =
			"com.obvavik.peakyblinders.PlaylistManager.extra.STATUS";
	/** Intent extra: playlist id. */
	private static final String EXTRA_PLAYLIST_ID =
			"com.obvavik.peakyblinders.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extra: resource id of file array. */
	private static final String EXTRA_FILES_RES_ID =
			"com.obvavik.peakyblinders.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra: resource id of title array. */
	private static final String EXTRA_TITLES_RES_ID =
			"com.obvavik.peakyblinders.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra: resource id of description array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.obvavik.peakyblinders.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra: resource id of track type array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.obvavik.peakyblinders.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra: whether to save playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.obvavik.peakyblinders.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// CLASS ATTRIBUTES
	/** Currently loaded or expanded playlist. */
	private static Playlist currentPlaylist = null;

	// INSTANCE ATTRIBUTES
	/** Status of the `PlaylistManager`. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Broadcast manager (persists across different activities). */
	private LocalBroadcastManager broadcastManager;
	/** Instance of {@link Playlist.PlaylistLoader} used for loading or saving playlists. */
	private volatile Playlist.PlaylistLoader loader;
	/** Instance of {@link Playlist.PlaylistExpander} used to fully instantiate playlists. */
	private volatile Playlist.PlaylistExpander expander;
	/** Whether playlist management has been cancelled. */
	private volatile boolean cancelled;

	/**
	 * The name passed to IntentService becomes the name of its worker thread, on which
	 * onHandleIntent runs one intent at a time.
	 */
	public Audioplayer_1616314372_1ff34ad0d8_PlaylistManager() {
		super(Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	// Intent factories

	/**
	 * Creates an intent that starts this service to perform action {@link #ACTION_LOAD} for
	 * the given file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
				Audioplayer_1616314372_1ff34ad0d8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist, which applies it only when the maximum age
		// is above zero, so any stored playlist counts as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		// infinity!
		return intent;
	}

	/**
	 * Reads the status from shared preferences (to be consistent across activities).
	 *
	 * @param context context
	 *
	 * @return status (defaults to {@link PlaylistStatus#UNKNOWN} if nothing has been set)
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The status lives in shared preferences so that other components see it through
		// readStatus, even after this service instance is gone.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences.contains(PREFERENCE_STATUS)) {
			// Enum valueOf throws IllegalArgumentException if the stored text matches no
			// PlaylistStatus constant.
			currentStatus = PlaylistStatus
					.valueOf(
							preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING;
	}

	// Service behavior

	@Override
	public void onCreate() {
		super.onCreate();

		// Create broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left running while saving so that a save can finish; the expander is cancelled
	 * in every status.
	 */
	@Override
	public void onDestroy() {
		// Only in the case of save playlist would we want to be able to continue saving after the
		// activity is destroyed
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.state == Playlist.PlaylistLoader.LoadState.PENDING
						|| loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
				(expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
						|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// Determine what action to take
		final String action = intent.getAction();
		// Each action string is the shared prefix plus a suffix; an intent with any other action
		// does nothing.
		if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
			// Load the playlist
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The cancelled flag and loader state may be set from onStartCommand on the main
			// thread while this call runs, so they are checked afterwards.
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

			// Handle cancellation before, during or after loading
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Process loaded playlist
			if (playlist != null) {
				// Broadcast results ...
				broadcastPlaylistLoaded(fileName, playlist);
			} else {
				// ... or any error
				broadcastPlaylistNotLoaded(fileName);
			}


		} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
			// Expand the (primitive) playlist
			setStatus(PlaylistStatus.EXPANDING);
			// Retrieve the current playlist
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			// A missing resource id extra yields 0, and getStringArray rejects 0 with
			// Resources.NotFoundException, so all four ids must be supplied.
			int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off; savePlaylist rejects a null name with
			// ERROR_SAVING.
			boolean saveIfExpanded = !"".equals(fileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand primitive playlist into full playlist
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else {
				// Use a known Resources object
				Resources resources = getResources();
				// Id, name, category, current track, position and repeat are carried over from
				// the loaded playlist; only the tracks come from the resource arrays.
				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
				String[] fileList = resources.getStringArray(filesArrayResId);
				String[] titleList = resources.getStringArray(titlesArrayResId);
				String[] descriptionsList =
						resources.getStringArray(descriptionsArrayResId);
				String[] trackTypeList = resources.getStringArray(trackTypesArrayResId);
				expander.category = oldPlaylist.category;
				expander.currentTrack = oldPlaylist.currentTrack;
				expander.position = oldPlaylist.position;
				expander.repeat = oldPlaylist.repeat;
				playlist =
						expander.addTracks(fileList, titleList, descriptionsList, trackTypeList)
								.build();
			}

			// Handle cancellation during or after expansion
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Process expanded playlist
			if (playlist != null) {
				// Broadcast results...
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);

				// Save playlist, if desired (e.g., for quicker loading next time)
				if (saveIfExpanded) {
					savePlaylist(playlist, fileName);
				}
			} else {
				// ... or any error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}


		} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);


		} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread as each start request arrives, whereas onHandleIntent waits
	 * behind any intent still in progress. Setting the volatile flag and the loader and expander
	 * states here is what lets running work see the cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle ACTION_CANCEL with this onStartCommand method and NOT in onHandleIntent, because
		// the latter method queues up all intents sent after the original intent that started the
		// service
		if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
			// Stop processing
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stop service
			stopSelf();
		}

		// Call `onHandleIntent` next
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try {
			long loadTimeMillis = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
				// A negative value means the stored modification time lies after the load
				// time; that is treated as stale as well.
				long elapsedSinceInMillis = loadTimeMillis - loader.modifiedMillis;
				if (maxAgeMillis > 0 &&
						(elapsedSinceInMillis < 0 || elapsedSinceInMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				// FRESH is set only after the age check has passed; a stale playlist returns
				// null and keeps its STALE status.
				result = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFERENCE_STATUS, newStatus);
	}

	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader means onDestroy inspects this save loader, and the SAVING status
		// keeps onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	// Broadcasts

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		// Broadcast playlist has been loaded
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before the broadcast is sent, so receivers calling
		// getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

		// Broadcasts are received asynchronously on an activity's UI thread, so no worries about
		// modifying UI elements here!
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		// Broadcast playlist has not been loaded
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why loading gave no playlist, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);

		// Broadcasts are received asynchronously on an activity's UI thread, so no worries about
		// modifying UI elements here!
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		// Broadcast playlist has been expanded
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

		// Broadcasts are received asynchronously on an activity's UI thread, so no worries about
		// modifying UI elements here!
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		// Broadcast playlist has been saved
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		// Broadcasts are received asynchronously on an activity's UI thread, so no worries about
		// modifying UI elements here!
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		// Broadcast for error in `PlaylistManager`
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// The file name and the playlist id are added only when they are non-null, so receivers
		// must handle either extra being absent.
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts are received asynchronously on an activity's UI thread, so no worries about
		// modifying UI elements here!
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, status.name());
		// commit writes synchronously, so readStatus in other components sees the new
		// status as soon as setStatus returns; this runs on the worker thread.
		editor.commit();
	}
}
