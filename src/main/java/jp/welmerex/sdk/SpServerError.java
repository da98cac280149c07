/*
 * Signals that the server answered with a non-success status. checkServerResponse in
 * SpRestAbstractClient builds it with a message and either one of the event codes below or -1 for
 * an unlisted status. RestTask then passes it to SpRestListener.onServerError. Each constructor
 * hands its arguments unchanged to SpError.
 */
package jp.welmerex.sdk;

/**
 * リクエストの結果エラーだった場合、{@link jp.welmerex.sdk.SpRestListener#onServerError(SpServerError)
 * onServerError(SpServerError)}に引数として渡される例外です。
 * 
 */
public class SpServerError extends SpError {

  /**
   * デフォルトのシリアルバージョンUID <br>
   */
  private static final long serialVersionUID = -7128865138151558879L;

  /**
   * ライセンスエラーを表すエラーコード
   */
  public static final int LICENSE = 131073;

  /**
   * パラメータエラーを表すエラーコード
   */
  public static final int PARAMETERS = 131074;

  /**
   * データベースエラーを表すエラーコード
   */
  public static final int DATABASE = 131075;

  /**
   * サーバメンテナンスエラーを表すエラーコード
   */
  public static final int MAINTENANCE = 131076;

  /**
   * 重複エラーを表すエラーコード
   */
  public static final int DUPLICATE = 131077;

  /**
   * 既に存在することを表すエラーコード
   */
  public static final int ALREADY_EXISTS = 131078;

  /**
   * 歌詞が見つからなかったときに送信されるエラーコード。
   */
  public static final int LYRICS_NOT_FOUND = 131079;

  public SpServerError() {
    super();
  }

  public SpServerError(int event) {
    super(event);
  }

  public SpServerError(String detailMessage) {
    super(detailMessage);
  }

  public SpServerError(String detailMessage, int event) {
    super(detailMessage, event);
  }

  public SpServerError(Throwable throwable) {
    super(throwable);
  }

  public SpServerError(Throwable throwable, int event) {
    super(throwable, event);
  }

  public SpServerError(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public SpServerError(String detailMessage, Throwable throwable, int event) {
    super(detailMessage, throwable, event);
  }

}
