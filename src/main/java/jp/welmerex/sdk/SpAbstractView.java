/*
 * Subclasses report their minimum and maximum sizes, and onMeasure turns each pair into a measured
 * dimension according to the parent's constraint.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View measured from the minimum and maximum sizes its subclass reports.
 */
abstract class SpAbstractView extends View {

	SpAbstractView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract int hGetMinimumWidth();

	protected abstract int hGetMinimumHeight();

	protected abstract int hGetMaximumWidth();

	protected abstract int hGetMaximumHeight();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				measure(widthMeasureSpec, hGetMinimumWidth(), hGetMaximumWidth()),
				measure(heightMeasureSpec, hGetMinimumHeight(), hGetMaximumHeight()));
	}

	/**
	 * EXACTLY takes the parent's size. AT_MOST clamps that size between min and max, so AT_MOST
	 * 300 with min 100 and max 200 gives 200, and AT_MOST 50 gives 100. An unspecified constraint
	 * gives max.
	 */
	private static int measure(int spec, int min, int max) {
		int size = MeasureSpec.getSize(spec);
		switch (MeasureSpec.getMode(spec)) {
		case MeasureSpec.EXACTLY:
			return size;
		case MeasureSpec.AT_MOST:
			return Math.max(min, Math.min(max, size));
		default:
			return max;
		}
	}
}
