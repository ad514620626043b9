package com.obvavik.peakyblinders;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Allows us to override Glide configuration.
 */
@SuppressWarnings("WeakerAccess")
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	/**
	 * ARGB_8888 keeps alpha and full colour at 4 bytes per pixel.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// decode bitmaps as ARGB_8888
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
