/*
 * Animates the digits of a text view as a scramble that settles over a set time. start() saves the
 * current text and runs a TeasingTimer. On each tick, the timer redraws every digit that has not
 * yet settled with a random digit that differs from the one shown before, while other characters
 * stay fixed. The rightmost digits settle first. Finishing or cancel() puts the saved text back,
 * clears the teasing flag and tells the listener whether the run was cancelled.
 */
package jp.welmerex.karaoke.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Random;

public class TeasingText extends TextView {

	private String mText = null;
	private TeasingTimer mTimer;
	private boolean mTeasing = false;

	private OnCompletionListener mListener;

	public interface OnCompletionListener {
		void onTeasingCompletion(boolean cancel);
	}

	public TeasingText(Context context) {
		super(context);
	}

	public TeasingText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TeasingText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mListener = listener;
	}

	public boolean isTeasing() {
		return mTeasing;
	}

	/**
	 * Does nothing while a run is already active or when the text is empty. If the timer's
	 * interval works out to zero or less, it reports an uncancelled completion at once and leaves
	 * the text and the flag unchanged.
	 */
	public void start(long millisInFuture, long countDownInterval) {

		if (mTeasing) {
			return;
		}

		String text = (String)getText();
		if (text == null || text.equals("")) {
			return;
		}

		mText = text;
		mTimer = new TeasingTimer(millisInFuture, countDownInterval);

		if (mTimer.isValid()) {
			mTeasing = true;
			mTimer.start();
		}
		else {
			if (mListener != null)
				mListener.onTeasingCompletion(false);
		}
	}

	/**
	 * Acts only while teasing: it stops the timer, restores the saved text and reports a cancelled
	 * completion.
	 */
	public void cancel() {

		if (mTeasing == false) {
			return;
		}

		if (mTimer != null) {

			mTimer.cancel();
			if (mText != null)
				setText(mText);

			if (mListener != null)
				mListener.onTeasingCompletion(true);
		}

		mTeasing = false;
	}

	private class TeasingTimer extends CountDownTimer {

		private final String DIGITS = "0123456789";
		private String mText;
		private String mLastText;
		private long mInterval = 0;

		Random mRandom = new Random();

		public TeasingTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			mInterval = countDownInterval;

			mText = (String) getText();
			mLastText = mText;

			int num = 0;

			for (int i = 0; i < mText.length(); i++) {
				if (DIGITS.indexOf(mText.charAt(i)) >= 0) {
					num++;
				}
			}

			// Spread the duration so that one digit settles per interval
			if (num > 0) {
				mInterval = millisInFuture / (num + 1);
			}
		}

		public boolean isValid() {
			return (mInterval > 0);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String text = "";
			// count is how many digits, counted from the left, still scramble. With 3000 ms and
			// two digits the interval is 1000, so at 2500 ms left count is 3 and both digits
			// scramble, while at 900 ms it is 1 and only the first one does.
			int count = (int)(millisUntilFinished / mInterval) + 1;

			for (int i = 0; i < mText.length(); i++) {
				String c = mText.substring(i, i+1);
				if (DIGITS.contains(c) && count > 0) {
					// Pick a random digit that differs from the one shown last
					String subdigits = DIGITS.replace(mLastText.substring(i, i+1), "");
					text += subdigits.charAt(mRandom.nextInt(subdigits.length()));
					count--;
				}
				else {
					text += c;
				}
			}
			setText(text);
			mLastText = text;
		}

		@Override
		public void onFinish() {
			setText(mText);
			if (mListener != null) {
				mListener.onTeasingCompletion(false);
			}

			mTeasing = false;
		}
	}
}
