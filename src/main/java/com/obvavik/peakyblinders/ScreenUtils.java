/*
 * Reads two values for grid layouts from the context's resources.
 */
package com.obvavik.peakyblinders;

import android.content.Context;

/**
 * Screen measures and grid settings for the layout managers.
 */
public final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * Whether grid columns fit themselves to the screen width (the {@code use_auto_fit_columns}
	 * setting).
	 */
	public static boolean useAutoFitColumns(Context context) {
		// A resource boolean, so its value can differ by device configuration through resource
		// qualifiers.
		return context.getResources().getBoolean(R.bool.use_auto_fit_columns);
	}

	/**
	 * Gets the screen width in pixels from the display metrics.
	 */
	public static int getScreenWidth(Context context) {
		// widthPixels follows the current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
