/*
 * Sets Glide to prefer ARGB_8888 when decoding bitmaps, and registers no extra components.
 */
package com.obvavik.peakyblinders;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Allows us to override Glide configuration.
 */
@SuppressWarnings("WeakerAccess")
public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// decode bitmaps as ARGB_8888
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
