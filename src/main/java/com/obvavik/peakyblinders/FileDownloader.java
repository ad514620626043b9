package com.obvavik.peakyblinders;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This service allows file downloads to be performed on a background thread so that the UI can continue to be usable while it is happening.
 * It will broadcast messages when a download starts, progresses, completes, fails or is cancelled.
 * <p/>
 * The file is downloaded to the path specified.
 */
public class FileDownloader extends IntentService {

	@SuppressWarnings("FieldCanBeLocal")
	final class ProgressReporter implements DownloadHelper.ProgressListener {

		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getProgressInterval() { // bytes between progress reports: 5% of the total, but at least 2 MB
			// For a 100 MB file, 5% is 5 MB, which is above the floor, so that is used. For 10 MB,
			// 5% is 512 KB, so the 2,097,152 byte floor applies. An unknown total of 0 also gives
			// 2 MB.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) { // returns true if the download should stop
			// After cancellation no more progress is broadcast, so PROGRESS never follows
			// CANCELLED.
			if (!cancelled) {
				sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}

	/**
	 * fromUri, timestamp and cancelled are written on the worker thread in onHandleIntent and read
	 * on the main thread in onStartCommand and onDestroy.
	 */
	LocalBroadcastManager broadcastManager;
	ProgressReporter progressReporter;
	private volatile boolean cancelled;
	private volatile long timestamp;
	private volatile String fromUri;

	/**
	 * Constructor
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads the specified file from the server and saves it to the path specified.
	 *
	 * @param fromUri           The URI of the file on the server.
	 * @param toPath            the absolute local path where the file is to be saved, either a folder or a full file path. May not be null.
	 * @param acceptHeader      value to send in HTTP "Accept" header (optional)
	 * @param unacceptableTypes MIME types that are not acceptable to the caller.
	 * @param overwrite         if true, an existing local file with the same name as the downloaded one will be overwritten.
	 * @param broadcaster       Intent reference or null. If not null, the broadcast intents' extras are copied from this intent.
	 * @return a File object for the file on the local storage, or null if it was not possible to download it for whatever reason.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes,
							  boolean overwrite, Intent broadcaster) {
		File savedFile = null;
		if (fromUri != null && toPath != null) {
			final File toFile = new File(toPath);
			File renamedFile = toFile;

			// if toFile is a folder, we guess the filename
			if (toFile.isDirectory()) {
				// guess the file name from the download URI
				@SuppressWarnings("SpellCheckingInspection") final String negotiatedFileName = URLUtil.guessFileName(fromUri, null, null);

				if (negotiatedFileName != null) {
					renamedFile = new File(toFile, negotiatedFileName);
				} else {
					// This is outside the try below, so it is not turned into an error broadcast.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// if files are not being overwritten and the local file exists, just return the file object as if
			// the download happened
			if (!overwrite && renamedFile.exists()) {
				// An existing file is returned with no DOWNLOADING broadcast; onHandleIntent still
				// sends DOWNLOADED for it.
				return renamedFile;
			}

			WifiManager.WifiLock wifiLock = null;
			try {
				@SuppressWarnings("ConstantConditions") final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				if (wifiLock != null) {
					// Not reference-counted, so the single release in finally frees it however
					// often it was acquired.
					wifiLock.setReferenceCounted(false);

					try {
						// If acquiring fails, the download goes ahead without the lock.
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// notify that we're starting a download
				broadcastDownloading(fromUri, renamedFile.getAbsolutePath(), broadcaster);

				// Kept in a field so onDestroy and onStartCommand can flag it as cancelled
				// mid-download.
				progressReporter = new ProgressReporter(fromUri, new Intent(broadcaster));
				DownloadHelper.download(fromUri, renamedFile, acceptHeader, unacceptableTypes, progressReporter);
				// Set only when download returns without an IOException; otherwise null is
				// returned.
				savedFile = renamedFile;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// savedFile stays null, so onHandleIntent sends no DOWNLOADED broadcast.
				sendErrorBroadcast(fromUri, ioe.getMessage(), broadcaster);
			} finally {
				// isHeld is checked because acquire may have failed.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return savedFile;
	}

	/**
	 * broadcasts a message indicating that the file is about to begin downloading to the specified local path
	 *
	 * @param fromUri       the URI of the file to download
	 * @param localFilePath the absolute path to the file we will be downloading
	 * @param broadcaster   Intent reference or null. If not null, the broadcast intent's extras are copied from this intent.
	 */
	private void broadcastDownloading(String fromUri, String localFilePath, Intent broadcaster) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.peakyblinders.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcaster != null) {
			// The caller's extras go in first, so the FROM_URI and TO_PATH set below replace any
			// same-named keys.
			intent.putExtras(broadcaster);
		}
		intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.peakyblinders.extra.TO_PATH", localFilePath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.peakyblinders.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a message indicating that the specified file has been downloaded successfully.
	 *
	 * @param fromUri       The URI of the file to download
	 * @param localFilePath The absolute path to the file we just downloaded
	 * @param broadcaster   Intent reference or null. If not null, the broadcast intent's extras are copied from this intent.
	 */
	private void sendDownloadedBroadcast(String fromUri, String localFilePath, Intent broadcaster) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.peakyblinders.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcaster != null) {
			intent.putExtras(broadcaster);
		}
		intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.peakyblinders.extra.TO_PATH", localFilePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a message indicating that an error occurred downloading the file.
	 *
	 * @param fromUri      the URI of the file that we were downloading
	 * @param errorMessage the text of some kind of error message
	 * @param broadcaster  Intent reference or null. If not null, the broadcast intent's extras are copied from this intent.
	 */
	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent broadcaster) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.peakyblinders.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcaster != null) {
			intent.putExtras(broadcaster);
		}
		intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.peakyblinders.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * broadcasts a message indicating how much of the download has been completed
	 *
	 * @param fromUri         the URI of the file's location on the server
	 * @param downloadedBytes the total number of bytes downloaded
	 * @param totalBytes      the total number of bytes that will be downloaded
	 * @param broadcaster     Intent reference or null. If not null, the broadcast intent's extras are copied from this intent.
	 */
	private void sendProgressBroadcast(String fromUri, long downloadedBytes, long totalBytes, Intent broadcaster) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.peakyblinders.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcaster != null) {
			intent.putExtras(broadcaster);
		}
		intent.putExtra("com.obvavik.peakyblinders.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.peakyblinders.extra.PROGRESS_BYTES", downloadedBytes);
		intent.putExtra("com.obvavik.peakyblinders.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressReporter != null) { // breaks out of the download algorithm if this is set true
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Processes an Intent telling us to download a file.
	 * This method gets called on a background thread to avoid blocking the thread that contains the View.
	 * <p/>
	 * The following arguments are expected in the intent:
	 * <p/>
	 * FROM_URI: A String containing the URI of the file
	 * TO_PATH: A String containing the path on the local storage where the file will be saved. If it's just a folder,
	 * a filename will be guessed from the URI. May not be null.
	 * OVERWRITE: A Boolean indicating whether the file should overwrite an existing file with the same name.
	 * If false, it won't write the file and will just broadcast the resulting path.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; queued here, it has nothing left to do.
		if ("com.obvavik.peakyblinders.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}

		fromUri = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.obvavik.peakyblinders.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.obvavik.peakyblinders.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.obvavik.peakyblinders.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.obvavik.peakyblinders.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.obvavik.peakyblinders.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {

			final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
			// Cancellation is checked first, so a cancelled run reports CANCELLED even if a file
			// came back.
			if (cancelled) {
				sendCancelledBroadcast(fromUri, intent);
			} else if (downloadedFile != null) {
				sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
			}
		} else {
			// fromUri may be null in this broadcast.
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, instead of queueing them behind the running download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
		// with a download.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.obvavik.peakyblinders.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.obvavik.peakyblinders.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.obvavik.peakyblinders.extra.TIMESTAMP", 0);
				// A zero timestamp on either side counts as a match. Otherwise a cancel stamped
				// earlier than the running download is stale: a cancel at 1000 is ignored for a
				// download started at 1200.
				final boolean isCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A cancel without FROM_URI stops whatever is running, and an empty FROM_URI stops
				// nothing. Otherwise both the URI and the timestamp must match the current
				// download.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrent)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					sendCancelledBroadcast(this.fromUri, intent);
					// Stopping the service runs onDestroy, which sets the same flags.
					stopSelf();
				}
			}
		}

		// Every intent, cancel ones included, still goes to super, which queues it for
		// onHandleIntent, where a cancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
