package com.obvavik.peakyblinders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Subclass of regular RecyclerView that performs an additional step when it is detached from
 * the window: it sets the adapter to null.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the adapter unregisters this view's observer from it; passing true also removes
		// and recycles the item views currently shown.
		swapAdapter(null, true);
	}
}
