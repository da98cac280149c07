/*
 * One callback per error type (server, network, data), one for the result and one for
 * cancellation.
 */
package jp.welmerex.sdk;

/**
 * {@link SpRestClient}の結果を受け取るリスナーです。
 */
public interface SpRestListener {

  void onServerError(SpServerError e);

  void onNetworkError(SpNetworkError e);

  void onDataError(SpDataError e);

  void onCompleted(Object result);

  void onCancelled();
}
