/*
 * Checks three custom views on a Robolectric activity at mdpi. The grid layout manager must change
 * its span count to fit the RecyclerView's measured width. The detaching RecyclerView must drop
 * its adapter once it is removed from its parent. The checkbox preference must let its title wrap
 * onto several lines.
 */
package com.obvavik.peakyblinders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The views, attached to an activity's window.
 */
@Config(qualifiers = "w720dp-h1280dp-mdpi")
public class ViewsTest extends HostTest {
	private Activity activity;

	@Before
	public void startActivity() {
		// setup() takes the activity through create, start and resume, so content views added
		// later are attached to a live window.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void theGridSpanCountFitsTheScreenWidth() {
		RecyclerView view = new RecyclerView(activity);
		activity.setContentView(view, new ViewGroup.LayoutParams(1080, 400));
		ColumnGridLayoutManager unknownWidth = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(unknownWidth);
		assertEquals(2, unknownWidth.getSpanCount());
		// Idling the main looper runs the pending layout pass. Only then is the 1080-pixel width
		// known, and the span count changes from the constructor's 2 to 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, unknownWidth.getSpanCount());

		ColumnGridLayoutManager knownWidth = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(knownWidth);
		// The view already has its width here, so a new manager reports 3 as soon as it is set,
		// with no layout pass in between.
		assertEquals(3, knownWidth.getSpanCount());
		ViewGroup parent = (ViewGroup) view.getParent();
		// Detaching and reattaching the view must keep the computed span count rather than fall
		// back to the constructor's 2.
		parent.removeView(view);
		parent.addView(view);
		assertEquals(3, knownWidth.getSpanCount());
	}

	@Test
	public void aDetachedRecyclerViewHoldsNoAdapter() {
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		};
		view.setAdapter(adapter);
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(view);
		activity.setContentView(parent);
		// Idling first lets attachment and layout finish, so the adapter is checked while the view
		// is fully attached.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(adapter, view.getAdapter());
		parent.removeView(view);
		// The removal alone, with no looper idle, is enough to clear the adapter.
		assertNull(view.getAdapter());
	}

	/**
	 * Native graphics mode measures real text, so the line count after layout reflects actual
	 * wrapping.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCheckboxPreferenceTitleWraps() {
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A checkbox preference title that is far too long for one line of a narrow screen");
		FrameLayout parent = new FrameLayout(activity);
		View item = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), parent, false);
		PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(item);
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		// The inflated layout keeps the title on one line, and only binding turns that off.
		assertTrue(title.isSingleLine());
		preference.onBindViewHolder(holder);
		assertFalse(title.isSingleLine());
		// At mdpi, 200 pixels is 200 dp. The width is exact and the height unbounded, and layout()
		// follows so that getLineCount() is computed.
		title.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		title.layout(0, 0, 200, title.getMeasuredHeight());
		assertTrue(title.getLineCount() > 1);
	}
}
