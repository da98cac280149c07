package jp.welmerex.sdk.socialphoto.internal.net;

/**
 * Notifies the start, completion with a response, or cancellation of one asynchronous request.
 */
public interface SpSocialHTTPAsyncTaskCallback {
	
	/**
	 * 非同期リクエスト開始
	 */
	void onPreExecute();
	
	/**
	 * 非同期リクエスト終了 
	 * @param httpResponse HTTPレスポンス
	 */
	void onPostExecute(SpSocialHTTPResponse httpResponse);
	
	/**
	 * 非同期リクエストキャンセル
	 */
	void onCancelled();
}
