package jp.welmerex.sdk.socialphoto;

import java.util.List;

import jp.welmerex.sdk.socialphoto.model.SpSocialPhoto;

/**
 * フォトリクエストの完了に関するコールバックのイベントを受信するリスナーです。
 */
public interface SpSocialRequestPhotosListener {
	/**
	 * リクエストが完了した後に呼び出されます。
	 * @param photos {@link SpSocialPhoto}のリストです。
	 * @param error {@link SpSocialError}で表されるエラーです。
	 */
	public void onCompletion(List<SpSocialPhoto> photos, SpSocialError error);
}
