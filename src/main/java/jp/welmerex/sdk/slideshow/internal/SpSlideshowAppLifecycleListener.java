package jp.welmerex.sdk.slideshow.internal;

/**
 * Callbacks come from SpSlideshowAppLifecycle on the thread of its Handler, and any exception they
 * throw is ignored.
 */
public interface SpSlideshowAppLifecycleListener {
	/**
	 * Called when the app comes into the foreground.
	 */
    void onForeground();
	/**
	 * Called when the app goes into the background.
	 */
    void onBackground();
}
