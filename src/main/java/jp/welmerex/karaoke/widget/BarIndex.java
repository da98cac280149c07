/*
 * Draws a ruler-like scale of five vertical tick lines spaced evenly across the view, all rising
 * from its bottom edge: the two end ticks run the full height, the middle one 70% of it and the
 * other two 50%.
 */
package jp.welmerex.karaoke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BarIndex extends View {
	/** インデックスの色. */
	private static final int INDEX_COLOR = Color.DKGRAY;

	/** インデックスの線の縦幅(中心). */
	private static final float CENTER_INDEX_HEIGHT_RATIO = 0.7f;

	/** インデックスの線の縦幅(中心以外). */
	private static final float NORMAL_INDEX_HEIGHT_RATIO = 0.5f;

	/** インデックスの線幅. */
	private static final float STROKE_WIDTH = 2;

	/** インデックス数. */
	private static final int INDEX_COUNT = 5;

	private final Paint mPaint = new Paint();

	private final RectF mRect = new RectF();

	public BarIndex(Context context) {
		super(context);
		init();
	}

	public BarIndex(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BarIndex(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(INDEX_COLOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Using width-1 and height-1 keeps the last pixel row and column inside the view, and the
		// horizontal inset of 1 keeps the 2-pixel end strokes from being clipped.
		mRect.set(0, 0, getWidth() - 1, getHeight() - 1);
		mRect.inset(1, 0);

		// Four gaps for five ticks: a width of 101 gives a rect width of 98 and an offset of 24.5,
		// so the ticks land at x 1, 25.5, 50, 74.5 and 99.
		final float offset = mRect.width() / 4f;
		final float height = mRect.height();
		for (int i = 0; i < INDEX_COUNT; i++) {
			float x = offset * i + 1;
			float y;
			// y is where each tick starts; with a height of 100 the center tick starts at 30 and
			// the two normal ticks at 50.
			if (i == 0 || i == 4) {
				y = 0;
			} else if (i == 2) {
				y = height - height * CENTER_INDEX_HEIGHT_RATIO;
			} else {
				y = height - height * NORMAL_INDEX_HEIGHT_RATIO;
			}

			canvas.drawLine(x, y, x, height, mPaint);
		}
	}
}
