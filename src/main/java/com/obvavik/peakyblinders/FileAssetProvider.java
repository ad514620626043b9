/*
 * Serves files bundled in the app's assets to other apps through content URIs, using the URI path
 * minus its first character as the asset name. onCreate stores the AssetManager that every other
 * method reads, so it must run first. The two open methods hand back the asset's file descriptor,
 * while query opens the same asset only to learn its length and returns a one-row cursor of name,
 * optional size, MIME type and data. Insert, update, delete and openFile do nothing and return
 * null or zero.
 */
package com.obvavik.peakyblinders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides asset files so that other apps can read individual files from the APK via a content URI.
 */
public class FileAssetProvider extends ContentProvider {

	private static String buildErrorMessage(Uri uri) {
		return AndromoApplication.getContext().getString(R.string.unable_to_open_file, uri);
	}

	private AssetManager assetManager;

	@Override
	public boolean onCreate() {
		assetManager = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Dropping the first character turns a path such as "/docs/a.pdf" into the asset name
		// "docs/a.pdf".
		final String fileName = uri.getPath().substring(1); // remove leading slash
		if (fileName == null) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
		try {
			return assetManager.openFd(fileName);
		} catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		final String fileName = uri.getPath().substring(1); // remove leading slash
		if (fileName == null) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
		try {
			return assetManager.openFd(fileName);
		} catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}

	@Override
	public String getType(Uri uri) {
		// The same type is reported for every URI, whatever the asset holds.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Look up the file size; the size column is only reported when it is known
		long fileSize = 0;
		final String fileName = uri.getPath().substring(1); // remove leading slash
		try {
			if (fileName != null) {
				final AssetFileDescriptor assetFileDescriptor = assetManager.openFd(fileName);
				if (assetFileDescriptor != null) {
					fileSize = assetFileDescriptor.getLength();
					// Only the length is needed, so the descriptor is closed right away.
					assetFileDescriptor.close();
				}
			}
		} catch (IOException ignore) {
		}

		final String[] columns;
		// A size of 0 means the asset could not be opened or is empty, so the SIZE column is left
		// out instead of reporting 0.
		if (fileSize == 0) {
			columns = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
		} else {
			columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
		}

		final MatrixCursor cursor = new MatrixCursor(columns);

		final Object[] row;
		// The row must match the column choice above, giving three values without a size and four
		// with one.
		if (fileSize == 0) {
			// Display name and data both take the last path segment, so "/docs/a.pdf" yields
			// "a.pdf".
			row = new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()};
		} else {
			row = new Object[]{uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment()};
		}
		cursor.addRow(row);

		return cursor;
	}
}
