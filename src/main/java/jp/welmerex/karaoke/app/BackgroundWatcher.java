/*
 * Tracks whether the app is in the background and notifies one listener when it becomes so. Either
 * a screen-off broadcast or an onTrimMemory call at or above TRIM_MEMORY_UI_HIDDEN sets the
 * background state. Only an explicit setForeground or setBackground(false) call clears it;
 * KaraokeApplication makes that call on each activity resume. The screen-off receiver is active
 * only between startWatchingScreenOff and stopWatchingScreenOff on the same context. Unregistering
 * a receiver that was never registered throws IllegalArgumentException.
 */
package jp.welmerex.karaoke.app;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.Log;

public class BackgroundWatcher implements ComponentCallbacks2{
    private static final String TAG = "BackgroundWatcher";

    private boolean mBackground = false;
    private OnStateChangedListener mListener;

    public interface OnStateChangedListener {
        void onStateChangedToBackground();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public boolean isBackground() {
        return mBackground;
    }

    public void setForeground(boolean foreground) {
        setBackground(!foreground);
    }

    /**
     * Acts only on a change, so repeated calls with the same value do nothing. The listener
     * therefore runs once per switch from foreground to background, not on every later screen-off
     * or trim event.
     */
    public void setBackground(boolean background){
        if (mBackground != background) {
            mBackground = background;
            if (background) {
                Log.d(TAG, "Background");
                if (mListener != null) {
                    mListener.onStateChangedToBackground();
                }
            } else {
                Log.d(TAG, "Foreground");
            }
        }
    }

    private BroadcastReceiver mScreenOffListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBackground(true);
        }
    };

    public void startWatchingScreenOff(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mScreenOffListener, filter);
    }

    public void stopWatchingScreenOff(Context context) {
        context.unregisterReceiver(mScreenOffListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // The running-state trim levels are below TRIM_MEMORY_UI_HIDDEN and leave the state alone;
        // UI_HIDDEN and every higher level count as background.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            setBackground(true);
        }
    }
}
