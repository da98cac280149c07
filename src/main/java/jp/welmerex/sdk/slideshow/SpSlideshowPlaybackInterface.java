/*
 * Declares the playback contract of a slideshow player. It covers preparation and transport
 * control, the current time, slide count and total duration, storage and heap buffer-size
 * preferences, and per-slide settings addressed by index. It also defines namespaced broadcast
 * action strings with extra keys, plus short option key strings. Interface fields are implicitly
 * public static final, so every implementation shares these constants.
 */
package jp.welmerex.sdk.slideshow;

import android.os.Bundle;

import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideScalingMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSubEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideTransitionType;

public interface SpSlideshowPlaybackInterface {
	/**
	 * Every action string carries the same namespace prefix, so it cannot clash with actions
	 * broadcast by other packages.
	 */
	String SPSLIDE_PLAYBACK_STATE_DID_CHANGE_BROADCAST = "jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_STATE_DID_CHANGE_BROADCAST";
	String SPSLIDE_PLAYBACK_LOAD_STATE_DID_CHANGE_BROADCAST = "jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_LOAD_STATE_DID_CHANGE_BROADCAST";
	String SPSLIDE_PLAYBACK_LOAD_STATE_EXTRA_KEY = "jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_LOAD_STATE_EXTRA_KEY";
	String SPSLIDE_PLAYBACK_DID_FINISH_BROADCAST = "jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_BROADCAST";
	String SPSLIDE_PLAYBACK_DID_FINISH_REASON_EXTRA_KEY = "jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_REASON_EXTRA_KEY";
	String SPSLIDE_PLAYBACK_IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST = "jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST";
	
	String PARAM_SIDE_MODE_OPTION_DATE = "date";
	String PARAM_SIDE_MODE_OPTION_GEO_LATITUDE = "latitude";
	String PARAM_SIDE_MODE_OPTION_GEO_LONGITUDE = "longitude";
	
	/**
	 * A long value, the same type as the buffer-size getters and setters; the public static final
	 * modifiers are implied in an interface anyway.
	 */
	public static final long SpSlideBufferCapacityUndetermined = -1;
	
	boolean isPreparedToPlay();
	double getCurrentPlaybackTime();
	void setCurrentPlaybackTime(double currentPlaybackTime);
	int getNumberOfSlides();
	double getTotalDuration();
	long getPreferredStorageBufferSizeByte();
	void setPreferredStorageBufferSizeByte(long preferredStorageBufferSizeByte);
	long getPreferredHeapBufferSizeByte();
	void setPreferredHeapBufferSizeByte(long preferredHeapBufferSizeByte);
	
	/**
	 * The per-slide setters take the slide index as their last argument, while setSlideMode takes
	 * a Bundle of options instead.
	 */
	void beginUpdateParams();
	void setSlideMode(SpSlideMode slideMode, Bundle options);
	void setScalingMode(SpSlideScalingMode scalingMode, int index);
	void setTransitionType(SpSlideTransitionType transitionType, int index);
	void setEffectType(SpSlideEffectType effectType, int index);
	void setSubEffectType(SpSlideSubEffectType subEffectType, int index);
	void setSlideDuration(double duration, int index);
	void setTransitionDuration(double transitionDuration, int index);
	void endUpdateParams();
	
	void prepareToPlay();
	void play();
	void pause();
	void stop();
}
