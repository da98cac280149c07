/*
 * Groups the enums for slideshow effects, load and playback states, slide order modes, finish
 * reasons, repeat, scaling, source, sub-effect and transition choices, plus one int constant. The
 * private constructor keeps the class a pure namespace for these nested types.
 */
package jp.welmerex.sdk.slideshow;

public final class SpSlideshowPlayerConstants {

	private SpSlideshowPlayerConstants() {}
	
	public final static int SP_PHOTO_ALL = 214783647;

	/**
	 * Each constant's ordinal() follows declaration order, so reordering or inserting values
	 * changes any value that is stored or compared by ordinal.
	 */
	public enum SpSlideEffectType {
		SpSlideEffectTypeNone,
		SpSlideEffectTypeMonotone,
		SpSlideEffectTypeSepia
	}

	public enum SpSlideLoadState {
		SpSlideLoadStateUnknown,
		SpSlideLoadStatePlayable,
		SpSlideLoadStateStalled
	}
	
	/**
	 * SpSlideModeSuffle keeps its spelling; valueOf and name() use the exact identifier, so
	 * renaming it breaks string lookups.
	 */
	public enum SpSlideMode {
		SpSlideModeSequential,
		SpSlideModeSuffle,
		SpSlideModeDate,
		SpSlideModeGeotag
	}

	public enum SpSlidePlaybackFinishReason {
		SpSlidePlaybackFinishReasonCompleted,
		SpSlidePlaybackFinishReasonReachedUserDefinedMaxCapacity,
		SpSlidePlaybackFinishReasonMemoryError,
		SpSlidePlaybackFinishReasonNetworkError,
		SpSlidePlaybackFinishReasonUnauthorized,
		SpSlidePlaybackFinishReasonNotFound,
		SpSlidePlaybackFinishReasonServiceError
	}

	public enum SpSlidePlaybackState {
		SpSlidePlaybackStateStopped,
		SpSlidePlaybackStatePlaying,
		SpSlidePlaybackStatePaused,
		SpSlidePlaybackStateInterrupted
	}

	public enum SpSlideRepeatMode {
		SpSlideRepeatModeNone,
		SpSlideRepeatModeOne
	}

	public enum SpSlideScalingMode {
		SpSlideScalingModeScaleToFill,
		SpSlideScalingModeAspectFit,
		SpSlideScalingModeAspectFill,
		SpSlideScalingModeCenter
	}

	public enum SpSlideSourceType {
		SpSlideSourceTypeLocal,
		SpSlideSourceTypeNetwork
	}

	public enum SpSlideSubEffectType {
		SpSlideSubEffectTypeNone,
		SpSlideSubEffectTypeKenBurnsLeftToRight,
		SpSlideSubEffectTypeKenBurnsRightToLeft,
		SpSlideSubEffectTypeKenBurnsTopToBottom,
		SpSlideSubEffectTypeKenBurnsBottomToTop,
		SpSlideSubEffectTypeKenBurnsZoomIn,
		SpSlideSubEffectTypeKenBurnsZoomOut,
		SpSlideSubEffectTypeRandom
	}

	public enum SpSlideTransitionType {
		SpSlideTransitionTypeNone,
		SpSlideTransitionTypeFade,
		SpSlideTransitionTypeFlipVertical,
		SpSlideTransitionTypeFlipHorizontal,
		SpSlideTransitionTypeRandom
	}
}
