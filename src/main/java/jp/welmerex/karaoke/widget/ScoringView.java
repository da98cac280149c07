/*
 * Lays a piano key indicator, a status text and a fading arrow image over one another in a
 * relative layout. Callers pass pitch points to setActiveTones, which forwards them to the
 * indicator and, when the indicator returns an arrow rectangle and alpha is positive, places the
 * arrow there and fades it to transparent over one second. The text starts hidden; showing it
 * clears the highlighted keys, and setScoringEnabled(false) shows it. saveState and restoreState
 * carry the view's and the text's visibility through a Bundle.
 */
package jp.welmerex.karaoke.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.welmerex.karaoke.R;

public class ScoringView extends RelativeLayout {
    private static final String KEY_PIANO_TEXT_VISIBLE = "KEY_PIANO_TEXT_VISIBLE";
    private static final String KEY_PIANO_VISIBLE = "KEY_PIANO_VISIBLE";

    private static final String DEFAULT_TEXT = "採点中止";

    private PianoIndicator mPiano;
    private ImageView mArrow;
    private TextView mText;
    private ObjectAnimator mAnim = null;

    public ScoringView(Context context) {
        super(context);
    }

    public ScoringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScoringView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Children are added piano first, then text, then arrow, so each later child draws above the
     * earlier ones.
     */
    private void init(Context context, AttributeSet attrs) {
        mPiano = new PianoIndicator(context, attrs);
        mPiano.setBackgroundImage(R.drawable.piano_background);
        mPiano.setImages(R.drawable.piano_whitekey, R.drawable.piano_whitekey_highlighted,
                R.drawable.piano_blackkey, R.drawable.piano_blackkey_hilighted,
                R.drawable.piano_arrow);
        mPiano.setAlpha(0.7f);

        mText = new TextView(context);
        mText.setText(DEFAULT_TEXT);
        mText.setBackgroundColor(0x33000000);
        mText.setTextColor(0xffffffff);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        mText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mText.setVisibility(View.INVISIBLE);

        mArrow = new ImageView(context);
        mArrow.setBackgroundResource(R.drawable.piano_arrow);
        mArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        mArrow.setAlpha(0.0f);

        addView(mPiano, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Margins of 1 on three sides and 34 at the bottom shrink the text box inside the area the
        // piano fills.
        params.setMargins(1, 1, 1, 34);
        addView(mText, params);

        // The arrow gets zero size here; its bounds come from the layout call in setActiveTones.
        addView(mArrow, new LayoutParams(0, 0));

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Show active keys from given points, and show arrow key if need.
     * 
     * @param points
     * @param n
     * @param arrowKey
     * @param alpha alpha in 0-255
     */
    public void setActiveTones(short[] points, int n, short arrowKey, int alpha) {
        // The caller's alpha is not passed on; the piano gets 0, and the fade is applied to mArrow
        // below.
        mPiano.setActiveTones(points, n, arrowKey, 0);
        Rect r = mPiano.getArrowRect(arrowKey);
        if (null != r && alpha > 0) {
            // Converts the 0-255 alpha to a 0.0-1.0 opacity, e.g. 128 gives about 0.502.
            final float alphaFrom = 1.0f * alpha / 255f;
            // A running fade is cancelled first; its cancel listener resets the arrow to that
            // fade's own start opacity, which the next line then overwrites with the new one.
            if (mAnim != null) {
                mAnim.cancel();
                mAnim = null;
            }
            mArrow.setAlpha(alphaFrom);
            mAnim = ObjectAnimator.ofFloat(mArrow, "alpha", alphaFrom, 0.0f);
            mAnim.setDuration(1000);
            mAnim.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }

                // Clearing the field after a finished fade means the next call has nothing to
                // cancel.
                public void onAnimationEnd(Animator animation) {
                    mAnim = null;
                }

                public void onAnimationCancel(Animator animation) {
                    mArrow.setAlpha(alphaFrom);
                }
            });
            mAnim.start();
            mArrow.layout(r.left, r.top, r.right, r.bottom);
        }
    }

    public void resetActiveTones() {
        mPiano.resetActiveTones();
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void showText(boolean show) {
        final int visibility = mText.getVisibility();
        // Returns early when the visibility already matches, so the keys are not reset a second
        // time.
        if (show == (visibility == View.VISIBLE))
            return;
        mText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        if (show) {
            mPiano.resetActiveTones();
        }
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_PIANO_VISIBLE, getVisibility() == View.VISIBLE);
        outState.putBoolean(KEY_PIANO_TEXT_VISIBLE, mText.getVisibility() == View.VISIBLE);
    }

    public void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // Bundle.getBoolean returns false for a missing key, so a bundle without these entries
            // leaves both views INVISIBLE.
            setVisibility(savedInstanceState.getBoolean(KEY_PIANO_VISIBLE) ? View.VISIBLE
                    : View.INVISIBLE);
            mText.setVisibility(savedInstanceState.getBoolean(KEY_PIANO_TEXT_VISIBLE) ? View.VISIBLE
                    : View.INVISIBLE);
            resetActiveTones();
        }
    }

    /**
     * Disabling scoring shows the text and enabling hides it; either way the active keys are
     * cleared.
     */
    public void setScoringEnabled(boolean isEnable) {
        resetActiveTones();
        showText(!isEnable);
    }
}
