/*
 * Keeps the application context in a static field so that code holding no context of its own can
 * reach it.
 */
package com.obvavik.peakyblinders;

import android.app.Application;
import android.content.Context;

/**
 * The app's {@link Application}; it gives code without a context of its own the application
 * context.
 */
public class AndromoApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context lasts as long as the process, so holding it statically ties up
		// no activity.
		context = getApplicationContext();
	}

	/**
	 * Gets the application context.
	 *
	 * @return the application context, or null before the application is created
	 */
	public static Context getContext() {
		return context;
	}
}
