/*
 * Streams a url's response body into a file in 8 KB chunks, and lets a listener follow and stop
 * the transfer. Error statuses and listed content types are refused before any byte is written. On
 * failure or stop the file is removed, and the connection is always disconnected.
 */
package com.obvavik.peakyblinders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP(S), reporting its progress.
 */
public final class DownloadHelper {

	/**
	 * Told the size and the progress of a download.
	 */
	public interface ProgressListener {
		void setTotalBytes(long totalBytes);

		/**
		 * @return the number of bytes between two calls of {@link #onProgress(long)}
		 */
		int getProgressInterval();

		/**
		 * @return true when the download must stop
		 */
		boolean onProgress(long downloadedBytes);
	}

	private DownloadHelper() {
	}

	/**
	 * Downloads {@code fromUri} to {@code toFile}. When the listener stops the download, the
	 * partial file is removed.
	 *
	 * @param acceptHeader      the value of the Accept header, or null for none
	 * @param unacceptableTypes MIME types that are refused, or null
	 * @throws IOException when the server answers with an error or a refused type, or the
	 *                     transfer fails; no file is left behind
	 */
	static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableTypes,
						 ProgressListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			// Any status outside 200 to 299 ends the download with the code and message in the
			// exception.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableTypes != null) {
				// Parameters and case are stripped: "Audio/MPEG; charset=x" gives "audio/mpeg", so
				// listed types must be lower case.
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			// getContentLength gives -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLength());
			final long interval = listener.getProgressInterval();
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				final byte[] buffer = new byte[8192];
				long downloaded = 0;
				// With an interval of 65536, reports come at the first chunk that reaches 65536
				// bytes, then 131072, and so on; an interval of 0 reports after every chunk.
				long nextReport = interval;
				// The stop flag is checked before each read, so nothing more is read once the
				// listener asks to stop.
				for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					downloaded += n;
					if (downloaded >= nextReport) {
						nextReport += interval;
						stopped = listener.onProgress(downloaded);
					}
				}
			} catch (IOException e) {
				// The partial file is removed before the error goes on to the caller.
				toFile.delete();
				throw e;
			}
			// A stopped download returns normally with its file deleted, so the caller learns of
			// the stop only through its own listener.
			if (stopped) {
				toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
