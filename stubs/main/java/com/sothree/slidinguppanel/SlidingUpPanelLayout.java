/*
 * Stand-in for SlidingUpPanelLayout (com.sothree.slidinguppanel), whose served versions lack the
 * calls the player makes. A ViewGroup of two children, the main view and the panel. Collapsed,
 * the panel shows its panelHeight at the bottom; dragging its dragView (or the panel) slides it,
 * and a tap there, on a button too, opens it to the anchor point (or fully) or closes it. The
 * slide offset runs from 1 (collapsed) to 0 (fully open); the listener hears every slide and where
 * the panel settles.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private final int panelHeight;
    private final int dragViewId;
    private final int touchSlop;
    private PanelSlideListener listener;
    private int coveredFadeColor;
    private float anchorPoint;
    private float slideOffset = 1f;
    private boolean slidingEnabled = true;
    private float downY;
    private float downOffset;
    private boolean dragging;
    private boolean tracking;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        panelHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight,
                (int) (68 * context.getResources().getDisplayMetrics().density));
        dragViewId = a.getResourceId(R.styleable.SlidingUpPanelLayout_dragView, NO_ID);
        a.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public void setCoveredFadeColor(int color) {
        coveredFadeColor = color;
        invalidate();
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0 && anchorPoint < 1) {
            this.anchorPoint = anchorPoint;
        }
    }

    public boolean isCollapsed() {
        return slideOffset == 1f;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Opens the panel to the given offset (0 fully open, the anchor point anchored). */
    public boolean expandPane(float offset) {
        if (getChildCount() < 2) {
            return false;
        }
        // Unlike the library, which animates the panel to the offset, this stub jumps there at
        // once: onPanelSlide fires a single time, and the collapsed, expanded or anchored callback
        // follows before expandPane returns.
        settle(Math.max(0f, Math.min(1f, offset)));
        return true;
    }

    private View panel() {
        return getChildAt(1);
    }

    /** How far the panel moves between collapsed and fully open. */
    private int slideRange() {
        return Math.max(0, panel().getMeasuredHeight() - panelHeight);
    }

    private void slideTo(float offset) {
        slideOffset = offset;
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onPanelSlide(panel(), offset);
        }
    }

    private void settle(float offset) {
        slideTo(offset);
        if (listener == null) {
            return;
        }
        if (offset == 1f) {
            listener.onPanelCollapsed(panel());
        } else if (offset == 0f) {
            listener.onPanelExpanded(panel());
        } else {
            listener.onPanelAnchored(panel());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() < 2) {
            return;
        }
        measureChild(getChildAt(0), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        LayoutParams lp = panel().getLayoutParams();
        int panelSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(lp.height, height), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        measureChild(panel(), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), panelSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() < 2) {
            return;
        }
        View main = getChildAt(0);
        main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        int top = (b - t) - panelHeight - Math.round((1f - slideOffset) * slideRange());
        panel().layout(0, top, panel().getMeasuredWidth(), top + panel().getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if ((coveredFadeColor >>> 24) != 0 && getChildCount() >= 2 && slideOffset < 1f) {
            int alpha = (int) ((coveredFadeColor >>> 24) * (1f - slideOffset));
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), panel().getTop());
            canvas.drawColor((alpha << 24) | (coveredFadeColor & 0xffffff));
            canvas.restore();
        }
    }

    private boolean onDragView(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        View drag = dragViewId != NO_ID ? findViewById(dragViewId) : null;
        View target = drag != null ? drag : panel();
        int[] at = new int[2];
        int[] self = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(self);
        float x = ev.getX() + self[0];
        float y = ev.getY() + self[1];
        return x >= at[0] && x < at[0] + target.getWidth() && y >= at[1] && y < at[1] + target.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tracking = onDragView(ev);
            dragging = false;
            downY = ev.getY();
            downOffset = slideOffset;
            return false;
        }
        if (tracking && ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop) {
            dragging = true;
            return true;
        }
        if (tracking && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // A tap on a drag view that takes touches itself (a button) ends here; it gets a cancel.
            tracking = false;
            tap();
            return true;
        }
        return false;
    }

    /** Opens a collapsed panel to the anchor point (or fully), and closes an open one. */
    private void tap() {
        settle(isCollapsed() ? (anchorPoint > 0 ? anchorPoint : 0f) : 1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || !tracking) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging && slideRange() > 0) {
                    slideTo(Math.max(0f, Math.min(1f, downOffset + (ev.getY() - downY) / slideRange())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                tracking = false;
                if (dragging) {
                    settle(nearestStop(slideOffset));
                } else {
                    tap();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                settle(nearestStop(slideOffset));
                return true;
            default:
                return true;
        }
    }

    /** The closest of collapsed, anchored (when set) and fully open. */
    private float nearestStop(float offset) {
        float best = Math.abs(offset - 1f) <= Math.abs(offset) ? 1f : 0f;
        if (anchorPoint > 0 && Math.abs(offset - anchorPoint) < Math.abs(offset - best)) {
            best = anchorPoint;
        }
        return best;
    }
}
