/*
 * The seek bar itself runs from 0 to max − min, and min is added back when it is read; setValue
 * clamps, persists and refreshes the summary on every change.
 */
package jp.welmerex.karaoke.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import jp.welmerex.karaoke.R;

/**
 * Stores an int, chosen on a seek bar from app:minValue to android:max. The summary shows the
 * value.
 */
public class SeekBarPreference extends DialogPreference {
	private static final int[] MAX_ATTR = { android.R.attr.max };

	private final int mMin;
	private final int mMax;
	private int mValue;
	private SeekBar mSeekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, MAX_ATTR);
		// android:max, or 100 when it is absent.
		mMax = a.getInt(0, 100);
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		mMin = a.getInt(R.styleable.SeekBarPreference_minValue, 0);
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing XML default falls back to the minimum.
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	public void setValue(int value) {
		// Clamps into range: with min 50 and max 200, 30 becomes 50 and 250 becomes 200.
		mValue = Math.max(mMin, Math.min(mMax, value));
		persistInt(mValue);
		setSummary(String.valueOf(mValue));
	}

	public int getValue() {
		return mValue;
	}

	@Override
	protected View onCreateDialogView() {
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax - mMin);
		// Offset by min: with min 50 and max 150, a value of 80 shows as progress 30 of 100.
		mSeekBar.setProgress(mValue - mMin);
		return mSeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The change listener can veto the new value; a cancelled dialog keeps the old one.
		if (positiveResult && callChangeListener(mSeekBar.getProgress() + mMin)) {
			setValue(mSeekBar.getProgress() + mMin);
		}
		super.onDialogClosed(positiveResult);
	}
}
