package jp.welmerex.sdk.socialphoto;

/**
 * {@link jp.welmerex.sdk.socialphoto.SpPreferredPhotoSize} enumerator defines relative size that you would like your requested photo has.
 * <p>
 * You set/get properties of your photos by {@link jp.welmerex.sdk.socialphoto.SpSocialRequest} class.
 */
public enum SpPreferredPhotoSize {
	SpPreferredPhotoSizeLarge,
	/**
	 * Medium is the size fetchPhotos uses when no size is given.
	 */
	SpPreferredPhotoSizeMedium,
	SpPreferredPhotoSizeSmall,
	SpPreferredPhotoSizeOriginal
}
