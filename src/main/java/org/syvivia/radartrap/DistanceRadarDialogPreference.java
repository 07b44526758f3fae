/*
 * Edits three linked distances, a first value and two step values, through a dialog of three seek
 * bars, and stores them as one comma-separated string such as "500,300,100". onCreateDialogView
 * parses the stored and default strings into the int fields and sets up the bars.
 * onProgressChanged keeps the fields and labels in step as bars move, and narrows each step bar's
 * range to the value above it. onDialogClosed writes the fields back only on a positive close.
 * Bars hold offsets from mMinValue, so every value equals progress plus mMinValue.
 */
package org.syvivia.radartrap;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public final class DistanceRadarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private static final String	ANDROID_NS			 = "http://schemas.android.com/apk/res/android";

	private static final String	ATTR_DEFAULT_VALUE	 = "defaultValue";

	private static final int	DEFAULT_MIN_VALUE	 = 50;
	private static final String	ATTR_MIN_VALUE		 = "minValue";

	private static final int	DEFAULT_MAX_VALUE	 = 2000;
	private static final String	ATTR_MAX_VALUE		 = "maxValue";

	private static final String	PREFERENCE_NS		 = "http://schemas.android.com/apk/res/org.syvivia.radartrap";

	/**
	 * Raw android:defaultValue text. It must hold three comma-separated integers, because
	 * onCreateDialogView parses it and getSummary falls back on it when nothing is persisted.
	 */
	private final String		mDefaultValue;
	private final int			mMaxValue, mMinValue;
	/**
	 * Working copies edited by the bars. A cancelled dialog leaves them changed, but the next
	 * onCreateDialogView reloads them from preferences.
	 */
	private int					mCurrentValueFirst, mCurrentValueStep1, mCurrentValueStep2, mDefaultValueFirst, mDefaultValueStep1, mDefaultValueStep2;

	private SeekBar				mSeekBarFirst, mSeekBarStep1, mSeekBarStep2;
	private TextView			mValueTextFirst, mValueTextStep1, mValueTextStep2;
	private Button				mResetButton;

	public DistanceRadarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDefaultValue = attrs.getAttributeValue(ANDROID_NS, ATTR_DEFAULT_VALUE);
		// Bounds come from the app's own XML namespace and fall back to 50 and 2000.
		mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
		mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
	}

	@Override
	protected View onCreateDialogView() {
		// get current value from shared preferences, split values by ","
		String[] aux = getPersistedString(mDefaultValue).split(",");
		// A stored string with fewer than three parts throws ArrayIndexOutOfBoundsException, and a
		// part that is not a number throws NumberFormatException.
		mCurrentValueFirst = Integer.parseInt(aux[0]);
		mCurrentValueStep1 = Integer.parseInt(aux[1]);
		mCurrentValueStep2 = Integer.parseInt(aux[2]);

		// get default values from string
		aux = mDefaultValue.split(",");
		mDefaultValueFirst = Integer.parseInt(aux[0]);
		mDefaultValueStep1 = Integer.parseInt(aux[1]);
		mDefaultValueStep2 = Integer.parseInt(aux[2]);

		final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View result = layoutInflater.inflate(R.layout.distance_radar_dialog, null);

		mSeekBarFirst = result.findViewById(R.id.seekBarFirst);
		// Worked example with min 50, max 2000 and stored "500,300,100": this bar spans 0..1950 at
		// 450, Step1 spans 0..450 at 250, and Step2 spans 0..250 at 50.
		mSeekBarFirst.setMax(mMaxValue - mMinValue);
		mSeekBarFirst.setProgress(mCurrentValueFirst - mMinValue);
		mSeekBarFirst.setOnSeekBarChangeListener(this);

		mSeekBarStep1 = result.findViewById(R.id.seekBarStep1);
		// Step1 can go no higher than the current first value, and Step2 below can go no higher
		// than Step1.
		mSeekBarStep1.setMax(mCurrentValueFirst - mMinValue);
		mSeekBarStep1.setProgress(mCurrentValueStep1 - mMinValue);
		mSeekBarStep1.setOnSeekBarChangeListener(this);

		mSeekBarStep2 = result.findViewById(R.id.seekBarStep2);
		mSeekBarStep2.setMax(mCurrentValueStep1 - mMinValue);
		mSeekBarStep2.setProgress(mCurrentValueStep2 - mMinValue);
		mSeekBarStep2.setOnSeekBarChangeListener(this);

		mValueTextFirst = result.findViewById(R.id.textFirstValue);
		mValueTextFirst.setText(Integer.toString(mCurrentValueFirst));

		mValueTextStep1 = result.findViewById(R.id.textStep1Value);
		mValueTextStep1.setText(Integer.toString(mCurrentValueStep1));

		mValueTextStep2 = result.findViewById(R.id.textStep2Value);
		mValueTextStep2.setText(Integer.toString(mCurrentValueStep2));

		mResetButton = result.findViewById(R.id.buttonResetToDefault);
		mResetButton.setOnClickListener(this);

		return result;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// return if change was cancelled
		if (!positiveResult) {
			return;
		}

		// persist current value if needed
		if (shouldPersist()) {
			// Uses the same three-part format that onCreateDialogView and getSummary split.
			persistString(mCurrentValueFirst + "," + mCurrentValueStep1 + "," + mCurrentValueStep2);
		}

		// notify activity about changes (to update preference summary line)
		notifyChanged();
	}

	@Override
	public CharSequence getSummary() {
		// get current value from shared preferences, split values by ","
		final String[] aux = getPersistedString(mDefaultValue).split(",");
		final String summary = getContext().getResources().getString(R.string.dialog_radar_steps_summary);
		// The summary resource is expected to take three placeholders, and the parts are passed as
		// the raw strings.
		return String.format(summary, aux[0], aux[1], aux[2]);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// get number seek bar changed and set new current value
		if (seekBar.getId() == R.id.seekBarFirst) {
			// Changing the first value resizes Step1's range, and Step2's range then follows
			// Step1's current progress.
			mCurrentValueFirst = progress + mMinValue;
			mValueTextFirst.setText(Integer.toString(mCurrentValueFirst));
			// correct step range bars and values
			mSeekBarStep1.setMax(mCurrentValueFirst - mMinValue);
			mSeekBarStep2.setMax(mSeekBarStep1.getProgress());
		} else if (seekBar.getId() == R.id.seekBarStep1) {
			// Moving Step1 only resizes Step2's range; the first bar is untouched.
			mCurrentValueStep1 = progress + mMinValue;
			mValueTextStep1.setText(Integer.toString(mCurrentValueStep1));
			// correct step range bars and values
			mSeekBarStep2.setMax(mCurrentValueStep1 - mMinValue);
		} else if (seekBar.getId() == R.id.seekBarStep2) {
			mCurrentValueStep2 = progress + mMinValue;
			mValueTextStep2.setText(Integer.toString(mCurrentValueStep2));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		// not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// not used
	}

	@Override
	public void onClick(View v) {
		// Each setProgress fires onProgressChanged, so the first bar is set before Step1 and Step1
		// before Step2. This widens each step bar's range before its own default is applied, since
		// a bar clamps progress to its max.
		if (v.getId() == R.id.buttonResetToDefault) {
			mSeekBarFirst.setProgress(mDefaultValueFirst-mMinValue);
			mSeekBarStep1.setProgress(mDefaultValueStep1-mMinValue);
			mSeekBarStep2.setProgress(mDefaultValueStep2-mMinValue);
		}
	}
}
