package jp.welmerex.sdk;

import android.os.Bundle;

/**
 * VALVOTIA REST APIのクライアントです。{@link SpRestClientBuilder}で生成します。
 */
public interface SpRestClient {

  /**
   * リクエストを実行します。結果はメインスレッドでリスナーに一度だけ通知されます。
   * @param params リクエストパラメータ
   * @param listener リスナー
   */
  void execute(Bundle params, SpRestListener listener);

  /**
   * 実行中のリクエストを取り消します。
   */
  void cancel();
}
