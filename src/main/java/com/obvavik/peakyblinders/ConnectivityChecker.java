/*
 * Asks the system ConnectivityManager, through the application context, whether the active network
 * is connected.
 */
package com.obvavik.peakyblinders;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager and no active network both count as not connected.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
