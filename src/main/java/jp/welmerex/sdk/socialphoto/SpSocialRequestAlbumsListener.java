package jp.welmerex.sdk.socialphoto;

import java.util.List;

import jp.welmerex.sdk.socialphoto.model.SpSocialAlbum;

/**
 * アルバムリクエストの完了に関するコールバックのイベントを受信するリスナーです。
 */
public interface SpSocialRequestAlbumsListener {
	/**
	 * リクエストが完了した後に呼び出されます。
	 * @param albums {@link SpSocialAlbum}のリストです。
	 * @param error {@link SpSocialError}で表されるエラーです。
	 */
	public void onCompletion(List<SpSocialAlbum> albums, SpSocialError error);
}
