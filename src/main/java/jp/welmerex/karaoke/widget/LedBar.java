/*
 * Draws a level meter of two side-by-side columns, each made of ten segments stacked bottom to
 * top. Each column keeps its own value. The setters reject values outside the min/max range and
 * redraw, and changing the range clamps both stored values into it. onDraw turns each value into a
 * count of lit segments from the bottom and picks each segment's color from that count and the
 * zone thresholds.
 */
package jp.welmerex.karaoke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LedBar extends View {
	private static final int MAX_ROWS = 10;
	private static final int MAX_COLUMNS = 2;

	private static final int RED_ZONE = 11;
	private static final int YELLOW_ZONE = 11;

	private float mMinValue = 0;
	private float mMaxValue = 100;
	/**
	 * One value per column, in the same left-to-right order as the columns are drawn.
	 */
	private float[] mValue = new float[2];
	private int mTopMargin = 8;
	private int mLeftMargin = 9;
	private int mRightMargin = 0;
	private int mBottomMargin = 1;
	private float mInsetX = 4;
	private float mInsetY = 1;

	private int mInactiveColor = Color.GRAY;
	private int mActiveColor = Color.GREEN;
	private int mYellowZoneColor = Color.YELLOW;
	private int mRedZoneColor = Color.RED;
	private Paint mPaint = new Paint();
	private RectF mRect = new RectF();
	private RectF mRowRect = new RectF();
	private RectF mColRect = new RectF();

	public LedBar(Context context) {
		super(context);
		init();
	}

	public LedBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LedBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setMinMaxValue(float minValue, float maxValue) {
		// The comparison is negated so that NaN bounds are rejected along with min >= max.
		if (!(minValue < maxValue)) {
			return;
		}
		mMinValue = minValue;
		mMaxValue = maxValue;
		for (int i = 0; i < MAX_COLUMNS; i++) {
			if (mValue[i] < minValue) {
				mValue[i] = minValue;
			}

			if (mValue[i] > maxValue) {
				mValue[i] = maxValue;
			}
		}
		invalidate();
	}

	public void setActiveColor(int color) {
		mActiveColor = color;
		invalidate();
	}

	private void init() {
		for (int i = 0; i < MAX_COLUMNS; i++) {
			// Runs before any range change, so with the default range of 0 to 100 both columns
			// start at 50.
			mValue[i] = (mMaxValue - mMinValue) / 2;
		}
	}

	public void setValues(float value) {
		if (value < mMinValue || mMaxValue < value) {
			return;
		}

		for (int i = 0; i < MAX_COLUMNS; i++) {
			mValue[i] = value;
		}
		invalidate();
	}

	public void setValueAt(int column, float value) {
		if (column < 0 || MAX_COLUMNS <= column) {
			return;
		}
		if (value < mMinValue || mMaxValue < value) {
			return;
		}

		mValue[column] = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(mLeftMargin, mTopMargin, getWidth() - mRightMargin,
				getHeight() - mBottomMargin);
		// Growing the area by the insets here cancels the later per-column and per-row shrinking
		// at the outer edges. The segments therefore still meet the margins, while gaps of
		// 2*mInsetX stay between columns and 2*mInsetY between rows.
		mRect.inset(-mInsetX, -mInsetY);

		float rowHeight = mRect.height() / MAX_ROWS;
		float colWidth = mRect.width() / MAX_COLUMNS;

		for (int col = 0; col < MAX_COLUMNS; col++) {
			// Truncated to whole segments: with a range of 0 to 100, a value of 45 gives 4.5, so 4
			// segments are lit.
			int value = (int) ((mValue[col] - mMinValue) / (mMaxValue - mMinValue) * MAX_ROWS);
			mColRect.set(mRect.left + col * colWidth, mRect.top, mRect.left + (col + 1) * colWidth, mRect.bottom);
			mColRect.inset(mInsetX, 0);

			for (int i = 0; i < MAX_ROWS; i++) {
				mRowRect.set(mColRect.left, mColRect.top + i * rowHeight, mColRect.right, mColRect.top
						+ (i + 1) * rowHeight);
				mRowRect.inset(0, mInsetY);

				// i counts from the top, so row runs from 10 down to 1 and the bottom segment is
				// row 1; rows up to value are lit.
				int row = MAX_ROWS - i;
				int color = mInactiveColor;
				if (row > value) {
					color = mInactiveColor;
				} else if (row >= RED_ZONE) {
					color = mRedZoneColor;
				} else if (row >= YELLOW_ZONE) {
					color = mYellowZoneColor;
				} else {
					color = mActiveColor;
				}

				mPaint.setColor(color);
				canvas.drawRect(mRowRect, mPaint);
			}
		}
	}
}
