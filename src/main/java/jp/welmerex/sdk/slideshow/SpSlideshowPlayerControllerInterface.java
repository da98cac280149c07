/*
 * A package-private controller contract, visible only inside jp.welmerex.sdk.slideshow. It exposes
 * repeat and slide mode, load and playback state and a GLSurfaceView, and it loads or unloads a
 * list of SpSlideshowItem, both returning a boolean.
 */
package jp.welmerex.sdk.slideshow;

import android.opengl.GLSurfaceView;

import java.util.List;

import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideLoadState;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlidePlaybackState;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideRepeatMode;

interface SpSlideshowPlayerControllerInterface {

	/**
	 * Implicitly public static final, so implementations read the 1000 item limit from here.
	 */
	int SpSlideMaximumSlideItemCount = 1000;
	
	SpSlideRepeatMode getRepeatMode();
	void setRepeatMode(SpSlideRepeatMode repeatMode);
	SpSlideMode getSlideMode();
	void setSlideMode(SpSlideMode slideMode);
	SpSlideLoadState getLoadState();
	SpSlidePlaybackState getPlaybackState();
	GLSurfaceView getView();
	boolean loadSlideItems(List<SpSlideshowItem> slideItems);
	boolean unloadSlideItems();
}
