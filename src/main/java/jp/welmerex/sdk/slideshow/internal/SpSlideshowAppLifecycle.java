package jp.welmerex.sdk.slideshow.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This singleton class enables to watch application lifecycle. (It means you can hook the app's 
 * coming into background). When your app comes into foreground user will be notified with 'onForeground()'.
 * Also when it comes into background, 'onBackground()' will be called for notifing you.
 *
 */
public final class SpSlideshowAppLifecycle implements Application.ActivityLifecycleCallbacks {

	/**
	 * Created when the class loads; the Handler made in the constructor needs a Looper on that
	 * thread, so first use must be on a Looper thread such as the main thread.
	 */
	private static final SpSlideshowAppLifecycle INSTANCE = new SpSlideshowAppLifecycle();
	/**
	 * Starts as background so the first resumed activity fires onForeground().
	 */
	private boolean _background = true;
	private boolean _paused = true;
	private Handler _handler;
	/**
	 * Copy-on-write lets a listener add or remove listeners while a notification loop is running.
	 */
	private List<SpSlideshowAppLifecycleListener> _listeners;
	private Runnable _postRunnable;
	
	private SpSlideshowAppLifecycle() {
		_handler = new Handler();
		this._listeners = new CopyOnWriteArrayList<SpSlideshowAppLifecycleListener>();
	}

	/**
	 * Get the singleton object.
	 * @return The singleton object.
	 */
	public static SpSlideshowAppLifecycle getInstance() {
		return INSTANCE;
	}

	/**
	 * This returns the same obj as {@link #getInstance} currently.
	 * @return Singleton instance
	 * @throws ObjectStreamException
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	/**
	 * Registers this object for the activity lifecycle callbacks of the given application.
	 * @param application The instance of {@link Application}
	 */
	public void registerAplication (Application application){
		// Always registers the singleton, whatever instance this is called on.
		application.registerActivityLifecycleCallbacks(INSTANCE);
	}

	/**
	 * Return whether or not the app is currently in the foreground. 
	 * @return true if the app is in the foreground.
	 */
	public boolean isForeground() {
		return !_background;
	}

	/**
	 * Return whether or not the app is currently in the background.
	 * @return true if the app is in the background.
	 */
	public boolean isBackground() {
		return _background;
	}

	/**
	 * Set up a listener that will be notified whenever the app goes into or out of the background.
	 * @param listener The listener to be notified when foreground/background occurs
	 */
	public void addListener(SpSlideshowAppLifecycleListener listener) {
		this._listeners.add(listener);
	}

	/**
	 * Remove a registered foreground/background listener.
	 * @param listener The listener to remove from the callbacks.
	 */
	public void removeListener(SpSlideshowAppLifecycleListener listener) {
		this._listeners.remove(listener);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// A resume cancels any pending background check and notifies only on a
		// background-to-foreground transition.
		_paused = false;
		boolean wasBackground = _background;
		_background = false;

		if (_postRunnable != null) _handler.removeCallbacks(_postRunnable);
		if (wasBackground) {
			for (SpSlideshowAppLifecycleListener l : _listeners) {
				// Listener exceptions are swallowed so one failing listener does not stop the
				// rest.
				try {
					l.onForeground();
				} catch (Exception e) {}
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		_paused = true;

		if (_postRunnable != null) _handler.removeCallbacks(_postRunnable);
		// Delay the background notification so that switching between activities does not trigger it.
		_handler.postDelayed(_postRunnable = new Runnable(){
			@Override
			public void run() {
				// Re-checked because a resume may have run first; the guard also keeps
				// onBackground() to once per transition.
				if (!_background && _paused) {
					_background = true;
					for (SpSlideshowAppLifecycleListener l: _listeners) {
						try {
							l.onBackground();
						} catch (Exception e) {}
					}
				}
			}
		}, 50);
	}
}
