/*
 * Package-private contract for reporting a cacher's current buffering state.
 */
package jp.welmerex.sdk.slideshow.internal;

interface SpPhotoCacherInterface {

	public abstract SpPhotoBufferingConstants.SpBufferingState getState();
	
}
