/*
 * Deletes files on AsyncTask's background thread and reports one combined flag to the callback on
 * the main thread.
 */
package com.obvavik.peakyblinders;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then hands the success flag to its
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Told whether the files were deleted.
	 */
	public interface Callback {
		void onDeleted(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after a failure; with no
			// paths the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected final void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
