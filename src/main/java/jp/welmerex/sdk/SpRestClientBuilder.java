/*
 * Collects an app Context, the request kind and optional overrides, then builds the matching
 * SpRestAbstractClient subclass in create. create picks the client class from the SpRestRequest
 * value and applies any app-code or test-mode override to the SpAppInfo. It then copies the app's
 * identity values into the client. Call setContext before setAppCode or setTestMode, because a
 * non-null context resets both override flags.
 */
package jp.welmerex.sdk;

import android.content.Context;

/**
 * {@link jp.welmerex.sdk.SpRestClient SpRestClient}オブジェクトの生成用クラスです。
 * 
 */
public final class SpRestClientBuilder {

  /** アプリの情報を保持するフィールド SpAppInfo */
  private SpAppInfo mAppInfo;

  /** api机 SpRestRequest */
  private SpRestRequest mRequest;

  /** APPコード String */
  private String mAppCode;

  /** 使用サーバ boolean */
  private boolean mTestMode;

  /** LyricsViewのフィールドセット SpLyricsView */
  private SpLyricsView mView;

  /** AppCodeセットの有無 boolean */
  private boolean mShouldOverrideAppCode;

  /** TESTサーバ使用の有無 boolean */
  private boolean mShouldOverrideTestMode;

  /**
   * このクラスの新しいインスタンスを作成します。
   */
  public SpRestClientBuilder() {

  }

  /**
   * このクラスの新しいインスタンスを作成します。<br>
   * {@link #setContext(Context) setContext(Context)}と{@link #setRequest(SpRestRequest) setRequest(SpRestRequest)}メソッドを自動実行します。
   * @param context アプリの状態を把握するContext
   * @param request Ａｐｉの机
   */
  public SpRestClientBuilder(Context context, SpRestRequest request) {
    setContext(context);
    setRequest(request);
  }

  /**
   * 作成するクライアントの基となる、アプリの情報を保持するフィールドに値をセットします。
   * @param context アプリの状態を把握するContext
   */
  public void setContext(Context context) {
    // A null context clears mAppInfo, which makes create fail. A new SpAppInfo discards any
    // overrides set earlier, so they must be set again afterwards.
    mAppInfo = context == null ? null : new SpAppInfo(context);
    if (mAppInfo != null) {
      mShouldOverrideTestMode = false;
      mShouldOverrideAppCode = false;
    }
  }

  /**
   * テストモードが有効かどうかをセットします。
   * @param enabled 値
   */
  public void setTestMode(boolean enabled) {
    mTestMode = enabled;
    // The flag lets create tell an explicit false apart from never having called this method.
    mShouldOverrideTestMode = true;
  }

  /**
   * 作成するクライアントの基となる、アプリの情報を保持するフィールドに任意のAPPコードをセットします。
   * @param code APPコード
   */
  public void setAppCode(String code) {
    mAppCode = code;
    mShouldOverrideAppCode = true;
  }

  /**
   * 作成するｒｅｓｔ-ａｐｉの机をセットします。
   * @param request Ａｐｉの机
   */
  public void setRequest(SpRestRequest request) {
    mRequest = request;
  }

  /**
   * APIの種類が{@link SpRestRequest#LYRICS LYRICS}の時に必要な{@link SpLyricsView SpLyricsView}ビューをセットします。
   * @param view ＬＹＲＩＣＳＶＩＥＷウィジェット
   */
  public void setLyricsView(SpLyricsView view) {
    mView = view;
  }

  /**
   * 一連の動作を実行して作成したクライアントを返します。<br>
   * 必要最低限の設定は、{@link #setContext(Context) setContext(Context)}と{@link #setRequest(SpRestRequest) setRequest(SpRestRequest)}を呼び出すことです。
   * @return クライアント
   */
  public SpRestClient create() {
    if (mRequest == null) {
      throw new IllegalStateException("Request is not specified");
    }

    if (mAppInfo == null) {
      throw new IllegalStateException("Context is not specified");
    }

    SpRestAbstractClient client = null;
    // Only the listed request kinds get a client. For the lyrics kind, the view from setLyricsView
    // is passed in, or null if none was set.
    switch (mRequest) {
    case LYRICS:
      client = new SpLyricsLoader(mView);
      break;

    case RANKING:
      client = new SpRankingLoader();
      break;

    case LATESTS:
      client = new SpLatestsLoader();
      break;

    case PRERELEASES:
      client = new SpPrereleasesLoader();
      break;

    case WISH:
      client = new SpWishSender();
      break;

    case ARTISTS:
      // The artist list loader is subclassed inline so that its getRequest reports ARTISTS.
      client = new SpArtistListLoader() {
        @Override
        protected SpRestRequest getRequest() {
          return SpRestRequest.ARTISTS;
        }
      };
      break;

    default:
      break;
    }

    // Overrides change the SpAppInfo itself, so they stay in effect for later create calls on this
    // builder until setContext replaces it.
    if (mShouldOverrideAppCode) {
      mAppInfo.overrideAppCode(mAppCode);
    }
    if (mShouldOverrideTestMode) {
      mAppInfo.overrideTestMode(mTestMode);
    }

    client.setApplicationId(mAppInfo.getApplicationId());
    client.setUserId(mAppInfo.getUUID());
    client.setCarrierCode(mAppInfo.getCarrierCode());
    client.setPackageName(mAppInfo.getPackageName());
    client.setVersionName(mAppInfo.getVersionName());
    client.setVersionCode(mAppInfo.getVersionCode());
    client.setApplicationName(mAppInfo.getApplicationName());
    // Set last; like setApplicationId, it clears the client's cached base URL.
    client.setUseTestServer(mAppInfo.testModeEnabled());

    return client;
  }
}
