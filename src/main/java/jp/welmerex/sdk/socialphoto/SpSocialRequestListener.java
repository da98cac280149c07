package jp.welmerex.sdk.socialphoto;

import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPResponse;

/**
 * リクエストの完了に関するコールバックのイベントを受信するリスナーです。
 */
public interface SpSocialRequestListener {
	/**
	 * リクエストが完了した後に呼び出されます。
	 * @param response {@link SpSocialHTTPResponse}で表される応答です。
	 */
	public void onCompletion(SpSocialHTTPResponse response);
}
