/*
 * Receives SpSocialAppLifecycle's foreground and background transition notifications.
 */
package jp.welmerex.sdk.socialphoto.internal;

public interface SpSocialAppLifecycleListener {
	public void onForeground();
	public void onBackground();
}
