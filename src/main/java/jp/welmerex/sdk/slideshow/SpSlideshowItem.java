/*
 * Holds the settings of one slide as plain mutable state: the image path, scaling, transition,
 * effect and sub-effect choices, the display and transition durations, the source type, and the
 * creation, modification and geotag values. The constructor gives every field except the path a
 * default, and _path stays null until setImagePath is called. Each setter stores its argument
 * without checking or clamping it, including against the minimum constants declared here.
 */
package jp.welmerex.sdk.slideshow;

import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideScalingMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSourceType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSubEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideTransitionType;

public final class SpSlideshowItem {
	/**
	 * The float literal is widened to double, so the stored value is about 0.20000000298 rather
	 * than exactly 0.2; the same holds for 0.1f below.
	 */
	public static final double 	SpSlideMinimumDuration = 0.2f;
	public static final double 	SpSlideMinimumTransitionDuration = 0.1f;

	private String 									_path;
	private SpSlideScalingMode 						_scalingMode;
	private SpSlideTransitionType 					_transitionType;
	private SpSlideEffectType 						_effectType;
	private SpSlideSubEffectType 					_subEffectType;
	private double 									_duration;
	private double 									_transitionDuration;
	private SpSlideSourceType 						_sourceType;
	private double									_creationDate;
	private double									_modificationDate;
	private double									_geotagLatitude;
	private double									_geotagLongitude;
	
	/**
	 * Defaults are aspect-fit scaling, a fade transition, no effect or sub-effect, a 3.0 duration,
	 * a 0.75 transition duration and a local source. These float literals are exact in binary, so
	 * widening them to double changes nothing.
	 */
	public SpSlideshowItem() {
		_scalingMode = SpSlideScalingMode.SpSlideScalingModeAspectFit;
		_transitionType = SpSlideTransitionType.SpSlideTransitionTypeFade;
		_effectType = SpSlideEffectType.SpSlideEffectTypeNone;
		_subEffectType = SpSlideSubEffectType.SpSlideSubEffectTypeNone;
		_duration = 3.0f;
		_transitionDuration = 0.75f;
		_sourceType = SpSlideSourceType.SpSlideSourceTypeLocal;
		// Both dates stay at -1 until a setter replaces them.
		_creationDate = -1.0f;
		_modificationDate = -1.0f;
		// 1000 lies outside the valid latitude range of -90 to 90 and the longitude range of -180
		// to 180, so it cannot match a real coordinate.
		_geotagLatitude = 1000;
		_geotagLongitude = 1000;
	}
	
	public String getImagePath() {
		return _path;
	}
	
	public void setImagePath(String path) {
		_path = path;
	}
	
	public SpSlideScalingMode getScalingMode() {
		return _scalingMode;
	}
	
	public void setScalingMode(SpSlideScalingMode scalingMode) {
		_scalingMode = scalingMode;
	}
	
	public SpSlideTransitionType getTransitionType() {
		return _transitionType;
	}
	
	public void setTransitionType(SpSlideTransitionType transitionType) {
		_transitionType = transitionType;
	}
	
	public SpSlideEffectType getEffectType() {
		return _effectType;
	}
	
	public void setEffectType(SpSlideEffectType effectType) {
		_effectType = effectType;
	}
	
	public SpSlideSubEffectType getSubEffectType() {
		return _subEffectType;
	}
	
	public void setSubEffectType(SpSlideSubEffectType subEffectType) {
		_subEffectType = subEffectType;
	}
	
	public double getDuration() {
		return _duration;
	}
	
	/**
	 * No lower bound is applied, so a value below SpSlideMinimumDuration is kept as given.
	 */
	public void setDuration(double duration) {
		_duration = duration;
	}
	
	public double getTransitionDuration() {
		return _transitionDuration;
	}
	
	public void setTransitionDuration(double transitionDuration) {
		_transitionDuration = transitionDuration;
	}
	
	public SpSlideSourceType getSourceType() {
		return _sourceType;
	}
	
	public void setSourceType(SpSlideSourceType sourceType) {
		_sourceType = sourceType;
	}
	
	public double getCreationDate() {
		return _creationDate;
	}
	
	public void setCreationDate(double date) {
		_creationDate = date;
	}
	
	public double getModificationDate() {
		return _modificationDate;
	}
	
	public void setModificationDate(double date) {
		_modificationDate = date;
	}
	
	public double getGeotagLatitude() {
		return _geotagLatitude;
	}
	
	public void setGeotagLatitude(double latitude) {
		_geotagLatitude = latitude;
	}
	
	public double getGeotagLongitude() {
		return _geotagLongitude;
	}
	
	public void setGeotagLongitude(double longitude) {
		_geotagLongitude = longitude;
	}
}
