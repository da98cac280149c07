/*
 * Shows parsed lyrics as a vertical list of line views inside a scroll view, colours them as
 * playback advances and keeps the current line centred. The constructor builds a header, line and
 * footer container stack and reads XML attributes; most style setters store a value and push it to
 * the line views already present, and setLyrics copies the stored values onto new lines taken from
 * a pool. Once start() clears the paused flag, a handler loop calls refreshNow, which reads the
 * attached player's position, calls setPosition on each line and returns the delay until the next
 * MSG_REFRESH. setPosition queues a scroll to the line that became current. A drag pauses that
 * auto scroll until a line is clicked or new lyrics are set, and a double click seeks the player
 * to the clicked line's start time.
 */
package jp.welmerex.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;

/**
 * <p>
 * A lyrics view, an implementation of UI element that shows scrolling lyrics.
 * </p>
 * <p>
 * The lyrics view is a ScrollView that contains {@link SpLyricsLineView}s.</p>
 *
 * <p>
 * XML attribute example
 * <pre>
 * &lt;jp.welmerex.sdk.SpLyricsView xmlns:android="http://schemas.android.com/apk/res/android"
 *     android:id="@+id/karaoke"
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent"
 *     android:layout_gravity="center_horizontal"
 *     android:gravity="center_horizontal"
 *     android:shadowColor="#ff333333"
 *     android:shadowDx="0.5f"
 *     android:shadowDy="0.5f"
 *     android:shadowRadius="0.1f"
 *     android:textSize="30sp"
 *     android:typeface="sans"
 *     baseTextColor="#ffe0e0e0"
 *     overTextColor="#ff468de8"
 *     lineHeight="wrap_content"
 *     linePadding="2sp"
 *     lyricsMode="wsy"
 *     autoFit="true"
 *     hardwareAccelerated="false"
 *     /&gt;
 * </pre>
 *
 * <ul>
 * <li><strong>android:gravity</strong> -
 * Gravity of all lines in the lyrics view, passed through
 * LinearLayout#setGravity(int).</li>
 * <li><strong>android:shadowColor</strong> -/<strong>android:shadowDx</strong>
 * -/<strong>android:shadowDy</strong> -/<strong>android:shadowRadius</strong> -
 * Shadow of the lyrics lines, passed to each line's
 * setShadowLayer(float, float, float, int).</li>
 * <li><strong>android:textSize</strong> -
 * Text size of lyrics line. Default value is 14sp.</li>
 * <li><strong>android:typeface</strong> -/<strong>android:textStyle</strong> -
 * Typeface of lyrics line.</li>
 * <li><strong>baseTextColor</strong> - Text color of lyrics line that before the
 * fill color passes.</li>
 * <li><strong>overTextColor</strong> - Text color of lyrics line that after the
 * fill color passes.</li>
 * <li><strong>lineHeight</strong> - Height of lyrics lines.<br>
 * Accepts a layout dimension: wrap_content, match_parent or a size in pixels.</li>
 * <li><strong>linePadding</strong> - Padding of lyrics lines.<br>
 * linePaddingLeft, linePaddingTop, linePaddingRight and linePaddingBottom set
 * each side separately; linePadding takes precedence over them.</li>
 * <li><strong>lyricsMode</strong> - Lyrics mode. Default value is WSY.</li>
 * <li><strong>autoFit</strong> - Give auto fit of lyrics lines to the lyrics
 * view.</li>
 * <li><strong>hardwareAccelerated</strong> - Use hardware acceleration <br>
 * Only applied on Android 3.0 or more (API Level 11 or more).
 * </li>
 * </ul>
 * </p>
 *
 * <p>
 * <strong>By default, hardwareAccelerated attribute is "true".</strong><br>
 * <strong>Notice that when hardware acceleration is enabled, SpLyricsView sets the
 * hardware acceleration flag on the window of the hosting Activity.</strong>
 * </p>
 *
 * <ul>
 * <li>{@link SpLyricsView}</li>
 * <li>{@link SpLyricsLineView}</li>
 * <li>{@link SpParsedLyrics}</li>
 * <li>{@link SpLyricsType}</li>
 * </ul>
 */
public class SpLyricsView extends ScrollView {

    /**
     * Refresh intervals of lyrics refreshing, in milliseconds.<br>
     * The number (Hz) means how many times will refresh on a second.
     */
    public static final long FPS_1 = 1000L;  // 1Hz

    public static final long FPS_5 = 200L;   // 5Hz

    public static final long FPS_10 = 100L;  // 10Hz

    public static final long FPS_20 = 50L;   // 20Hz

    /**
     * 33 ms and 17 ms are 1000/30 and 1000/60 rounded to whole milliseconds, so these periods give
     * about 30.3 Hz and 58.8 Hz.
     */
    public static final long FPS_30 = 33L;   // 30Hz

    public static final long FPS_40 = 25L;   // 40Hz

    public static final long FPS_50 = 20L;   // 50Hz

    public static final long FPS_60 = 17L;   // 60Hz

    /**
     * Negative marker for setWsyRefreshInterval and setLsyRefreshInterval. It makes refreshWsy and
     * refreshLsy compute the delay from the position and the current timed segment instead of
     * using a fixed period. Any negative value passed to those setters is folded into it.
     */
    public static final long FPS_AUTO = -1L;


    /**
     * Starting values the constructor uses when the matching XML attribute is absent.
     * DEFAULT_TEXT_SIZE is in sp, because it goes through setTextSize(float).
     */
    @Deprecated
    public static final float DEFAULT_TEXT_SIZE = 14.0f;

    @Deprecated
    public static final int DEFAULT_BASE_TEXT_COLOR = 0xffe0e0e0;

    @Deprecated
    public static final int DEFAULT_OVER_TEXT_COLOR = 0xff00ffff;

    @Deprecated
    public static final int DEFAULT_SHADE_COLOR = 0xff000000;

    @Deprecated
    public static final float DEFAULT_SHADE_DX = 0.0f;

    @Deprecated
    public static final float DEFAULT_SHADE_DY = 0.0f;

    @Deprecated
    public static final float DEFAULT_SHADE_RADIUS = 0.0f;

    @Deprecated
    public static final int DEFAULT_GRAVITY = Gravity.LEFT;

    /**
     * Codes for messages handled by mHandler. MSG_REFRESH drives the repeating loop,
     * MSG_REFRESH_ONCE applies a single position update, and MSG_SCROLL_TO_LINE carries the target
     * line view in obj.
     */
    private static final int MSG_REFRESH = 1;
    private static final int MSG_DOUBLE_CLICKED = 2;
    private static final int MSG_REFRESH_ONCE = 3;
    private static final int MSG_SCROLL_TO_LINE = 4;

    /**
     * Ids given to the internal containers in the constructor, consecutive from the base
     * container.
     */
    private static final int INTERNAL_BASE_CONTAINER_ID = 0x00ff0001;
    private static final int INTERNAL_LINE_CONTAINER_ID = 0x00ff0001 + 1;
    private static final int INTERNAL_HEADER_CONTAINER_ID = 0x00ff0001 + 2;
    private static final int INTERNAL_FOOTER_CONTAINER_ID = 0x00ff0001 + 3;

    /**
     * Holds line views released by clearLyrics so that setLyrics can reuse them. The 80 is passed
     * to the pool constructor, and setLyrics creates a new view whenever acquire returns null.
     */
    private SpPools.SimplePool<SpLyricsLineView> mLinePool = new SpPools.SimplePool<SpLyricsLineView>(80);

    private LinearLayout mBaseContainer;
    private LinearLayout mLineContainer;
    private FrameLayout mHeaderContainer;
    private FrameLayout mFooterContainer;
    /**
     * Shared by every line view. -2 is WRAP_CONTENT for both width and height; setLineHeight
     * changes only the height and reapplies the object to existing lines.
     */
    private LinearLayout.LayoutParams mLineLayoutParams = new LinearLayout.LayoutParams(-2, -2);

    private Typeface mTypeface;
    /**
     * -1 means no style was given; it is passed unchanged to each line's setTypeface.
     */
    private int mStyleIndex = -1;

    /**
     * Together with mTextSizeUnit, holds the size exactly as the caller gave it; getTextSize
     * converts it to pixels on demand.
     */
    private float mTextSize;
    private int mTextColor;
    private int mFillColor;
    private float mShadowRadius;
    private float mShadowDx;
    private float mShadowDy;
    private int mShadowColor;
    private int mTextSizeUnit;

    /**
     * These start at zero, and the constructor falls back to them for any side not given in XML.
     */
    private int mLinePaddingLeft;
    private int mLinePaddingTop;
    private int mLinePaddingRight;
    private int mLinePaddingBottom;

    private boolean mAutoFit;

    private SpSong mSong;
    /**
     * The parsed form of the song's lyrics, or null when nothing is loaded; setPosition,
     * refreshNow and the click listener check for null before using it.
     */
    private SpParsedLyrics mLyrics;
    private SpLyricsType mLyricsMode = SpLyricsType.WSY;

    private MediaController.MediaPlayerControl mPlayer;
    /**
     * Divisor used by getNextWsyDelayMills: the time left in the current segment is split into
     * this many refresh steps.
     */
    private int mRefreshDominator = 5;
    /**
     * Milliseconds added to the player position before lines are positioned, and subtracted again
     * when a double click seeks.
     */
    private int mAdditionalRefreshPosition = 0;
    /**
     * When true, refreshNow updates lines even if the player reports it is not playing, but the
     * next delay then stays at TXT_REFRESH_INTERVAL.
     */
    private boolean mRefreshWhileNotPlaying = false;
    /**
     * Starts true, so nothing repeats until start(); queueRefresh does nothing while it is set.
     */
    private boolean mRefreshPaused = true;

    /**
     * Created on the first click of a possible double click. It is dropped when the 500 ms wait
     * ends or when the second click arrives; mClickCount is 1 in between.
     */
    private Handler mDoubleClickHander;
    private int mClickCount;

    private boolean mDrawFps = false;

    /**
     * Delays in ms. TXT_REFRESH_INTERVAL is used whenever no timed refresh applies, the LSY and
     * WSY values are the grid spacing for automatic delays, and WSY_REFRESH_INTERVAL is also the
     * delay given to queueRefreshOnce.
     */
    private static final long TXT_REFRESH_INTERVAL = 500L;
    private static final long LSY_REFRESH_INTERVAL = 200L;
    private static final long WSY_REFRESH_INTERVAL = 50L;
    /**
     * FPS_AUTO by default; any other value replaces the computed delay with this fixed period in
     * ms.
     */
    private long mWsyRefreshInterval = FPS_AUTO;
    private long mLsyRefreshInterval = FPS_AUTO;

    /**
     * mPreviousLineIndex is -1 before the first line starts or when a re-scroll is forced.
     * setPosition compares it with mCurrentLineIndex so that it scrolls only when the current line
     * changes.
     */
    private int mPreviousLineIndex;
    private int mCurrentLineIndex;

    /**
     * Set by the first drag event. While set, scrollToLine does nothing, so automatic scrolling
     * does not fight the user.
     */
    private boolean mUserIsScrolling = false;


    /**
     * Creates a lyrics view with default attributes.
     */
    public SpLyricsView(Context context) {
        this(context, null);
    }

    /**
     * Values are collected into locals first and applied through the public setters afterwards, so
     * XML values and defaults take the same path as changes made at runtime.
     */
    public SpLyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBaseContainer = new LinearLayout(context);
        mBaseContainer.setId(INTERNAL_BASE_CONTAINER_ID);
        mBaseContainer.setOrientation(LinearLayout.VERTICAL);
        // Width -1 and height -2 make the content full width and as tall as its children, which
        // gives the scroll view something to scroll.
        addView(mBaseContainer, new FrameLayout.LayoutParams(-1, -2));

        mHeaderContainer = new FrameLayout(context);
        mHeaderContainer.setId(INTERNAL_HEADER_CONTAINER_ID);
        mBaseContainer.addView(mHeaderContainer, new LinearLayout.LayoutParams(-1, -2));

        mLineContainer = new LinearLayout(context);
        mLineContainer.setId(INTERNAL_LINE_CONTAINER_ID);
        mLineContainer.setOrientation(LinearLayout.VERTICAL);
        mBaseContainer.addView(mLineContainer, new LinearLayout.LayoutParams(-1, -2));

        mFooterContainer = new FrameLayout(context);
        mFooterContainer.setId(INTERNAL_FOOTER_CONTAINER_ID);
        mBaseContainer.addView(mFooterContainer, new LinearLayout.LayoutParams(-1, -2));

        int gravity = DEFAULT_GRAVITY;
        float shadowRadius = DEFAULT_SHADE_RADIUS;
        float shadowDx = DEFAULT_SHADE_DX;
        float shadowDy = DEFAULT_SHADE_DY;
        int shadowColor = DEFAULT_SHADE_COLOR;

        // -1 marks the text size, typeface, style, paddings and mode as not given in XML, and the
        // code after the loop tests for it.
        int textSize = -1;
        int typeface = -1;
        int textStyle = -1;
        int baseTextColor = DEFAULT_BASE_TEXT_COLOR;
        int overTextColor = DEFAULT_OVER_TEXT_COLOR;

        // Resolves to the scroll view's inherited layout params; WRAP_CONTENT is -2 in every
        // layout params class.
        int lineHeight = LayoutParams.WRAP_CONTENT;
        int paddingSet = -1;
        int paddingLeft = -1;
        int paddingTop = -1;
        int paddingRight = -1;
        int paddingBottom = -1;

        int modeIndex = -1;

        boolean autoFit = false;
        boolean hardwareAccelerated = true;

        // getIndex visits only the attributes actually present, so each local keeps its default
        // unless the XML sets it.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SpLyricsView);
        final int indexCount = ta.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            final int index = ta.getIndex(i);
            if (index == R.styleable.SpLyricsView_android_gravity) {
                gravity = ta.getInt(index, gravity);
            } else if (index == R.styleable.SpLyricsView_android_shadowColor) {
                shadowColor = ta.getColor(index, shadowColor);
            } else if (index == R.styleable.SpLyricsView_android_shadowDx) {
                shadowDx = ta.getFloat(index, shadowDx);
            } else if (index == R.styleable.SpLyricsView_android_shadowDy) {
                shadowDy = ta.getFloat(index, shadowDy);
            } else if (index == R.styleable.SpLyricsView_android_shadowRadius) {
                shadowRadius = ta.getFloat(index, shadowRadius);
            } else if (index == R.styleable.SpLyricsView_android_textSize) {
                // Converted to whole pixels here, which is why the size is later applied with
                // COMPLEX_UNIT_PX.
                textSize = ta.getDimensionPixelSize(index, textSize);
            } else if (index == R.styleable.SpLyricsView_android_textStyle) {
                textStyle = ta.getInt(index, textStyle);
            } else if (index == R.styleable.SpLyricsView_android_typeface) {
                typeface = ta.getInt(index, typeface);
            } else if (index == R.styleable.SpLyricsView_baseTextColor) {
                baseTextColor = ta.getColor(index, baseTextColor);
            } else if (index == R.styleable.SpLyricsView_overTextColor) {
                overTextColor = ta.getColor(index, overTextColor);
            } else if (index == R.styleable.SpLyricsView_lyricsMode) {
                modeIndex = ta.getInt(index, modeIndex);
            } else if (index == R.styleable.SpLyricsView_lineHeight) {
                // getLayoutDimension returns -1 for match_parent, -2 for wrap_content, or a pixel
                // size.
                lineHeight = ta.getLayoutDimension(index, lineHeight);
            } else if (index == R.styleable.SpLyricsView_linePadding) {
                paddingSet = ta.getDimensionPixelSize(index, paddingSet);
            } else if (index == R.styleable.SpLyricsView_linePaddingLeft) {
                paddingLeft = ta.getDimensionPixelSize(index, paddingLeft);
            } else if (index == R.styleable.SpLyricsView_linePaddingTop) {
                paddingTop = ta.getDimensionPixelSize(index, paddingTop);
            } else if (index == R.styleable.SpLyricsView_linePaddingRight) {
                paddingRight = ta.getDimensionPixelSize(index, paddingRight);
            } else if (index == R.styleable.SpLyricsView_linePaddingBottom) {
                paddingBottom = ta.getDimensionPixelSize(index, paddingBottom);
            } else if (index == R.styleable.SpLyricsView_autoFit) {
                autoFit = ta.getBoolean(index, autoFit);
            } else if (index == R.styleable.SpLyricsView_hardwareAccelerated) {
                hardwareAccelerated = ta.getBoolean(index, hardwareAccelerated);
            }
        }
        // The typed array is not read after this point, so it is returned here.
        ta.recycle();


        setGravity(gravity);

        // A negative size means android:textSize was absent, and the 14 sp default applies.
        // Example: textSize="30sp" at scaledDensity 2 arrives as 60 and is applied as 60 px.
        if (textSize < 0) {
            setTextSize(DEFAULT_TEXT_SIZE);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        setTypefaceByIndex(typeface, textStyle);
        setTextColorPair(baseTextColor, overTextColor);
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        setAutoFitEnabled(autoFit);

        setLineHeight(lineHeight);
        // linePadding overrides the per-side attributes: linePadding=4px together with
        // linePaddingLeft=10px gives 4 on every side.
        if (paddingSet >= 0) {
            paddingLeft = paddingTop = paddingRight = paddingBottom = paddingSet;
        }
        // Sides that are still negative take the current field values, which are zero on a new
        // view, so setLinePadding sees no change for them.
        paddingLeft = paddingLeft >= 0 ? paddingLeft : mLinePaddingLeft;
        paddingTop = paddingTop >= 0 ? paddingTop : mLinePaddingTop;
        paddingRight = paddingRight >= 0 ? paddingRight : mLinePaddingRight;
        paddingBottom = paddingBottom >= 0 ? paddingBottom : mLinePaddingBottom;
        setLinePadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // A missing or unknown mode index ends in WSY; because mLyricsMode already starts as WSY,
        // setLyricsMode then changes nothing.
        setLyricsModeByIndex(modeIndex);

        setSmoothScrollingEnabled(true);
        setVerticalScrollBarEnabled(false);
        // The touch listener only watches for drags, to pause auto scrolling.
        setOnTouchListener(mOnTouchListener);

        if (hardwareAccelerated) {
            setHardwareAccelerationEnabled();
        }
    }

    /**
     * When AndroidUtils.hasHoneycomb() is true, sets the hardware acceleration flag on the hosting
     * window. The context is cast to Activity; with any other context the cast throws, the
     * exception is caught and the window is left as it is.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHardwareAccelerationEnabled() {
        if (AndroidUtils.hasHoneycomb()) {
            try {
                Window window = ((Activity) getContext()).getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            } catch (ClassCastException e) {
                // Not hosted by an Activity; leave the window as it is.
            }
        }
    }

    static final String LOG_TAG = "SpLyricsView";

    /**
     * Falls back to the system resources when there is no context, so getDimensionPixelSize can
     * still convert units.
     */
    @Override
    public Resources getResources() {
        Context context = getContext();
        return context == null ? Resources.getSystem() : context.getResources();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes periodic refresh if it was started before a detach; does nothing while stopped.
        queueRefresh(1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the repeating loop, drops the song and lyrics (which returns the lines to the
        // pool) and forgets the player, then empties the pool.
        mHandler.removeMessages(MSG_REFRESH);
        clear();
        setMediaPlayer(null);

        // acquire returns null once the pool is empty, which ends the loop.
        while (mLinePool.acquire() != null)
            ;
    }

    /**
     * Returns the dimensions conversion of the implementation screen density
     * with a scale-independent pixel unit.
     */
    @Deprecated
    public static float getScaledDensity(Context context) {
        // Uses the system resources when the context is null.
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        return r.getDisplayMetrics().scaledDensity;
    }

    /**
     * Converts a value in the given TypedValue unit to pixels using this view's display metrics;
     * the float result is not rounded.
     */
    private float getDimensionPixelSize(int unit, float value) {
        Resources r = this.getResources();
        return TypedValue.applyDimension(unit, value, r.getDisplayMetrics());
    }


    /**
     * Set header view of this lyrics view component.
     *
     * @param v Any {@link View} to be set to this header view binder.
     */
    public void addHeaderView(View v) {
        // Only one header view is kept: any previous one is removed first.
        mHeaderContainer.removeAllViews();
        mHeaderContainer.addView(v);
    }

    /**
     * Remove header view of this lyrics view component.
     */
    public void removeHeaderView() {
        mHeaderContainer.removeAllViews();
    }

    /**
     * Set footer view of this lyrics view component.
     *
     * @param v Any {@link View} to be set to this footer view binder.
     */
    public void addFooterView(View v) {
        mFooterContainer.removeAllViews();
        mFooterContainer.addView(v);
    }

    /**
     * Remove footer view of this lyrics view component.
     */
    public void removeFooterView() {
        mFooterContainer.removeAllViews();
    }

    /**
     * Set the gravity of the lyrics line views.
     */
    public void setGravity(int gravity) {
        // Applied to the line container, so it positions the line views inside it rather than the
        // text within each line.
        mLineContainer.setGravity(gravity);
    }

    /**
     * Interprets the size as sp. Example: setTextSize(14) stores unit SP and 14, and getTextSize
     * then reports 28 px where scaledDensity is 2.
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        // Skips the line loop when unit and size are unchanged; lines created later still get
        // these values in setLyrics.
        if (mTextSizeUnit != unit || mTextSize != size) {
            mTextSizeUnit = unit;
            mTextSize = size;

            final int count = mLineContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                // Every child of the line container is a line view added by setLyrics, which is
                // what makes this cast hold.
                SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
                if (line != null) {
                    line.setTextSize(unit, size);
                }
            }
        }
    }

    /**
     * Returns pixels, not the stored unit: a size of 30 in COMPLEX_UNIT_PX stays 30.
     */
    public float getTextSize() {
        return getDimensionPixelSize(mTextSizeUnit, mTextSize);
    }

    /**
     * Values of the lyricsMode XML attribute, mapped in setLyricsModeByIndex.
     */
    private static final int TXT = 1;
    private static final int LSY = 2;
    private static final int WSY = 3;

    /**
     * Values of android:typeface; any other value, including 0 and the -1 default, gives a null
     * typeface.
     */
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    private void setTypefaceByIndex(int typefaceIndex, int styleIndex) {
        Typeface typeface = null;
        switch (typefaceIndex) {
            case MONOSPACE:
                typeface = Typeface.MONOSPACE;
                break;
            case SANS:
                typeface = Typeface.SANS_SERIF;
                break;
            case SERIF:
                typeface = Typeface.SERIF;
                break;
            default:
                typeface = null;
        }
        // A null typeface is still stored and passed on to the lines, together with the style
        // index.
        setTypeface(typeface, styleIndex);
    }

    /**
     * Stores both values so that lines created later by setLyrics get the same typeface and style.
     */
    public void setTypeface(Typeface typeface, int styleIndex) {
        mTypeface = typeface;
        mStyleIndex = styleIndex;

        final int count = mLineContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
            if (line != null) {
                line.setTypeface(typeface, styleIndex);
            }
        }
    }

    /**
     * Unlike the two-argument form, this keeps the stored style index, and it updates existing
     * lines through their one-argument setTypeface.
     */
    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;

        final int count = mLineContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
            if (line != null) {
                line.setTypeface(typeface);
            }
        }
    }

    /**
     * Lines are updated only when at least one of the two colours changed.
     */
    public void setTextColorPair(int textColor, int fillColor) {
        if (mTextColor != textColor || mFillColor != fillColor) {
            mTextColor = textColor;
            mFillColor = fillColor;

            final int count = mLineContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
                if (line != null) {
                    line.setTextColor(textColor);
                    line.setFillTextColor(fillColor);
                }
            }
        }
    }

    /**
     * No change check: existing lines are updated on every call.
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mShadowRadius = radius;
        mShadowDx = dx;
        mShadowDy = dy;
        mShadowColor = color;

        final int count = mLineContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
            if (line != null) {
                line.setShadowLayer(radius, dx, dy, color);
            }
        }
    }

    public void setAutoFitEnabled(boolean enabled) {
        if (mAutoFit != enabled) {
            mAutoFit = enabled;

            final int count = mLineContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
                if (line != null) {
                    line.setAutoFitEnabled(enabled);
                }
            }
        }
    }

    /**
     * The same params object is set again on each line so that the new height takes effect; -2
     * keeps lines wrapping their text.
     */
    public void setLineHeight(int height) {
        if (mLineLayoutParams.height != height) {
            mLineLayoutParams.height = height;

            final int count = mLineContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
                if (line != null) {
                    line.setLayoutParams(mLineLayoutParams);
                }
            }
        }
    }

    /**
     * This attribute set padding for each lyrics view line.
     */
    public void setLinePadding(int left, int top, int right, int bottom) {
        // Each side is compared on its own, so a call that repeats the current padding touches no
        // line.
        boolean changed = false;
        if (mLinePaddingLeft != left) {
            mLinePaddingLeft = left;
            changed = true;
        }
        if (mLinePaddingTop != top) {
            mLinePaddingTop = top;
            changed = true;
        }
        if (mLinePaddingRight != right) {
            mLinePaddingRight = right;
            changed = true;
        }
        if (mLinePaddingBottom != bottom) {
            mLinePaddingBottom = bottom;
            changed = true;
        }
        if (!changed) {
            return;
        }

        final int count = mLineContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
            if (line != null) {
                line.setPadding(mLinePaddingLeft, mLinePaddingTop, mLinePaddingRight, mLinePaddingBottom);
            }
        }
    }

    /**
     * Package-private debug switch that is forwarded to every line.
     */
    void setDrawFpsEnabled(boolean drawFps) {
        if (mDrawFps != drawFps) {
            mDrawFps = drawFps;

            final int count = mLineContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
                if (line != null) {
                    line.setDrawFpsEnabled(drawFps);
                }
            }
        }
    }

    /**
     * Unknown indexes, including -1 when the attribute is missing, leave the WSY default.
     */
    private void setLyricsModeByIndex(int modeIndex) {
        SpLyricsType type = SpLyricsType.WSY;
        switch (modeIndex) {
            case TXT:
                type = SpLyricsType.TXT;
                break;
            case LSY:
                type = SpLyricsType.LSY;
                break;
            case WSY:
                type = SpLyricsType.WSY;
                break;
        }
        setLyricsMode(type);
    }

    /**
     * null is treated as WSY. A real change is pushed to the lines and followed by one position
     * update after WSY_REFRESH_INTERVAL, so colours match the new mode even while refreshing is
     * stopped.
     */
    public void setLyricsMode(SpLyricsType type) {
        if (type == null) {
            type = SpLyricsType.WSY;
        }
        if (mLyricsMode != type) {
            mLyricsMode = type;

            final int count = mLineContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
                if (line != null) {
                    line.setLyricsMode(type);
                }
            }
            queueRefreshOnce(WSY_REFRESH_INTERVAL);
        }
    }

    public SpLyricsType getLyricsMode() {
        return mLyricsMode;
    }

    /**
     * Type of the loaded lyrics, as opposed to getLyricsMode, which is how they are drawn; null
     * when no lyrics are loaded.
     */
    public SpLyricsType getLyricsType() {
        return mLyrics != null ? mLyrics.type : null;
    }

    /**
     * Clears the song and the lyrics of the lyrics view.
     */
    public void clear() {
        setSong(null);
    }

    /**
     * Set song into this lyrics view and can use to lyrics update with playback progress of the player.
     *
     * @param song The song to be set to this object.
     */
    void setSong(SpSong song) {
        // Passing null clears the lyrics and removes all lines.
        mSong = song;
        setLyrics(mSong != null ? mSong.getLyrics() : null);
    }

    /**
     * @return The song set to this object, or null
     */
    public SpSong getSong() {
        return mSong;
    }

    /**
     * mLyrics.clear() runs before the reference is dropped. Lines lose their click listener before
     * going back to the pool, and then all of them are removed from the container.
     */
    private void clearLyrics() {
        if (mLyrics != null) {
            mLyrics.clear();
            mLyrics = null;
        }

        final int count = mLineContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
            line.setOnClickListener(null);
            mLinePool.release(line);
        }
        mLineContainer.removeAllViews();
    }

    /**
     * Sets the specified lyrics to the lyrics view.
     * <p>
     * The lyrics are parsed into {@link SpParsedLyrics}, then one line view
     * is added for each line of them.
     *
     * @param lyrics
     *            The lyrics to show, or null to only clear the view.
     */
    void setLyrics(SpLyrics lyrics) {
        // Old lines and lyrics are discarded first, even when the new lyrics are null.
        clearLyrics();
        if (lyrics == null) {
            return;
        }

        // Resetting mPreviousLineIndex to -1 makes setPosition scroll to whichever line becomes
        // current first, and clearing the user scroll flag lets that scroll happen.
        mUserIsScrolling = false;
        mPreviousLineIndex = -1;
        mCurrentLineIndex = 0;
        scrollTo(0, 0);

        mLyrics = new SpParsedLyrics(lyrics);

        // One line view per token_table entry; the index stored as the tag is what the click
        // listener later uses with start_times.
        for (int i = 0, size = mLyrics.token_table.length; i < size; i++) {
            SpLyricsLineView line = mLinePool.acquire();
            if (line == null) {
                line = new SpLyricsLineView(getContext());
            }

            line.setTag(i);
            line.setLyrics(mLyrics, i);
            line.setLyricsMode(mLyricsMode);
            line.setAutoFitEnabled(mAutoFit);
            line.setPadding(mLinePaddingLeft, mLinePaddingTop, mLinePaddingRight, mLinePaddingBottom);
            line.setTextSize(mTextSizeUnit, mTextSize);
            line.setTextColor(mTextColor);
            line.setFillTextColor(mFillColor);
            line.setTypeface(mTypeface, mStyleIndex);
            line.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
            line.setOnClickListener(mOnLineClickListener);
            line.setDrawFpsEnabled(mDrawFps);
            // All lines share mLineLayoutParams, so setLineHeight can change them all together.
            mLineContainer.addView(line, mLineLayoutParams);
        }

        // One position update, so the new lines show the player's current progress even when the
        // periodic refresh is stopped.
        queueRefreshOnce(WSY_REFRESH_INTERVAL);
    }

    /**
     * @return Whether lyrics already setup or not.
     */
    private boolean hasLyrics() {
        return mLyrics != null;
    }

    /**
     * Returns the delay in ms before the next periodic refresh. Lines are updated only when the
     * duration is positive, the player is playing or mRefreshWhileNotPlaying is set, and lyrics
     * are loaded; otherwise, and for TXT mode or TXT lyrics, it returns 500. WSY lyrics refresh in
     * WSY or LSY style, and LSY lyrics shown in WSY mode refresh in LSY style.
     */
    private long refreshNow() {
        long position = 0;
        long duration = 0;
        boolean playing = false;

        if (mPlayer != null) {
            position = mPlayer.getCurrentPosition();
            duration = mPlayer.getDuration();
            playing = mPlayer.isPlaying();
        }

        long delayMills = TXT_REFRESH_INTERVAL;
        if ((duration > 0) && (playing || mRefreshWhileNotPlaying) && hasLyrics()) {
            switch (mLyrics.type) {
                case WSY:
                    if (mLyricsMode == SpLyricsType.WSY) {
                        delayMills = refreshWsy(position);
                    } else if (mLyricsMode == SpLyricsType.LSY) {
                        delayMills = refreshLsy(position);
                    }
                    break;
                case LSY:
                    if (mLyricsMode == SpLyricsType.WSY || mLyricsMode == SpLyricsType.LSY) {
                        delayMills = refreshLsy(position);
                    }
                    break;
                default:
                    break;
            }
            // When lines are refreshed while paused, the computed short delay is replaced with 500
            // ms.
            if (!playing) {
                delayMills = TXT_REFRESH_INTERVAL;
            }
        }
        return delayMills;

    }

    /**
     * A negative value becomes FPS_AUTO; any other value is a fixed delay in ms, for example
     * FPS_30 = 33.
     */
    public void setWsyRefreshInterval(long frames) {
        if (frames < 0) {
            frames = FPS_AUTO;
        }
        mWsyRefreshInterval = frames;
    }

    public void setLsyRefreshInterval(long frames) {
        if (frames < 0) {
            frames = FPS_AUTO;
        }
        mLsyRefreshInterval = frames;
    }


    private long refreshWsy(long position) {
        // The offset is added to the position given to the lines but not to the position used to
        // compute the delay.
        setPosition((int) position + mAdditionalRefreshPosition);
        if (mWsyRefreshInterval != FPS_AUTO) {
            return mWsyRefreshInterval;
        }

        // Example in auto mode: at position 1230 the grid delay is 50 - 1230 % 50 = 20. If the
        // current segment ends at 1300 and mRefreshDominator is 5, the segment delay is 70 / 5 =
        // 14, so the next refresh comes in 14 ms.
        long refreshDelay = WSY_REFRESH_INTERVAL - position % WSY_REFRESH_INTERVAL;
        long nextDelay = getNextWsyDelayMills();
        return Math.min(refreshDelay, nextDelay);
    }

    private long refreshLsy(long position) {
        setPosition((int) position + mAdditionalRefreshPosition);
        if (mLsyRefreshInterval != FPS_AUTO) {
            return mLsyRefreshInterval;
        }

        // Example: position 1230 gives 200 - 30 = 170 ms; if a segment ends at 1300, the segment
        // delay 70 is smaller and is returned.
        long refreshDelay = LSY_REFRESH_INTERVAL - position % LSY_REFRESH_INTERVAL;
        long nextDelay = getNextLsyDelayMills();
        return Math.min(refreshDelay, nextDelay);
    }

    /**
     * Reads the player position again and scans each line's time_table as start/end pairs. A pair
     * containing the position replaces the 50 ms default with the remaining time divided by
     * mRefreshDominator, and a match in a later line replaces one from an earlier line. Integer
     * division gives 0 when fewer than mRefreshDominator ms remain, for example 3 / 5.
     */
    private long getNextWsyDelayMills() {
        long delayMills = 50;
        long position = mPlayer.getCurrentPosition();
        for (int i = 0, l = mLyrics.time_table.length; i < l; i++) {
            int[] table = mLyrics.time_table[i];
            for (int j = 0, m = table.length; j < m; j += 2) {
                final int startTime = table[j];
                final int endTime = table[j + 1];
                if ((startTime <= position) && (position < endTime)) {
                    delayMills = (endTime - position) / mRefreshDominator;
                    break;
                }
            }
        }
        return delayMills;
    }

    /**
     * Same scan as getNextWsyDelayMills, but the remaining time in the matching pair is used
     * undivided, and the default is 200 ms.
     */
    private long getNextLsyDelayMills() {
        long delayMills = 200;
        long position = mPlayer.getCurrentPosition();
        for (int i = 0, l = mLyrics.time_table.length; i < l; i++) {
            int[] table = mLyrics.time_table[i];
            for (int j = 0, m = table.length; j < m; j += 2) {
                final int startTime = table[j];
                final int endTime = table[j + 1];
                if ((startTime <= position) && (position < endTime)) {
                    delayMills = endTime - position;
                    break;
                }
            }
        }
        return delayMills;
    }

    /**
     * Replaces any queued periodic refresh, so at most one MSG_REFRESH is pending; does nothing
     * after stop().
     */
    private void queueRefresh(long delayMills) {
        if (!mRefreshPaused) {
            Message msg = mHandler.obtainMessage(MSG_REFRESH);
            mHandler.removeMessages(MSG_REFRESH);
            mHandler.sendMessageDelayed(msg, delayMills);
        }
    }

    /**
     * Runs whether or not refreshing is paused, and replaces any pending one-shot update.
     */
    private void queueRefreshOnce(long delayMills) {
        Message msg = mHandler.obtainMessage(MSG_REFRESH_ONCE);
        mHandler.removeMessages(MSG_REFRESH_ONCE);
        mHandler.sendMessageDelayed(msg, delayMills);
    }

    /**
     * The first refresh runs after 1 ms; each MSG_REFRESH then schedules the next one with
     * refreshNow's delay.
     */
    public void start() {
        mRefreshPaused = false;
        queueRefresh(1);
    }

    public void stop() {
        mRefreshPaused = true;
        // Removes only MSG_REFRESH; a queued one-shot update or scroll still runs.
        mHandler.removeMessages(MSG_REFRESH);
    }

    /**
     * Returns whether periodic lyrics refreshing is running.
     */
    public boolean isPlaying() {
        return !mRefreshPaused;
    }

    /**
     * Returns whether a periodic lyrics refresh is queued.
     */
    @Deprecated
    public boolean isGoingToBePlaying() {
        return mHandler.hasMessages(MSG_REFRESH);
    }

    /**
     * Sets the {@link MediaController.MediaPlayerControl} whose playback the lyrics follow.
     *
     * @param player The player to follow and to seek on double click.
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        // With null, refreshNow returns 500 without touching the lines, MSG_REFRESH_ONCE does
        // nothing, and scrolling and seeking stop because canRefreshLyricsWithPlayback is false.
        mPlayer = player;
    }

    /**
     * Returns the current attached {@link MediaController.MediaPlayerControl}, or null.
     */
    public MediaController.MediaPlayerControl getMediaPlayer() {
        return mPlayer;
    }

    /**
     * Sets an offset in milliseconds that is added to the player position
     * when the lyrics are refreshed.
     */
    public void setAdditionalRefreshPosition(int position) {
        // Example: with 300, a player position of 1000 positions the lines at 1300, and a double
        // click on a line starting at 5000 seeks to 4700.
        mAdditionalRefreshPosition = position;
    }

    /**
     * @return integer which set as additional refresh position. See {@link #setAdditionalRefreshPosition(int)}
     */
    public int getAdditionalRefreshPosition() {
        return mAdditionalRefreshPosition;
    }

    /**
     * @param enabled Make possible to refresh the lyrics always, also if the player
     *                has stopped on playing.
     */
    public void setRefreshWhileNotPlayingEnabled(boolean enabled) {
        mRefreshWhileNotPlaying = enabled;
    }

    /**
     * True only with a player, a WSY or LSY display mode and loaded lyrics of WSY or LSY type;
     * scrolling and double-click seeking depend on it.
     */
    private boolean canRefreshLyricsWithPlayback() {
        if (mPlayer == null) {
            return false;
        }

        if (getLyricsMode() == null) {
            return false;
        }

        switch (getLyricsMode()) {
            case WSY:
            case LSY:
                break;
            default:
                return false;
        }

        final SpLyricsType type = getLyricsType();
        if (type == null) {
            return false;
        }

        switch (type) {
            case WSY:
            case LSY:
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Set position of views.
     * <p>
     * After call this action, turn the colors and change focus of the scrolling lyrics.
     *
     * @param millis Current playback position in milliseconds.
     */
    public void setPosition(int millis) {

        // Nothing to do until lyrics with timing are loaded.
        if (mLineContainer == null || mLyrics == null || mLyrics.time_table == null) {
            return;
        }

        // Relies on child i being the line for time_table entry i, as built by setLyrics.
        for (int i = 0, s = mLyrics.time_table.length; i < s; i++) {
            SpLyricsLineView line = (SpLyricsLineView) mLineContainer.getChildAt(i);
            // A negative result on the first line is read as not started yet, and 0 as the line
            // being current.
            int position = line.setPosition(millis);
            // Before the first line starts, a previous scroll target is reset once so the view
            // scrolls back to the top line; later calls with mPreviousLineIndex already -1 queue
            // nothing.
            if (i == 0 && position < 0) {
                // First line has not started yet
                if (mPreviousLineIndex >= 0) {
                    mPreviousLineIndex = -1;
                    mCurrentLineIndex = 0;
                    queueScrollToLine(line);
                }
                continue;
            }
            // If several lines return 0, the last one ends up current, because each one replaces
            // the pending scroll.
            if (position == 0) {
                mCurrentLineIndex = i;
                if (mPreviousLineIndex != mCurrentLineIndex) {
                    queueScrollToLine(line);
                    mPreviousLineIndex = mCurrentLineIndex;
                }
            }
        }
    }

    /**
     * Makes the next setPosition that finds a current line scroll to it again, even if the line
     * has not changed.
     */
    public void setFocusOnCurrentLine() {
        mPreviousLineIndex = -1;
    }

    /**
     * Keeps only the newest scroll request; the scroll runs from the handler after the current
     * call returns.
     */
    private void queueScrollToLine(View line) {
        Message msg = mHandler.obtainMessage(MSG_SCROLL_TO_LINE);
        mHandler.removeMessages(MSG_SCROLL_TO_LINE);
        msg.obj = line;
        mHandler.sendMessage(msg);
    }

    /**
     * Index form used after a single click. getChildAt returns null for an index out of range, and
     * scrollToLine ignores null.
     */
    private void queueScrollToLine(int lineIndex) {
        View line = mLineContainer.getChildAt(lineIndex);
        queueScrollToLine(line);
    }

    /**
     * Centres the line in the visible area. Example: in a 600 px view with no padding, a line with
     * top 900 and height 40 gives y = 920 - 300 = 620. A 100 px header adds 100, giving 720,
     * because line tops are measured inside the line container, which sits below the header.
     */
    private void scrollToLine(View currentLine) {
        if (currentLine == null || mUserIsScrolling) {
            return;
        }
        if (!canRefreshLyricsWithPlayback()) {
            return;
        }

        int scrollHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int y = (currentLine.getTop() + currentLine.getHeight() / 2) - (scrollHeight / 2);
        y += mHeaderContainer != null ? mHeaderContainer.getHeight() : 0;
        smoothScrollTo(0, y);
    }

    /**
     * Bound to the thread that constructs the view, which is where refreshes, one-shot updates and
     * scrolls run.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOUBLE_CLICKED:
                    break;
                case MSG_REFRESH:
                    // The loop continues only through queueRefresh, so calling stop() ends it even
                    // while this message is being handled.
                    long delayMills = refreshNow();
                    queueRefresh(delayMills);
                    break;
                case MSG_REFRESH_ONCE:
                    if (mPlayer != null) {
                        setPosition(mPlayer.getCurrentPosition() + mAdditionalRefreshPosition);
                    }
                    break;
                case MSG_SCROLL_TO_LINE:
                    View line = (View) msg.obj;
                    scrollToLine(line);
                    break;
            }
        }
    };


    /**
     * Only the first ACTION_MOVE of a drag is consumed (returns true); later events return false,
     * so the ScrollView still scrolls. The flag stays set until a click or new lyrics reset it.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (!mUserIsScrolling && e.getAction() == MotionEvent.ACTION_MOVE) {
                mUserIsScrolling = true;
                return true;
            }

            return false;
        }
    };

    /**
     * Each line's tag holds its index, set in setLyrics. A first click starts a 500 ms timer, and
     * a second click before the timer fires counts as a double click.
     */
    private OnClickListener mOnLineClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == null || mLyrics == null || mLyrics.start_times == null) {
                return;
            }

            // Indexes without a start time are ignored.
            int index = (Integer) v.getTag();
            if (index >= mLyrics.start_times.length) {
                return;
            }

            if (mClickCount == 0) {
                ++mClickCount;

                // A single click only resumes auto scrolling after a short wait
                mDoubleClickHander = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mUserIsScrolling = false;
                        mClickCount = 0;
                        mDoubleClickHander.removeMessages(0);
                        mDoubleClickHander = null;
                        queueScrollToLine(mCurrentLineIndex);
                    }
                };
                mDoubleClickHander.sendEmptyMessageDelayed(0, 500);

            } else {
                // Cancels the pending single-click action so it cannot reset state after the seek.
                if (mDoubleClickHander != null) {
                    mDoubleClickHander.removeMessages(0);
                    mDoubleClickHander = null;
                }

                // A double click seeks the player to the clicked line
                if (canRefreshLyricsWithPlayback() && !mRefreshPaused) {
                    // The offset is subtracted so that once the refresh adds it back, the clicked
                    // line is the one reached. Seeking only happens while refreshing is started.
                    mPlayer.seekTo(mLyrics.start_times[index] - mAdditionalRefreshPosition);
                    if (!mPlayer.isPlaying()) {
                        mPlayer.start();
                    }
                    // Updates the lines right away instead of waiting for the delay that was
                    // already queued.
                    queueRefresh(0);
                }
                // Both outcomes of a double click reset the counter and resume auto scrolling,
                // even when no seek happened.
                mClickCount = 0;
                mUserIsScrolling = false;
            }
        }
    };

}
