/*
 * Stacks the standard preference view over a row holding a SeekBar and a value label, which are
 * found later by tag rather than by id. onSetInitialValue loads value, onBindView pushes it into
 * the bar and label, and onProgressChanged saves the user's moves. The bar counts from 0, so
 * values are shifted by MIN_VALUE between bar and preference.
 */
package com.mitedor.gazovikandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference holding an int from MIN_VALUE to MAX_VALUE (the font size in pixels), set with a
 * SeekBar under the title. The change listener gets the new value as an Integer before it is
 * saved.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final int MIN_VALUE = 10;
	private static final int MAX_VALUE = 50;
	// The same default DBAndroidActivity uses when reading pref_fontsize.
	private static final int DEFAULT_VALUE = 25;
	private static final String SEEKBAR_TAG = "seekbar";
	private static final String VALUE_TAG = "value";

	private int value = DEFAULT_VALUE;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));

		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		SeekBar bar = new SeekBar(getContext());
		bar.setTag(SEEKBAR_TAG);
		// Max is 40, so progress 0 to 40 maps to values 10 to 50.
		bar.setMax(MAX_VALUE - MIN_VALUE);
		// Width 0 with weight 1 gives the bar all the width the label leaves.
		row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView text = new TextView(getContext());
		text.setTag(VALUE_TAG);
		text.setPadding(10, 0, 10, 0);
		row.addView(text);
		layout.addView(row);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view.findViewWithTag(VALUE_TAG)).setText(String.valueOf(value));
		SeekBar bar = (SeekBar) view.findViewWithTag(SEEKBAR_TAG);
		// For example, value 25 gives progress 15.
		bar.setProgress(value - MIN_VALUE);
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Called only when the XML declares a default value.
		return a.getInt(index, DEFAULT_VALUE);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// When nothing is stored yet, the current value, 25, is kept.
			value = getPersistedInt(value);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The setProgress calls from onBindView and from the reset below also land here; returning
		// keeps them from being saved again.
		if (!fromUser)
			return;
		// Progress 15 gives value 25. A listener that refuses leaves value unchanged.
		int newValue = progress + MIN_VALUE;
		if (callChangeListener(Integer.valueOf(newValue))) {
			value = newValue;
			persistInt(value);
			// The label is the bar's sibling in the same row.
			TextView text = (TextView) ((View) seekBar.getParent()).findViewWithTag(VALUE_TAG);
			text.setText(String.valueOf(value));
		} else {
			// Snaps the bar back to the saved value.
			seekBar.setProgress(value - MIN_VALUE);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
