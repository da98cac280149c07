package jp.welmerex.sdk.slideshow.internal;

/**
 * Holder for buffering enums only; it cannot be instantiated.
 */
public final class SpPhotoBufferingConstants {

	/**
	 * The reason why buffering was finished.
	 */
	public static enum SpBufferingFinishReason {
		/** Buffering was completed and all photo contents were buffered */
		SpBufferingFinishReasonCompleted,
		/** Reached user defined storage capacity */
		SpBufferingFinishReasonReachedUserDefinedMaxCapacity,
		/** Out of memory */
		SpBufferingFinishReasonMemoryError,
		/** Critical error on Internet connectivity */
		SpBufferingFinishReasonNetworkError,
		/** Session has exprired */
		SpBufferingFinishReasonUnauthorized,
		/** Downloader/buffuring cannot find its file to buffer */
		SpBufferingFinishReasonNotFound,
		/** Internal server error has occured */
		SpBufferingFinishReasonServiceError
	}
	
	/**
	 * A state of photo buffering routine.
	 */
	public static enum SpBufferingState {
		/** Buffering routine has not started yet or stopped. */
		SpBufferingStateStopped,
		/** Buffering routine is running now. */
		SpBufferingStateBuffuring
	}
	/**
	 * Values reported under SP_PHOTO_BUFFERING_LOAD_STATE_EXTRA_KEY, telling whether downloading
	 * keeps up with playback.
	 */
	public static enum SpBufferingLoadState {
		SpBufferingLoadStateUnknown,
		SpBufferingLoadStatePlayable,
		SpBufferingLoadStateStalled
	}
	/**
	 * Determines order of a buffering mechanism.
	 */
	public static enum SpBufferingDirection {
		/**
		 * Passed around as the buffering order preference; enum ordinal order is Forward then
		 * Backward.
		 */
		SpBufferingDirectionForward,
		SpBufferingDirectionBackward
	}
	
	private SpPhotoBufferingConstants() {
		// Prevents instantiation.
	}
	
}
