package com.obvavik.peakyblinders;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the attached
 * {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int computeSpanCount(int targetSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return targetSpanCount;
		}

		// Before the first layout the width is 0, so the target count is used for now and the
		// count is recomputed once layout has happened.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanUpdateListener(recyclerView));
			return targetSpanCount;
		}

		Context context = recyclerView.getContext();

		// Determine best integer span count to meet target span count
		final int maxSpanCount = 10;
		if (ScreenUtils.useAutoFitColumns(context)) {
			return getBestAutoFitSpanCount(
					recyclerView.getWidth(), ScreenUtils.getScreenWidth(context),
					targetSpanCount, targetSpanCount + maxSpanCount - 1);
		} else {
			return targetSpanCount;
		}
	}

	/**
	 * Important override that triggers {@code computeSpanCount}.
	 */
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// The span count depends on the view's width, so it is recomputed once the view is
		// attached; the fit goes to GridLayoutManager so that spanCount keeps the caller's target.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	/**
	 * Important override.
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	// Picks the span count whose column width comes closest to the screen width split into minSpan columns
	private int getBestAutoFitSpanCount(int width, int maxWidth, int minSpan, int maxSpan) {
		int bestSpan = minSpan;
		int spanCount;
		// Example: width 1080, screen 720, minSpan 2 gives an optimal width of 360. Span 2 gives
		// 540 (delta 180), span 3 gives 360 (delta 0), span 4 gives 270 (delta 90); the delta
		// rises, so the loop stops and returns 3.
		int optimalWidth = maxWidth / minSpan;
		int minDelta = Integer.MAX_VALUE;
		int previousDelta = Integer.MAX_VALUE;

		for (int i = 0; i < maxSpan - minSpan; i++) {
			spanCount = minSpan + i;
			int newDelta = Math.abs(width / spanCount - optimalWidth);
			if (newDelta < minDelta) {
				minDelta = newDelta;
				bestSpan = spanCount;
			} else if (newDelta > previousDelta) {
				break;
			}
			previousDelta = newDelta;
		}

		return bestSpan;
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16; older versions use the
			// deprecated name. The listener removes itself so it runs only once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// GridLayoutManager's setSpanCount keeps the caller's target in spanCount.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
