package jp.welmerex.karaoke.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rotary control drawn as a rotated knob bitmap over an optional background, with a 240-degree
 * ring showing the value. Dragging turns the knob by the change in the finger's angle around the
 * center, and a double tap resets it to the base value.
 */
@SuppressLint("FloatMath")
public class RotaryKnob extends View implements RotaryKnobInterface {
	/**
	 * OnKnobRotateListner
	 */
	public interface OnKnobRotateListner {
		/**
		 * onKnobRotate
		 * 
		 * @param knob
		 * @param value
		 */
		void onKnobRotate(RotaryKnob knob, float value);
	}

	/**
	 * Tag
	 */
	private static final String TAG = "RotaryKnob";

	/**
	 * Called from updateKnobRotation only when the value changes, and from resetToDefaultValue
	 * every time.
	 */
	private OnKnobRotateListner mListner = null;

	/**
	 * <pre>
	 * Knobコントロール　条件は２つしかない。
	 * 　１つは　クリックしてないとき
	 * 　２つは　クリックしてる時。
	 * 0 : normal
	 * 1 : highlight
	 * 2 : -max
	 * </pre>
	 */
	private static final int kKnobStateNormal = 0;
	private static final int kKnobStateHighlight = 1;
	/**
	 * This is the length of _img_knob, not a state; the two states index into it.
	 */
	private static final int kKnobStateMax = 2;

	/**
	 * <pre>
	 * イメージ
	 * ノーマル　＆　ハイライトのみ
	 * </pre>
	 */
	private Bitmap[] _img_knob = new Bitmap[kKnobStateMax];

	/**
	 * <pre>
	 * ノーマル　＆　ハイライト　です
-highlighted yes: kKnobStateHighlight:
-highlighted no : kKnobStateNormal:
	 * </pre>
	 */
	private boolean _highlighted = false;

	/**
	 * <pre>
	 * ステイト関係
	 * </pre>
	 */
	private boolean _highlightedImageAvailable = false;
	private boolean _needsNotify = true;
	private boolean _userInteractionEnabled = true;
	private boolean _doubleTapped = false;
	private boolean _fitWidth = false;
	/**
	 * Set by onDown and onShowPress, and cleared after the update on UP or CANCEL. The knob
	 * follows a touch only while this is true.
	 */
	private boolean _isValidTouch = false;

	/**
	 * <pre>
	 * ＲＯＴ　Degrees　関係
	 * </pre>
	 */
	private static final float MINIMUM_DEGREE = -120.0f;
	private static final float MAXIMUM_DEGREE = 120.0f;
	/**
	 * Negative so that dividing it by the negative _rangeValue (min - max) gives positive factors.
	 * The arc sweep uses its negation, 240.
	 */
	private static final float RANGE_DEGREE = -240.0f;

	/**
	 * Knob angle in degrees from straight up, clockwise positive, kept within
	 * MINIMUM_DEGREE..MAXIMUM_DEGREE.
	 */
	private float _degrees = 0.0f;
	private float _lastDegrees = _degrees;
	/**
	 * Degrees per value unit. With the default 0..100 range this is -240 / -100 = 2.4.
	 */
	private float _unitdegree = 1.0f;

	/**
	 * Marks a point with no touch, or a center before the size is known.
	 */
	private static final int DEFAULT_POS = -9999;

	/**
	 * <pre>
	 * ＲＯＴ　Value　関係
	 * </pre>
	 */
	private float _minimumValue = 0.0f;
	private float _maximumValue = 100.0f;
	/**
	 * Defaults to 50, which maps to 0 degrees (straight up).
	 */
	private float _value = (_maximumValue - _minimumValue) / 2;
	/**
	 * Holds min - max, so it is negative whenever max > min.
	 */
	private float _rangeValue = _minimumValue - _maximumValue;
	private float _baseValue = 0.0f;

	/**
	 * <pre>
	 * ポイント　であるのはやめて、ベースとしてこれを憶える。
	 * 　_point,  実際のタッチ時の X-点　Y-ポイント
	 * _pointCenter,　座標中心点。
	 * </pre>
	 */
	private Point _point = new Point(DEFAULT_POS, DEFAULT_POS);
	private Point _pointCenter = new Point(DEFAULT_POS, DEFAULT_POS);

	private static final int ARROW_OFFSETY = 0;
	private static final int BACKGROUND_OFFSETY = 0;
	private static final int BACKGROUND_INSET = 9;
	private static final float RING_WIDTH = 4.0f;

	private Paint _paint = new Paint();
	private int mRingBackColor = Color.DKGRAY;
	private int mRingForeColor = Color.GREEN;
	private Drawable mBackground ;

	private Rect _drawRect = new Rect();
	private RectF _rectf = new RectF();
	private LightingColorFilter mDimmedColorFilter = new LightingColorFilter(0xff909090, 0xff666666);

	private final GestureDetector.SimpleOnGestureListener _simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		/* (non-Javadoc)
		 * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(android.view.MotionEvent)
		 */
		@Override
		public boolean onDown(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            _isValidTouch = true;
			_highlighted = true;
			_point.set(x, y);
			onUpdateDegrees(x, y);

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Interaction is off during the reset. _doubleTapped makes onTouchEvent skip rotating
			// for this event.
			_userInteractionEnabled = false;
			_doubleTapped = true;
			resetToDefaultValue();
			_userInteractionEnabled = true;
			return super.onDoubleTap(e);
		}

		/* (non-Javadoc)
		 * @see android.view.GestureDetector.SimpleOnGestureListener#onShowPress(android.view.MotionEvent)
		 */
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
            int x = (int)e.getX();
            int y = (int)e.getY();

            _isValidTouch = true;
            _highlighted = true;
			_point.set(x, y);
			// Sets _lastDegrees to the finger angle first, so the update below sees no difference
			// and the knob does not jump.
			onUpdateDegrees(x, y);
			
			if (_userInteractionEnabled && _isValidTouch) {
				updateKnobRotation(x, y);
			}
		}

	};

	/**
	 * <pre>
	 * Callback Listener の設定
	 * 
	 * @param listener ...
	 * </pre>
	 */
	void setCallBackListener(OnKnobRotateListner listener) {
		setOnKnobRotateListner(listener);
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * @param context
	 */
	//----------------------------------------------------------------------
	public RotaryKnob(Context context) {
		super(context);
		initialize(context, _value, _minimumValue, _maximumValue, _baseValue);
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * @param context
	 * @param attrs
	 */
	//----------------------------------------------------------------------
	public RotaryKnob(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initialize(context, _value, _minimumValue, _maximumValue, _baseValue);
	}

	//----------------------------------------------------------------------
	/**
	 * <pre>
	 * タイトル：initialize
	 * @param context
	 * @param value
	 * @param min
	 * @param max
	 * @param baseValue
	 * 
	 * </pre>
	 */
	//----------------------------------------------------------------------
	private void initialize(Context context, float value, float min, float max, float baseValue) {
		_value = value;
		_minimumValue = min;
		_maximumValue = max;
		_rangeValue = _minimumValue - _maximumValue;
		// If min equals max, _rangeValue is zero and _unitdegree becomes infinite.
		_unitdegree = RANGE_DEGREE / _rangeValue;
		// With 0..100, a value of 50 gives -120 + 2.4 * 50 = 0 degrees.
		_degrees = MINIMUM_DEGREE + _unitdegree * _value;
		_lastDegrees = _degrees;
		_baseValue = baseValue;
		_highlighted = false;
		_gestureDetector = new GestureDetector(context, _simpleOnGestureListener);
		_gestureDetector.setIsLongpressEnabled(false);

		_paint.setAntiAlias(true);
		_paint.setFilterBitmap(true);
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * @param context
	 * @param value
	 * @param min
	 * @param max
	 * @param baseValue
	 */
	//----------------------------------------------------------------------
	public RotaryKnob(Context context, float value, float min, float max, float baseValue) {
		this(context);
		// this(context) already ran initialize with the defaults. This second call replaces those
		// values and the gesture detector.
		initialize(context, value, min, max, baseValue);
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * <pre>
	 * タイトル：_releaseObjects
	 * </pre>
	 */
	//----------------------------------------------------------------------
	private void _releaseObjects() {
		for (Bitmap b : _img_knob) {
		}
		_paint = null;
		mListner = null;
	}

	/* (non-Javadoc)
	 * @see android.view.View#destroyDrawingCache()
	 */
	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * @param canvas
	 */
	//----------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		final int width = this.getWidth();
		final int height = this.getHeight();

		_pointCenter.set(getWidth() / 2, getHeight() / 2);
		_drawRect.set(0, 0, width, height);
		_rectf.set(_drawRect);
		// _rectf keeps the full bounds for the ring; only the images are inset by
		// BACKGROUND_INSET.
		_drawRect.inset(BACKGROUND_INSET, BACKGROUND_INSET);

		if (isEnabled()) {
			_paint.setColorFilter(null);
		} else {
			_paint.setColorFilter(mDimmedColorFilter);
		}
		
		// mBackground may be any drawable; it is dimmed through its color filter.
		if (null != mBackground) {
			mBackground.setBounds(_drawRect);
			final boolean enabled = isEnabled();
			mBackground.setColorFilter(enabled ? null : mDimmedColorFilter);
			mBackground.draw(canvas);
		}

		Matrix matrix = new Matrix();
		// The rotation about the view center applies only between save and restore, so the
		// background and ring stay fixed.
		matrix.preRotate(_degrees, (float) width / 2, (float) height / 2);
		canvas.save();
		canvas.concat(matrix);

		_drawRect.top += ARROW_OFFSETY;
		_drawRect.bottom -= 2;
		// The highlight image is used only if setImage supplied one; otherwise the normal image is
		// drawn while pressed.
		if (_highlighted && _highlightedImageAvailable) {
			if (_img_knob[kKnobStateHighlight] != null)
				canvas.drawBitmap(_img_knob[kKnobStateHighlight], null, _drawRect, _paint);
		} else {
			if (_img_knob[kKnobStateNormal] != null)
				canvas.drawBitmap(_img_knob[kKnobStateNormal], null, _drawRect, _paint);
		}
		canvas.restore();
		
		// The ring rect has its bottom raised 6 px and is inset by the stroke width, so the stroke
		// stays inside the view.
		final int alpha = _paint.getAlpha();
		_rectf.bottom -= 6.0f;
		_rectf.inset(RING_WIDTH, RING_WIDTH);
		_paint.setStrokeWidth(RING_WIDTH);
		_paint.setAntiAlias(true);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setColor(mRingBackColor);
		_paint.setAlpha(alpha);
		// Canvas angles start at 3 o'clock and go clockwise, so MINIMUM_DEGREE - 90 = -210 starts
		// 120 degrees left of top. The track sweeps the full 240.
		canvas.drawArc(_rectf, MINIMUM_DEGREE-90, -1 * RANGE_DEGREE, false, _paint);
		if (isEnabled()) {
			_paint.setColor(mRingForeColor);
			_paint.setAlpha(alpha);
			// The sweep equals the knob's travel from the start. At 0 degrees it is 120, half the
			// track.
			canvas.drawArc(_rectf, MINIMUM_DEGREE-90, _degrees - MINIMUM_DEGREE, false, _paint);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		invalidate();
	}
	
	/**
	 * The drawable is only stored, not passed to View, so onDraw draws it inset and dimmed.
	 */
	@Override
	public void setBackground(Drawable background) {
		mBackground = background;
	}

	@Override
	public void setBackgroundImage(int id) {
		// An existing background wins, and later calls do nothing.
		if (null != mBackground) {
			return;
		}
		
		final Resources resources = getContext().getResources();
		setBackground(new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, id)));
		super.setBackground(null);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		_pointCenter.set(w / 2, h / 2);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	private GestureDetector _gestureDetector;

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * @param event
	 * @return
	 */
	//----------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are still consumed while disabled, so they do not reach views behind this one.
		if (!isEnabled())
			return true;
		
		if (!_userInteractionEnabled)
			return true;
		
		boolean shouldTurn = false;
		final int action = event.getAction();
		final int x = (int) event.getX();
        final int y = (int) event.getY();
		
		// This runs before the switch so that onDown can arm _isValidTouch and onDoubleTap can set
		// _doubleTapped for this same event.
		_gestureDetector.onTouchEvent(event);

		// -if doubleTapped, then don't let touch event being in.
		if (_doubleTapped) {
			_doubleTapped = false;
			_isValidTouch = false;
			return true;
		}

		switch (action) {
			// ACTION_DOWN has no case. It still rotates below when onDown armed the touch.
			case MotionEvent.ACTION_UP:
				_highlighted = false;
				_point.set(DEFAULT_POS, DEFAULT_POS);
				shouldTurn = true;
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				_highlighted = false;
				_point.set(DEFAULT_POS, DEFAULT_POS);
				shouldTurn = true;
				break;
		}
		// UP and CANCEL get one last update at the release point before the touch is disarmed
		// below.
		if (_userInteractionEnabled && _isValidTouch) {
			updateKnobRotation(x, y);
		}
		
		if (shouldTurn) {
			_isValidTouch = false;
		}
		return true;
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * <pre>
	 * タイトル：onUpdateDegrees
	 * 説明：
	 *        ROT　ON-TOUCH　-ON-MOVE　-ON-UP ....
	 * @param x
	 * @param y
	 * </pre>
	 */
	//----------------------------------------------------------------------
	private void onUpdateDegrees(int x, int y) {
		int dx, dy;

		_point.set(x, y);
		// convert Touch point coordinates into real coordinates system.
		// by converting the moving POINT into real POINT which equal to TOUCH POINT.
		// and the center point as the BASE POINT.
		dx = x - _pointCenter.x;
		dy = y - _pointCenter.y;
		// reverse it, beacue the axis of the Y in 2D is toward to DOWN way
		// we change and use the toward to UP way.
		dy = -dy;
		
		// Angle between straight up and the touch vector, 0..180. The sign then comes from the
		// side of center the touch is on: directly right is 90, directly left is -90.
		Point vector = new Point(dx, dy);
		// get the degree 
		float degrees = degreeBetweenPoints(new Point(0,1), vector);
		// check whether if the point is on the left line of the center line or on right.
		if (_pointCenter.x >= x)
			degrees = -degrees;
		// check for validation: not outside the MIN-MAX values
		if (degrees < MINIMUM_DEGREE)
			degrees = MINIMUM_DEGREE;
		// Touches beyond the 120-degree lines are pinned to the nearest end.
		if (MAXIMUM_DEGREE < degrees)
			degrees = MAXIMUM_DEGREE;
		// Stores the finger angle only; _degrees is left unchanged.
		_lastDegrees = degrees;
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * <pre>
	 * タイトル：degreeBetweenPoints
	 * 説明：
	 * Return degree in range of 0 to 180.
	 * @param first
	 * @param second
	 * @return
	 * </pre>
	 */
	//----------------------------------------------------------------------
	private float degreeBetweenPoints(Point first, Point second) {
		// Gives the unsigned angle via acos of the normalized dot product. A zero-length vector (a
		// touch exactly at the center) divides 0 by 0 and yields NaN.
		float degree = 0.0f;
		float dot;

		dot = first.x * second.x + first.y * second.y;
		degree = (float) Math
			.acos(dot / (float) Math.sqrt((first.x * first.x + first.y * first.y) * (second.x * second.x + second.y * second.y)));
		// Converts radians to degrees.
		degree = (float) (180.0f * degree / 3.141592653589793);
		return degree;
	}

	//----------------------------------------------------------------------
	/**
	 * <pre>
	 * タイトル：resetToDefaultValue
	 * </pre>
	 */
	//----------------------------------------------------------------------
	private void resetToDefaultValue() {
		// Unlike setValue, this always notifies the listener, even if the value was already the
		// base value.
		_value = _baseValue;
		_degrees = MINIMUM_DEGREE + _unitdegree * _value;
		if (mListner != null)
			mListner.onKnobRotate(this, _value);
		postInvalidate();
	}

	//**********************************************************************
	//----------------------------------------------------------------------
	/**
	 * <pre>
	 * タイトル：updateKnobRotation
	 * 説明：
	 * ROT　ON-TOUCH　-ON-MOVE　-ON-UP　とか。
	 * @param x
	 * @param y
	 * </pre>
	 */
	//----------------------------------------------------------------------
	private void updateKnobRotation(int x, int y) {
		// inputs
		int dx, dy;
		// Turns the knob by how far the finger angle moved from _lastDegrees, not to the finger's
		// absolute angle. It then maps the angle to a value and notifies on change.
		Point vector;
		float degrees;

		// convert Touch point coordinates into real coordinates system.
		// by converting the moving POINT into real POINT which equal to TOUCH POINT.
		// and the center point as the BASE POINT.
		dx = x - _pointCenter.x;
		dy = y - _pointCenter.y;
		// reverse it, beacue the axis of the Y in 2D is toward to DOWN way
		// we change and use the toward to UP way.
		dy = -dy;
		
		vector = new Point(dx, dy);
		// get the degree 
		degrees = degreeBetweenPoints(new Point(0,1), vector);
		// check whether if the point is on the left line of the center line or on right.
		if (_pointCenter.x >= x)
			degrees = -degrees;
		// check for validation: not outside the MIN-MAX values
		if (degrees < MINIMUM_DEGREE)
			degrees = MINIMUM_DEGREE;
		if (MAXIMUM_DEGREE < degrees)
			degrees = MAXIMUM_DEGREE;

		// calculating / processing
		float dif = _lastDegrees - degrees;
		// If _lastDegrees is 10 and the finger is now at 30, dif is -20 and the knob turns 20
		// degrees clockwise.
		_degrees = _degrees - dif;
		if (_degrees < MINIMUM_DEGREE)
			_degrees = MINIMUM_DEGREE;
		if (MAXIMUM_DEGREE < _degrees)
			_degrees = MAXIMUM_DEGREE;
		
		// ★_degree　が　リフレシュで新しく描かれる大事なプロパティです。
		postInvalidate();

		// Value units per degree. With 0..100 this is -100 / -240 ≈ 0.4167, so 0 degrees gives 0 +
		// 120 * 0.4167 = 50.
		float value = _rangeValue / RANGE_DEGREE;
		value = _minimumValue + (_degrees - MINIMUM_DEGREE) * value;

		// NaN comes from a touch at the center, since the clamps above let NaN through. A jump of
		// the full range or more is also rejected. In both cases the knob returns to the angle of
		// the current value and the value stays.
		if (Float.isNaN(value) || Float.compare(Math.abs(value - _value), Math.abs(_rangeValue)) >= 0) {
			_degrees = MINIMUM_DEGREE + _unitdegree * _value;
			degrees = _lastDegrees;
			value = _value;
		}

		// Exact float compare: the listener fires only when the value actually changed.
		if (_value != value) {
			_needsNotify = true;
			_value = value;
		} else {
			_needsNotify = false;
		}

		if (mListner != null && _needsNotify) {
			mListner.onKnobRotate(this, _value);
		}

		// From here _lastDegrees holds the finger angle, and the next call turns the knob by the
		// finger's change from it.
		_lastDegrees = degrees;
	}

	public OnKnobRotateListner getDelegate() {
		return mListner;
	}

	public void setOnKnobRotateListner(OnKnobRotateListner listner) {
		mListner = listner;
	}

	@Override
	public void setImage(int id, KnobState aId) {
		// Any state other than HIGHLIGHT loads the normal image.
		int state = kKnobStateNormal;
		switch (aId) {
			case HIGHLIGHT:
				state = kKnobStateHighlight;
				_highlightedImageAvailable = true;
				break;
			default:
				break;
		}
		Resources resources = getContext().getResources();
		_img_knob[state] = BitmapFactory.decodeResource(resources, id);
	}

	@Override
	public boolean getHighlited() {
		return _highlighted;
	}

	@Override
	public void setHighlighted(boolean highlited) {
		// Does not invalidate; the change shows on the next draw.
		_highlighted = highlited;
	}

	@Override
	public float getValue() {
		return _value;
	}

	@Override
	public void setValue(float value) {
		_value = value;
		// The listener is not called and the value is not clamped. With 0..100, 25 gives -120 +
		// 2.4 * 25 = -60.
		_degrees = MINIMUM_DEGREE + _unitdegree * _value;
		postInvalidate();
	}

	@Override
	public float getMinimumValue() {
		return _minimumValue;
	}

	@Override
	public void setMinimumValue(float value) {
		// Stores the bound and recomputes _rangeValue, _unitdegree and the knob angle.
		_minimumValue = value;
		_rangeValue = _minimumValue - _maximumValue;
		_unitdegree = RANGE_DEGREE / _rangeValue;
		_degrees = MINIMUM_DEGREE + _unitdegree * _value;
		postInvalidate();
	}

	@Override
	public float getMaximumValue() {
		return _maximumValue;
	}

	@Override
	public void setMaximumValue(float value) {
		// As with setMinimumValue, the value-to-angle mapping is recomputed.
		_maximumValue = value;
		_rangeValue = _minimumValue - _maximumValue;
		_unitdegree = RANGE_DEGREE / _rangeValue;
		_degrees = MINIMUM_DEGREE + _unitdegree * _value;
		postInvalidate();
	}

	@Override
	public boolean getFitWidth() {
		return _fitWidth;
	}

	@Override
	public void setFitWidth(boolean fitWidth) {
		_fitWidth = fitWidth;
	}

	@Override
	public boolean getUserInteractionEnabled() {
		return _userInteractionEnabled;
	}

	@Override
	public void setUserInteractionEnabled(boolean enable) {
		_userInteractionEnabled = enable;
	}

	@Override
	public int getAlphaValue() {
		return _paint.getAlpha();
	}

	@Override
	public void setAlphaValue(int value) {
		// Applies to _paint, which draws both the knob image and the ring.
		_paint.setAlpha(value);
	}
	
	
	public void setRingForeColor(int color) {
	    mRingForeColor = color;
	    // invalidate must run on the UI thread, unlike postInvalidate.
	    invalidate();
	}

}
