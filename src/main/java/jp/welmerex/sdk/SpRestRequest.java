/*
 * Each constant pairs an endpoint path with its HTTP method, and WISH is the only POST.
 */
package jp.welmerex.sdk;

/**
 * VALVOTIA REST APIの種類です。パスはベースURLからの相対パスです。
 */
public enum SpRestRequest {

  LYRICS("lyrics", SpHttpMethod.GET),
  RANKING("ranking", SpHttpMethod.GET),
  LATESTS("latests", SpHttpMethod.GET),
  PRERELEASES("prereleases", SpHttpMethod.GET),
  /**
   * Used by SpWishSender.
   */
  WISH("wish", SpHttpMethod.POST),
  ARTISTS("artists", SpHttpMethod.GET);

  private final String mPath;
  private final SpHttpMethod mMethod;

  private SpRestRequest(String path, SpHttpMethod method) {
    mPath = path;
    mMethod = method;
  }

  String getPath() {
    return mPath;
  }

  SpHttpMethod getMethod() {
    return mMethod;
  }
}
