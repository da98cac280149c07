/*
 * Client keys and redirect URIs that KaraokeApplication packs into a Bundle to activate
 * SpSocialAccountStore for two photo services.
 */
package jp.welmerex.karaoke.app;

public class SocialClientDefines {
    public static final String CLIENT_REDIRECT_URI_FLICKR = "jp.welmerex.karaoke:/";
    public static final String CLIENT_CONSUMER_KEY_FLICKR = "YOUR_FLICKR_CONSUMER_KEY";
	public static final String CLIENT_CONSUMER_SECRET_FLICKR = "YOUR_FLICKR_CONSUMER_SECRET";

	public static final String CLIENT_CLIENT_ID_PICASA = "YOUR_GOOGLE_CLIENT_ID";
	public static final String CLIENT_REDIRECT_URI_PICASA = "jp.welmerex.karaoke:/";
}
