/*
 * Shows a checkbox preference whose title may wrap over several lines instead of staying on one.
 * The constructors only pass their arguments to the superclass, and the wrapping is applied each
 * time a row is bound.
 */
package com.obvavik.peakyblinders;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
	                                int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// This runs after the superclass has bound the row, so the title view is already filled
		// in. It is found by the platform's standard title id, and the null check skips layouts
		// that have no such view.
		TextView checkboxPreferenceText = (TextView) holder.findViewById(android.R.id.title);
		if (checkboxPreferenceText != null) {
			// Turning off single-line mode lets long titles wrap.
			checkboxPreferenceText.setSingleLine(false);
		}
	}
}
