/*
 * A preference that stores a date as epoch milliseconds and edits it in a dialog holding a
 * DatePicker. The dialog starts from a date restored after a configuration change if there is one,
 * and otherwise from the persisted value. onSaveInstanceState wraps the parent state together with
 * the picker's current date, so a pick that has not been confirmed survives recreation.
 * onDialogClosed clears that restored date and persists only on a positive result, and getValue
 * renders the stored date as year/month/day text.
 */
package jp.welmerex.karaoke.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerPreference extends DialogPreference {
	private static final long DEFAULT_DATE = 0;
	private static final long INVALIDE_DATE = Long.MAX_VALUE;
	private static final String DATE_FORMAT = "%04d/%02d/%02d";
	private static final String KEY_INSTANCE = "instanceState";
	private static final String KEY_DATE = "date";

	private DatePicker mDatePicker;

	/**
	 * Long.MAX_VALUE means nothing was restored, so the dialog falls back to the persisted date.
	 */
	private long mRestoredDate = INVALIDE_DATE;

	public DatePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DatePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView() {
		mDatePicker = new DatePicker(getContext());

		// With nothing persisted, DEFAULT_DATE 0 opens the picker at the epoch date in the local
		// time zone.
		long longDate = mRestoredDate == INVALIDE_DATE ? getPersistedLong(DEFAULT_DATE) : mRestoredDate;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(longDate);
		mDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

		mDatePicker.setSpinnersShown(isTablet());

		return mDatePicker;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle savedInstanceState = (Bundle) state;
			mRestoredDate = savedInstanceState.getLong(KEY_DATE);
			// The parent's own state was nested under KEY_INSTANCE, so it is unwrapped before
			// being handed on.
			state = savedInstanceState.getParcelable(KEY_INSTANCE);
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// The picker exists only once the dialog view has been created; before that, the parent
		// state is returned as is, with no date added.
		if (mDatePicker != null) {
			Calendar cal = Calendar.getInstance();
			// set() changes only the year, month and day, so the stored milliseconds keep the
			// current time of day.
			cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

			final Bundle savedInstanceState = new Bundle();
			Parcelable parcelable = super.onSaveInstanceState();
			savedInstanceState.putParcelable(KEY_INSTANCE, parcelable);
			savedInstanceState.putLong(KEY_DATE, cal.getTimeInMillis());
			return savedInstanceState;
		}

		return super.onSaveInstanceState();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		mRestoredDate = INVALIDE_DATE;

		if (positiveResult) {
			final int year = mDatePicker.getYear();
			final int month = mDatePicker.getMonth();
			final int day = mDatePicker.getDayOfMonth();

			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day);
			persistLong(cal.getTimeInMillis());
		}

		super.onDialogClosed(positiveResult);
	}

	public String getValue() {
		long longDate = getPersistedLong(DEFAULT_DATE);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(longDate);
		// Calendar months start at 0, hence the +1; March 5 2020 formats as "2020/03/05".
		return String.format(DATE_FORMAT, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	private boolean isTablet() {
		// True for the large and xlarge size classes, whose values within the size mask are at or
		// above SCREENLAYOUT_SIZE_LARGE.
		return (getContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@SuppressWarnings("unused")
	private boolean isLandscape() {
		return getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
	}
}
