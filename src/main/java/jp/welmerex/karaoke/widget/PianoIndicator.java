/*
 * Draws a one-octave piano keyboard over a background image. It lights the keys whose semitones 0
 * to 11 were passed to setActiveTones and places a fading arrow under the key for the microphone
 * tone. Keys and the arrow are drawn only after setImages has loaded their drawables, and
 * onSizeChanged fills the key rectangles that onDraw uses. Drawing goes background, white keys,
 * arrow, then black keys, so the black keys overlap both the white keys and the arrow.
 */
package jp.welmerex.karaoke.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class PianoIndicator extends View {
	private static final float KEY_TOP_MARGIN = 0.23f;
	private static final float KEY_BOTTOM_MARGIN = 0.076f;
	private static final float KEY_LR_MARGIN = 0.04f;
	private static final float KEY_LR_PADDING = 2;
	private static final float BKEY_LR_PADDING = 8;
	private static final float BKEY_BOTTOM_MARGIN = 0.28f;
	/**
	 * Fraction of the height left below the keyboard area; the arrow extends into it.
	 */
	private static final float BOTTOM_PADDING = 0.2f;
	private static final float ARROW_TOP_MARGIN = 0.14f;
	private static final float ARROW_BOTTOM_MARGIN = 0.2f;
	private static final int WHITE_KEY_COUNT = 7;
	/**
	 * Semitone for each of the seven white key positions, left to right.
	 */
	private static final int[] mWhiteKeyIndexes = { 0, 2, 4, 5, 7, 9, 11 };
	/**
	 * Semitone for each gap between adjacent white keys. Gap 2, between the third and fourth white
	 * keys, has no black key; its -1 is never used as an index because that gap is always skipped.
	 */
	private static final int[] mBlackKeyIndexes = { 1, 3, -1, 6, 8, 10 };
	private static final int INVALID_BLACK_KEY_INDEX = 2;
	private static final int NOTE_E = 4;

	private static final int NORMAL = 0;
	private static final int ACTIVE = 1;

	private Drawable mBackground;
	private Rect mDrawRect = new Rect();
	private Drawable[] mWhiteKey = { null, null }; // 0: normal, 1: active
	private Drawable[] mBlackKey = { null, null }; // 0: normal, 1: active
	private Drawable mArrow = null; // Mic tone arrow
	/**
	 * Which of the 12 semitones are lit; rebuilt on every setActiveTones call.
	 */
	private boolean[] mMusicTones = new boolean[12];
	private Rect[] mKeyRects = new Rect[12];
	private Rect[] mArrowRects = new Rect[12];
	/**
	 * Semitone under which the arrow is drawn; an mArrowAlpha of 0 hides the arrow.
	 */
	private short mMicTone;
	private int mArrowAlpha;

	public PianoIndicator(Context context) {
		super(context);
		init();
	}

	public PianoIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PianoIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setValues(float value) {
		invalidate();
	}

	@Override
	public void setBackground(Drawable back) {
		mBackground = back;
	}

	public void setBackgroundImage(int resId) {
		// Loads only once: after a background has been set, a later call with another resource
		// does nothing.
		if (mBackground != null) {
			return;
		}

		Resources res = getContext().getResources();
		setBackground(new BitmapDrawable(res, BitmapFactory.decodeResource(res, resId)));
		// Clears the View's own background so that only mBackground is painted.
		super.setBackground(null);
	}

	public void setImages(int wkeyResId, int wkeyActiveResId, int bkeyResId, int bkeyActiveResId, int arrowResId) {
		Resources res = getContext().getResources();
		mWhiteKey[0] = new BitmapDrawable(res, BitmapFactory.decodeResource(res, wkeyResId));
		mWhiteKey[1] = new BitmapDrawable(res, BitmapFactory.decodeResource(res, wkeyActiveResId));
		mBlackKey[0] = new BitmapDrawable(res, BitmapFactory.decodeResource(res, bkeyResId));
		mBlackKey[1] = new BitmapDrawable(res, BitmapFactory.decodeResource(res, bkeyActiveResId));
		mArrow = new BitmapDrawable(res, BitmapFactory.decodeResource(res, arrowResId));
	}

	public void setActiveTones(short[] tones, int size, short micTone, int alpha) {
		Arrays.fill(mMusicTones, false);

		// Only the first size entries are read, values outside 0 to 11 are ignored, and duplicates
		// just set the same flag again.
		for (int i = 0; i < size; i++) {
			if (tones[i] >= 0 && tones[i] < 12) {
				mMusicTones[tones[i]] = true;
			}
		}

		// An out-of-range micTone leaves the previous arrow tone and alpha unchanged.
		if (micTone >= 0 && micTone < 12) {
			mMicTone = micTone;
			mArrowAlpha = alpha;
		}
		invalidate();
	}

	public void resetActiveTones() {
		// A size of 0 means the null array is never read; micTone 0 is valid, so alpha 0 is stored
		// and the arrow is hidden.
		setActiveTones(null, 0, (short) 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// For example, with h 100 and w 700 the draw area is 700 by 80, the side margin is 28 and
		// the white key width is 92, so the white keys run from y 18 to y 73.
		mDrawRect.set(0, 0, w, h - (int) (h * BOTTOM_PADDING));
		final float lrmargin = mDrawRect.width() * KEY_LR_MARGIN;
		final float wkeyWidth = (mDrawRect.width() - lrmargin * 2) / WHITE_KEY_COUNT;
		final float wkeyTop = mDrawRect.height() * KEY_TOP_MARGIN;
		final float wkeyBottom = mDrawRect.height() - mDrawRect.height() * KEY_BOTTOM_MARGIN;
		final float wkeyLeft = mDrawRect.width() * KEY_LR_MARGIN;

		// White Keys
		for (int i = 0; i < WHITE_KEY_COUNT; i++) {
			float left = wkeyLeft + i * wkeyWidth + KEY_LR_PADDING;
			mKeyRects[mWhiteKeyIndexes[i]] = new Rect((int) left, (int) wkeyTop,
					(int) (left + wkeyWidth - KEY_LR_PADDING), (int) wkeyBottom);
		}

		// Arrows
		for (int i = 0; i < 12; i++) {
			// Arrows step by half a white key. Semitones after E skip one step because no black
			// key sits between E and F: tone 4 gives j 4, under the third white key, and tone 5
			// gives j 6, under the fourth.
			int j = i <= NOTE_E ? i : i + 1;
			// The arrow spans 86% to 120% of the draw-area height, reaching into the bottom
			// padding; with a draw height of 80 that is y 68 to 96.
			float top = mDrawRect.height() - mDrawRect.height() * ARROW_TOP_MARGIN;
			float bottom = mDrawRect.height() + mDrawRect.height() * ARROW_BOTTOM_MARGIN;
			float left = lrmargin + wkeyWidth / 2.0f * j + KEY_LR_PADDING / 2;
			mArrowRects[i] = new Rect((int) left, (int) top, (int) (left + wkeyWidth), (int) bottom);
		}

		// Black Keys
		float bkeyTop = mDrawRect.height() * KEY_TOP_MARGIN;
		float bkeyBottom = mDrawRect.height() - mDrawRect.height() * BKEY_BOTTOM_MARGIN;
		float bkeyWidth = wkeyWidth * 1;
		// Starting half a white key in, minus 3, places each black key across the boundary between
		// two white keys; with the example sizes, slot 0 spans x 79 to 163.
		float bkeyLeft = lrmargin + (wkeyWidth / 2.0f - 3);
		for (int i = 0; i < 6; i++) {
			if (i == INVALID_BLACK_KEY_INDEX) {
				continue;
			}
			float left = bkeyLeft + i * bkeyWidth + BKEY_LR_PADDING;
			mKeyRects[mBlackKeyIndexes[i]] = new Rect((int) left, (int) bkeyTop, (int) (left + bkeyWidth
					- BKEY_LR_PADDING), (int) bkeyBottom);
		}
	}

	public Rect getArrowRect(int index) {
		// An out-of-range index gives null, and every entry is still null until the first size
		// change.
		if (index < 0 || index >= mArrowRects.length) {
			return null;
		}
		return mArrowRects[index];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Background
		mDrawRect.set(0, 0, getWidth(), getHeight() - (int) (getHeight() * BOTTOM_PADDING));
		if (mBackground != null) {
			mBackground.setBounds(mDrawRect);
			mBackground.draw(canvas);
		}

		// Piano Keys
		final float margin = mDrawRect.width() * KEY_LR_MARGIN;
		final float keyWidth = (mDrawRect.width() - margin * 2) / WHITE_KEY_COUNT;

		// White Keys
		if (mWhiteKey[0] != null && mWhiteKey[1] != null) {
			for (int i = 0; i < WHITE_KEY_COUNT; i++) {
				int state = mMusicTones[mWhiteKeyIndexes[i]] ? ACTIVE : NORMAL;
				mWhiteKey[state].setBounds(mKeyRects[mWhiteKeyIndexes[i]]);
				mWhiteKey[state].draw(canvas);
			}
		}

		// Arrow
		if (mArrow != null && mArrowAlpha > 0) {
			// Uses the same half-key stepping and bounds as the mArrowRects entry for mMicTone.
			int i = mMicTone <= NOTE_E ? mMicTone : mMicTone + 1;
			float top = mDrawRect.height() - mDrawRect.height() * ARROW_TOP_MARGIN;
			float bottom = mDrawRect.height() + mDrawRect.height() * ARROW_BOTTOM_MARGIN;
			float left = margin + keyWidth / 2.0f * i + KEY_LR_PADDING / 2;
			mArrow.setAlpha(mArrowAlpha);
			mArrow.setBounds((int) left, (int) top, (int) (left + keyWidth), (int) bottom);
			mArrow.draw(canvas);

		}

		// Black Keys
		if (mBlackKey[0] != null && mBlackKey[1] != null) {
			for (int i = 0; i < 6; i++) {
				if (i == INVALID_BLACK_KEY_INDEX) {
					continue;
				}
				int state = mMusicTones[mBlackKeyIndexes[i]] ? ACTIVE : NORMAL;
				mBlackKey[state].setBounds(mKeyRects[mBlackKeyIndexes[i]]);
				mBlackKey[state].draw(canvas);
			}
		}
	}

	private void init() {
	}
}
