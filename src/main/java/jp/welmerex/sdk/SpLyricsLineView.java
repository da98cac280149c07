/*
 * Draws one lyrics line as a single string and overlays a fill colour as playback advances.
 * setLyrics loads one line's words and timings from SpParsedLyrics, and setPosition moves the
 * playback time. onDraw first paints the whole line in the base paint. In LSY mode it paints the
 * whole line again in the fill paint while the line is active. In WSY mode it repaints only up to
 * a clip width that grows word by word. onMeasure fixes the baseline and, when auto-fit is on,
 * shrinks the base paint's text size to fit the width. onDraw reuses that size for the fill paint.
 */
package jp.welmerex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

class SpLyricsLineView extends SpAbstractView {

	/**
	 * Concatenation of the current line's words. It is never null, because setText maps null to
	 * "".
	 */
	private String mText = "";

	private StringBuilder mBuilder = new StringBuilder();

	// This Text Paint is for doing all text calculations with.
	private TextPaint mTextPaint;

	// This Text Paint is for filling.
	private TextPaint mFillPaint;

	// Specify whether the text should scale.
	private boolean mAutoFit;

	// max text height
	private float mTextMaxHeight;

	// Raw font size
	private float mRawTextSize;

	// Text baseline
	private float mBaseline;

	private boolean mLoggable;
	private boolean mDrawFps;

	private int mCounter;
	private int mFps;

	/**
	 * -1 means the FPS window has not started yet. The first drawFps call then opens it.
	 */
	private long mStartTime = -1;

	private int mPosition;
	/**
	 * Holds the last result of setPosition: -1 before the line, 0 inside it, 1 after it. It lets
	 * repeated calls outside the line skip redundant invalidations.
	 */
	private int mPositionStatus;

	private SpLyricsType mLyricsType;
	/**
	 * Effective drawing mode. It never ranks above mLyricsType in enum order, so a line cannot be
	 * drawn with finer timing than its data has.
	 */
	private SpLyricsType mLyricsMode;
	// start and end timing of each word, stored as pairs
	private int[] mWordTimings;
	private String[] mWords;

	private final Paint mPaint = new Paint();

	private int mLineStartTiming;
	private int mLineEndTiming;

	@SuppressWarnings("deprecation")
	public SpLyricsLineView(Context context) {
		super(context, null);

		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(true);

		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		// Resolving SP units needs display metrics. getResources falls back to the system
		// resources, so this also works without a context.
		setTextSize(15);

		useHadwareAcceleration();
	}

	@TargetApi(11)
	private void useHadwareAcceleration() {
		if (AndroidUtils.hasHoneycomb()) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	private float getDimensionPixelSize(int unit, float value) {
		return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
	}

	/**
	 * requestLayout is needed because the measured width depends on the text. invalidate repaints
	 * it.
	 */
	private void setText(String text) {
		mText = text == null ? "" : text;

		requestLayout();
		invalidate();
	}

	public String getText() {
		return mText;
	}

	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setTextSize(int unit, float size) {
		setRawTextSize(getDimensionPixelSize(unit, size));
	}

	private void setRawTextSize(float size) {
		if (size != mRawTextSize) {
			mRawTextSize = size;
			requestLayout();
		}
	}

	public float getTextSize() {
		return mRawTextSize;
	}

	public void setTextColor(int color) {
		if (mTextPaint.getColor() != color) {
			mTextPaint.setColor(color);
			invalidate();
		}
	}

	public int getTextColor() {
		return mTextPaint.getColor();
	}

	public void setFillTextColor(int color) {
		if (mFillPaint.getColor() != color) {
			mFillPaint.setColor(color);
			invalidate();
		}
	}

	public int getFillTextColor() {
		return mFillPaint.getColor();
	}

	/**
	 * Mirrors Android's own algorithmic styling. Style bits the chosen typeface lacks are faked on
	 * both paints. Example: style BOLD|ITALIC on a typeface that only has BOLD leaves need =
	 * ITALIC, so skew is set to -0.25 and fake bold stays off.
	 */
	public void setTypeface(Typeface typeface, int style) {
		if (style > 0) {
			if (typeface == null) {
				typeface = Typeface.defaultFromStyle(style);
			} else {
				typeface = Typeface.create(typeface, style);
			}

			setTypeface(typeface);

			// now compute what (if any) algorithmic styling is needed
			int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
			int need = style & ~typefaceStyle;
			mTextPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
			mTextPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
			mFillPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
			mFillPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
		} else {
			mTextPaint.setFakeBoldText(false);
			mTextPaint.setTextSkewX(0);
			mFillPaint.setFakeBoldText(false);
			mFillPaint.setTextSkewX(0);
			setTypeface(typeface);
		}
	}

	public void setTypeface(Typeface typeface) {
		if (mTextPaint.getTypeface() != typeface) {
			mTextPaint.setTypeface(typeface);
			mFillPaint.setTypeface(typeface);

			requestLayout();
			invalidate();
		}
	}

	public void setShadowLayer(float radius, float dx, float dy, int color) {
		mTextPaint.setShadowLayer(radius, dx, dy, color);
		invalidate();
	}

	public void setAutoFitEnabled(boolean enable) {
		if (mAutoFit != enable) {
			mAutoFit = enable;
			requestLayout();
			invalidate();
		}
	}

	private static float maxTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return fm.descent - fm.ascent;
	}

	/**
	 * Tests whether the given value is near a specified target.
	 * 
	 * @param value
	 *            The value to test.
	 * @param target
	 *            The target value.
	 * @param threshold
	 *            How close it has to be to be "near".
	 * @return True if {@code value} is closer to {@code target} than {@code threshold}.
	 */
	private static boolean near(float value, float target, float threshold) {
		return Math.abs(value - target) < threshold;
	}

	/**
	 * Tests whether the given width fits in the target width and is near it.
	 * 
	 * @param width
	 *            The width to test.
	 * @param target
	 *            The desired width.
	 * @param threshold
	 *            How close it has to be to be "almost".
	 * @return True if {@code width} does not exceed {@code target} and is near it.
	 */
	private static boolean widthAlmostFit(float width, float target, float threshold) {
		if (width > target) {
			return false;
		}

		if (near(width, target, threshold)) {
			return true;
		}

		return false;
	}

	/**
	 * Auto-fit always restarts from mRawTextSize, because the paint size is reset first. The
	 * fitted size is left in mTextPaint and not written back to mRawTextSize.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();

		mTextPaint.setTextSize(mRawTextSize);
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		mTextMaxHeight = fontMetrics.descent - fontMetrics.ascent;
		// descent - ascent + paddingTop - descent simplifies to paddingTop - ascent. The line's
		// top therefore sits at the top padding. These metrics use the raw size, so a shrunk text
		// keeps the raw line height.
		mBaseline = mTextMaxHeight + paddingTop - fontMetrics.descent;

		float availableWidth = 0;
		if (widthMode == MeasureSpec.EXACTLY) {
			// Exact width.
			availableWidth = widthSize - paddingLeft - paddingRight;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Constrain the width.
			availableWidth = widthSize - paddingLeft - paddingRight;
		} else {
			// No width constraint, so the text keeps its natural width.
			availableWidth = Float.MAX_VALUE;
		}

		float textWidth = mTextPaint.measureText(mText);

		// Halving search on text size. Example: raw 40 gives dt 20. If still too wide the size
		// becomes 20 and dt 10; if now narrow it becomes 30 and dt 5, and so on. It stops once the
		// width is at most 10 px under the available width and not over it, or after 11 resizes.
		if (mAutoFit && textWidth > availableWidth) {
			// binary search for a text size that almost fits the available width
			float textSize = mRawTextSize;
			float dt = textSize / 2;
			int iterations = 0;
			do {
				if (widthAlmostFit(textWidth, availableWidth, 10f)) {
					break;
				} else {
					if (textWidth > availableWidth) {
						textSize -= dt;
					} else {
						textSize += dt;
					}
					mTextPaint.setTextSize(textSize);
					textWidth = mTextPaint.measureText(mText);
					++iterations;
				}
				dt /= 2;
			} while (iterations <= 10);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected int hGetMinimumHeight() {
		return hGetMaximumHeight();
	}

	@Override
	protected int hGetMinimumWidth() {
		return hGetMaximumWidth();
	}

	@Override
	protected int hGetMaximumHeight() {
		float height = mTextMaxHeight;
		return (int) Math.ceil(height) + getPaddingTop() + getPaddingBottom();
	}

	@Override
	protected int hGetMaximumWidth() {
		// Measured at the paint's current size, so after auto-fit this reports the shrunk width.
		float width = mTextPaint.measureText(mText);
		return (int) Math.ceil(width) + getPaddingLeft() + getPaddingRight();
	}

	@Override
	public Resources getResources() {
		Context context = getContext();
		if (context == null) {
			return Resources.getSystem();
		}

		return context.getResources();
	}

	/**
	 * Must run before setLyricsMode, which compares against mLyricsType. index must be valid for
	 * every table in parsedLyrics. Position is reset to -1, so the fill starts hidden unless a
	 * line begins before -1.
	 */
	public void setLyrics(SpParsedLyrics parsedLyrics, int index) {
		mLyricsType = parsedLyrics.type;
		mWords = parsedLyrics.token_table[index];
		mWordTimings = parsedLyrics.time_table[index];

		mLineStartTiming = parsedLyrics.start_times[index];
		mLineEndTiming = parsedLyrics.end_times[index];

		mBuilder.setLength(0);
		for (String word : mWords) {
			mBuilder.append(word);
		}

		setPosition(-1);
		setText(mBuilder.toString());
		// Usually picks the line's own type. When the mode already equals that type, the early
		// return leaves it unchanged.
		setLyricsMode(mLyricsType);
	}

	public void setLyricsMode(SpLyricsType lyricsMode) {
		if (lyricsMode == mLyricsMode) {
			return;
		}

		// Enum order is UNDEFINED < TXT < LSY < WSY. Example: WSY requested on LSY data gives LSY,
		// while TXT requested on WSY data gives TXT.
		if (mLyricsType.compareTo(lyricsMode) >= 0) {
			mLyricsMode = lyricsMode;
		} else {
			mLyricsMode = mLyricsType;
		}

		invalidate();
	}

	/**
	 * Start and end are inclusive bounds. Inside the line every call invalidates, because the WSY
	 * fill grows with each position. Outside it, a redraw happens only when the side changes.
	 */
	public int setPosition(int position) {
		if (mLoggable) {
			SpLog.d("SP_SDK", "setPosition(): position=" + position);
		}
		mPosition = position;

		int status;

		if (mPosition < mLineStartTiming) {
			status = -1;
			if (mPositionStatus != -1) {
				invalidate();
			}
		} else if (mLineEndTiming < mPosition) {
			status = 1;
			if (mPositionStatus != 1) {
				invalidate();
			}
		} else {
			status = 0;
			invalidate();
		}

		mPositionStatus = status;

		return status;
	}

	public void setLogEnabled(boolean enabled) {
		mLoggable = enabled;
	}

	public void setDrawFpsEnabled(boolean enabled) {
		mDrawFps = enabled;
	}

	@TargetApi(11)
	private boolean isViewHardwareAccelerated() {
		if (AndroidUtils.hasHoneycomb()) {
			return isHardwareAccelerated();
		}

		return false;
	}

	@TargetApi(11)
	private boolean isCanvasHardwareAccelerated(Canvas canvas) {
		if (AndroidUtils.hasHoneycomb()) {
			return canvas.isHardwareAccelerated();
		}

		return false;
	}

	private void drawFps(Canvas canvas) {
		mPaint.setTextSize(getTextSize() * 0.5f);

		// Counts frames over windows longer than one second. The shown value is the previous
		// window's count.
		if (mStartTime == -1) {
			mStartTime = SystemClock.elapsedRealtime();
			mCounter = 0;
		}

		long time = SystemClock.elapsedRealtime();
		long diff = time - mStartTime;

		// The suffix case encodes acceleration. "FPS" means both the view and the canvas are
		// hardware accelerated, "Fps" means only the view is, and "fps" means neither is.
		canvas.drawText(mFps + (isViewHardwareAccelerated() ? (isCanvasHardwareAccelerated(canvas) ? " FPS" : " Fps") : " fps"),
				0, mBaseline, mPaint);

		if (diff > 1000L) {
			mStartTime = time;
			mFps = mCounter;
			mCounter = 0;
		}

		++mCounter;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mLoggable) {
			SpLog.d("SP_SDK", "onDraw(): status=" + mPositionStatus);
		}

		if (mDrawFps) {
			drawFps(canvas);
		}

		int paddingLeft = getPaddingLeft();

		canvas.drawText(mText, paddingLeft, mBaseline, mTextPaint);

		// TXT mode shows only the base text. Outside the line's time range no fill is drawn.
		if (mLyricsMode == SpLyricsType.TXT) {
			return;
		}

		if (mPosition < mLineStartTiming || mLineEndTiming < mPosition) {
			return;
		}

		float textSize = mTextPaint.getTextSize();
		// Matches any size auto-fit chose, so the fill lines up with the base text.
		mFillPaint.setTextSize(textSize);

		if (mLyricsMode == SpLyricsType.LSY) {
			canvas.drawText(mText, paddingLeft, mBaseline, mFillPaint);
			return;
		}

		mBuilder.setLength(0);

		float width = 0;

		// Word timings are stored as pairs, start at index*2 and end at index*2+1. Words already
		// finished count at full width, and the current word counts in proportion to elapsed time.
		// Example: a 40 px word spanning 1000 to 2000 at position 1500 adds 20 px. The loop stops
		// at the first word not yet started.
		for (int index = 0; index < mWords.length; index++) {
			int start = mWordTimings[index * 2 + 0];
			if (mPosition < start) {
				break;
			}

			int end = mWordTimings[index * 2 + 1];
			float strWidth = mFillPaint.measureText(mWords[index]);
			if (mPosition <= end) {
				// A zero-length word counts fully once reached, which also avoids dividing by
				// zero.
				if (end != start) {
					strWidth *= (float) (mPosition - start) / (end - start);
				}
			}

			width += strWidth;
		}

		// The full line is drawn again in the fill paint, but clipped to the progress width. Only
		// the part sung so far changes colour.
		canvas.clipRect(0, 0, width + paddingLeft, getHeight());
		canvas.drawText(mText, paddingLeft, mBaseline, mFillPaint);
	}

}
