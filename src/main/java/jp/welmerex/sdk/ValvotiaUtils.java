package jp.welmerex.sdk;

import android.text.TextUtils;

/**
 * Static pass-throughs to SpSong accessors. A null song throws NullPointerException.
 */
public class ValvotiaUtils {

    /**
     * Returns post user id.<br>
     *
     * @param spSong {@link SpSong}
     * @return post user id
     */
	public static String getPostUserId(SpSong spSong) { return spSong.getPostUserId(); }

    /**
     * Returns the thumbnail url.<br>
     *
     * @param spSong {@link SpSong}
     * @return thumbnail url
     */
	public static String getThumbnailUrl(SpSong spSong) { return spSong.getThumbnailUrl(); }

    /**
     * Returns the thumbnail url adjusted to the larger size.<br>
     *
     * @param spSong {@link SpSong}
     * @return thumbnail url
     */
	public static String getAdjustedThumbnailUrl(SpSong spSong) { return getAdjustedThumbnailUrl(spSong.getThumbnailUrl()); }

    /**
     * Returns the thumbnail url adjusted to the larger size.<br>
     *
     * @param thumbnailUrl thumbnailUrl
     * @return thumbnail url
     */
	public static String getAdjustedThumbnailUrl(String thumbnailUrl) {
		// Null or empty input gives an empty string, not null. A URL without the size token comes
		// back unchanged.
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			// Every occurrence of the token is replaced.
			return thumbnailUrl.replace("._SL160_.", "._SL256_.");
		}
		return "";
	}

    /**
     * Sets the thumbnail url.<br>
     *
     * @param spSong {@link SpSong}
     * @param url image url
     */
	public static void setThumbnailUrl(SpSong spSong, String url) { spSong.setThumbnailUrl(url); }

    /**
     * Returns the image url.<br>
     *
     * @param spSong {@link SpSong}
     * @return image url
     */
	public static String getImageUrl(SpSong spSong) { return spSong.getImageUrl(); }

    /**
     * Sets the image url.<br>
     *
     * @param spSong {@link SpSong}
     * @param url image url
     */
	public static void setImageUrl(SpSong spSong, String url) { spSong.setImageUrl(url); }

    /**
     * Returns the affiliate url.<br>
     *
     * @param spSong {@link SpSong}
     * @return affiliate url
     */
	public static String getAffiliateUrl(SpSong spSong) { return spSong.getAffiliateUrl(); }

    /**
     * Sets the affiliate url.<br>
     *
     * @param spSong {@link SpSong}
     * @param url affiliate url
     */
	public static void setAffiliateUrl(SpSong spSong, String url) { spSong.setAffiliateUrl(url); }

}
