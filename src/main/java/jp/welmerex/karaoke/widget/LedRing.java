/*
 * Draws a 240-degree gauge ring as a background arc, with a foreground arc over it whose sweep is
 * proportional to the current value. Values outside the range are ignored, and setting a new range
 * clamps the current value into it before redrawing.
 */
package jp.welmerex.karaoke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LedRing extends View {
	private static final int ANGLE_MIN = -210;
	private static final int ANGLE_MAX = 30;
	/**
	 * Canvas angles run clockwise from three o'clock, so the arc starts at the lower left at -210,
	 * passes over the top and ends at the lower right at 30.
	 */
	private static final int ANGLE_RANGE = ANGLE_MAX - ANGLE_MIN;

	private float mMaxValue = 100;
	private float mMinValue = 0;
	private float mValue = (mMaxValue - mMinValue) / 2;
	private int mRingBackColor = Color.DKGRAY;
	private int mRingForeColor = Color.GREEN;
	private float mRingWidth = 3;

	private Paint mPaint = new Paint();

	private RectF mRect = new RectF();

	public LedRing(Context context) {
		super(context);
	}

	public LedRing(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LedRing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMinMaxValue(float minValue, float maxValue) {
		if (!(minValue < maxValue)) {
			return;
		}
		mMinValue = minValue;
		mMaxValue = maxValue;
		if (mValue < minValue) {
			mValue = minValue;
		}

		if (mValue > maxValue) {
			mValue = maxValue;
		}
		invalidate();
	}

	public void setValue(float value) {
		if (value < mMinValue || mMaxValue < value) {
			return;
		}

		mValue = value;
		invalidate();
	}

	public void setRingForeColor(int color) {
		mRingForeColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		// Moving in by half the stroke width keeps the whole stroke inside the view.
		mRect.inset(mRingWidth / 2, mRingWidth / 2);

		mPaint.setStrokeWidth(mRingWidth);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);

		mPaint.setColor(mRingBackColor);
		// The sweep in degrees: with a range of 0 to 100, a value of 50 gives 120 and a value of 0
		// draws no foreground arc.
		int ringAlpha = (int) ((mValue - mMinValue) * ANGLE_RANGE / (mMaxValue - mMinValue));
		canvas.drawArc(mRect, ANGLE_MIN, ANGLE_RANGE, false, mPaint);
		mPaint.setColor(mRingForeColor);
		canvas.drawArc(mRect, ANGLE_MIN, ringAlpha, false, mPaint);
	}
}
