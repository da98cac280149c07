package jp.welmerex.sdk.slideshow.internal;

/**
 * Package-private view that exposes the downloader's buffering state and load state.
 */
interface SpPhotoProgressiveDownloaderInterface {

	public abstract SpPhotoBufferingConstants.SpBufferingState getState();
	/**
	 * Gets the current load state of photo buffering. Load state shows that it was possible to keep up with
	 * downloading of the photo contents, allowing continuous rendering and playback.
	 * @return load state
	 * @see SpPhotoBufferingConstants.SpBufferingLoadState
	 */
	public abstract SpPhotoBufferingConstants.SpBufferingLoadState getLoadState();
	
}
