/*
 * Runs one REST call per client against the VALVOTIA server. execute stamps the app's identity
 * fields into the request Bundle, cancels any earlier task and starts a RestTask. The task builds
 * its URL from getBaseUrl plus the subclass's getRequest path and sends it through SpHttpClient.
 * It feeds the body to the subclass's parser and turns the parsed status into an SpServerError via
 * checkServerResponse. Failures are kept in the task and reported on the main thread to the
 * matching SpRestListener callback; otherwise onCompleted receives the parser's result. The
 * setters must run before execute, since the task reads the fields when it is created.
 */
package jp.welmerex.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * VALVOTIA REST APIの抽象クラスです。
 * 
 */
abstract class SpRestAbstractClient implements SpRestClient {

  private static final String DOMAIN = "valvotia.com";
  private static final String SCHEME = "https";
  /**
   * System property that, when set, replaces the whole base URL (for example
   * "http://127.0.0.1:8080/"), so the client can talk to a server on this machine.
   */
  static final String BASE_URL_PROPERTY = "jp.welmerex.sdk.baseUrl";

  /**
   * Three-character result codes compared against characters 5 to 7 of the status string in
   * checkServerResponse; any code not listed here ends in an SpServerError with event -1.
   */
  private static final String SERVER_NO_ERROR = "000";
  private static final String SERVER_LICENSE_ERROR = "003";
  private static final String SERVER_PARAM_ERROR = "001";
  private static final String SERVER_DB_ERROR = "019";
  private static final String SERVER_MAINTENANCE_ERROR = "fff";
  private static final String SERVER_DUPLICATE_ERROR = "110";
  private static final String SERVER_ALREADY_EXISTS_ERROR = "112";
  private static final String SERVER_LYRICS_NOT_FOUND = "016";

  /**
   * Identity fields are never null, because each setter maps null to an empty string, so execute
   * always puts a String value for each key.
   */
  private String mApplicationId;
  private String mUserId;
  private String mCarrierCode;
  private String mPackageName;
  private String mVersionName;
  private String mVersionCode;
  private String mApplicationName;
  private boolean mUseTestServer;

  /**
   * Reused buffer for assembling the base URL; each build first clears it with setLength(0).
   */
  private StringBuilder mBaseUrlBuilder;
  /**
   * This cache is filled by getBaseUrl and cleared by setApplicationId and setUseTestServer.
   */
  private String mBaseUrl;

  /**
   * The single task this client tracks; execute cancels the previous one before replacing it, so
   * each client runs at most one request it can still cancel.
   */
  private RestTask mTask;

  /**
   * このクラスの新しいインスタンスを生成します。
   */
  public SpRestAbstractClient() {
    mUserId = "";
    mCarrierCode = "";
    mApplicationId = "";
    mPackageName = "";
    mApplicationName = "";
    mVersionName = "";
    mVersionCode = "";

    mUseTestServer = false;

    mBaseUrlBuilder = new StringBuilder();
  }

  void setApplicationId(String applicationId) {
    mApplicationId = applicationId == null ? "" : applicationId;
    // The area part of the base URL comes from the application id, so the cached URL must be
    // dropped here.
    mBaseUrl = null;
  }

  private String getApplicationId() {
    return mApplicationId;
  }

  void setUserId(String userId) {
    mUserId = userId == null ? "" : userId;
  }

  private String getUserId() {
    return mUserId;
  }

  void setCarrierCode(String carrierCode) {
    mCarrierCode = carrierCode == null ? "" : carrierCode;
  }

  private String getCarrierCode() {
    return mCarrierCode;
  }

  void setPackageName(String packageName) {
    mPackageName = packageName == null ? "" : packageName;
  }

  private String getPackageName() {
    return mPackageName;
  }

  void setVersionName(String versionName) {
    mVersionName = versionName == null ? "" : versionName;
  }

  private String getVersionName() {
    return mVersionName;
  }

  void setVersionCode(String versionCode) {
    mVersionCode = versionCode == null ? "" : versionCode;
  }

  private String getVersionCode() {
    return mVersionCode;
  }

  void setApplicationName(String applicationName) {
    mApplicationName = applicationName == null ? "" : applicationName;
  }

  private String getApplicationName() {
    return mApplicationName;
  }

  void setUseTestServer(boolean useTestServer) {
    mUseTestServer = useTestServer;
    // Test mode adds ".t" to the host, so the cached URL is invalidated here as well.
    mBaseUrl = null;
  }

  boolean useTestServer() {
    return mUseTestServer;
  }

  /**
   * @see jp.welmerex.sdk.SpRestClient#execute(Bundle, SpRestListener)
   */
  @Override
  public void execute(Bundle params, SpRestListener listener) {
    // A null Bundle is replaced. A caller's Bundle is written into directly, and these keys
    // overwrite any same-named values it already held.
    if (params == null) {
      params = new Bundle();
    }
    params.putString("clientAppId", getApplicationId());
    params.putString("userId", getUserId());
    params.putString("terminalType", getCarrierCode());
    params.putString("pkgName", getPackageName());
    params.putString("verName", getVersionName());
    params.putString("verCode", getVersionCode());
    params.putString("appName", getApplicationName());
    params.putString("sdkVer", "1.3.4");

    // A still pending or running earlier task is stopped before the new one is stored, so its
    // listener gets onCancelled instead of a late result.
    cancel();
    // The RestTask constructor calls getBaseUrl, getRequest and newParser on this thread, so the
    // URL and the parser are fixed at this point.
    mTask = new RestTask(params, listener);
    executeTaskInParallel(mTask);
  }

  @TargetApi(11)
  private void executeTaskInParallel(RestTask task) {
    // When this is true the task goes to the shared thread pool, so it does not wait behind other
    // AsyncTasks on the serial executor; otherwise plain execute is used.
    if (AndroidUtils.hasHoneycomb()) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      task.execute();
    }
  }

  /**
   * @see jp.welmerex.sdk.SpRestClient#cancel()
   */
  @Override
  public void cancel() {
    if (mTask != null) {
      // Only pending or running tasks are cancelled, with interruption. A finished task is just
      // dropped, so no onCancelled fires for it.
      switch (mTask.getStatus()) {
      case PENDING:
      case RUNNING:
        mTask.cancel(true);
        break;
      default:
        break;
      }
      mTask = null;
    }
  }

  /**
   * 作成するリクエストを取得します。
   * @return リクエスト
   */
  protected abstract SpRestRequest getRequest();

  /**
   * データパーサーを生成します。
   * @return パーサー
   */
  protected abstract SpRestParser newParser();

  String getBaseUrl() {
    // Precedence is a cached URL, then the system property, then a URL computed from the
    // application id. Because the cache is checked first, a property set after a URL was computed
    // has no effect until setApplicationId or setUseTestServer clears the cache; the property
    // value itself is never cached.
    if (!SpUtils.isEmptyString(mBaseUrl)) {
      return mBaseUrl;
    }
    if (!SpUtils.isEmptyString(System.getProperty(BASE_URL_PROPERTY))) {
      return System.getProperty(BASE_URL_PROPERTY);
    }

    // The first two characters of the application id select the server area
    String areaCode;
    try {
      areaCode = getApplicationId().substring(0, 2);
    } catch (NullPointerException e) {
      areaCode = null;
      if (TextUtils.isEmpty(areaCode) || areaCode.length() != 2) {
        areaCode = "ea";
      }

      if (useTestServer()) {
        areaCode = new StringBuilder(areaCode).append(".t").toString();
      }
      mBaseUrlBuilder.setLength(0);
      mBaseUrl = mBaseUrlBuilder.append(SCHEME).append("://").append(areaCode).append(".").append(DOMAIN).append("/")
          .toString();
      return mBaseUrl;
    } catch (IndexOutOfBoundsException e) {
      areaCode = null;
      if (TextUtils.isEmpty(areaCode) || areaCode.length() != 2) {
        areaCode = "ea";
      }

      if (useTestServer()) {
        areaCode = new StringBuilder(areaCode).append(".t").toString();
      }
      mBaseUrlBuilder.setLength(0);
      mBaseUrl = mBaseUrlBuilder.append(SCHEME).append("://").append(areaCode).append(".").append(DOMAIN).append("/")
          .toString();
      return mBaseUrl;
    } catch (Throwable t) {
      String temp = null;
      if (TextUtils.isEmpty(temp) || temp.length() != 2) {
        temp = "ea";
      }

      if (useTestServer()) {
        temp = new StringBuilder(temp).append(".t").toString();
      }
      throw t;
    }

    // An area code that is empty or not two characters long is replaced by the "ea" default.
    if (TextUtils.isEmpty(areaCode) || areaCode.length() != 2) {
      areaCode = "ea";
    }

    if (!useTestServer()) {
      mBaseUrlBuilder.setLength(0);
      mBaseUrl = mBaseUrlBuilder.append(SCHEME).append("://").append(areaCode).append(".").append(DOMAIN).append("/")
          .toString();
      return mBaseUrl;
    }

    areaCode = new StringBuilder(areaCode).append(".t").toString();
    mBaseUrlBuilder.setLength(0);
    mBaseUrl = mBaseUrlBuilder.append(SCHEME).append("://").append(areaCode).append(".").append(DOMAIN).append("/")
        .toString();
    return mBaseUrl;
  }

  /**
   * Returns normally only for the no-error code; every other outcome throws. The code is read from
   * characters 5 to 7, so a null, empty or shorter-than-8 status counts as unexpected. Example: a
   * status whose characters 5 to 7 are "001" throws with event PARAMETERS, while an unlisted code
   * such as "999" throws with event -1.
   */
  private static synchronized void checkServerResponse(String status) throws SpServerError {
    String message = null;
    int event = -1;

    boolean success = false;
    if (!SpUtils.isEmptyString(status) && status.length() >= 8) {
      String requestStatus = status.substring(5, 8);
      if (SERVER_NO_ERROR.equals(requestStatus)) {
        success = true;

      } else if (SERVER_PARAM_ERROR.equals(requestStatus)) {
        message = "Check your parameters.";
        event = SpServerError.PARAMETERS;

      } else if (SERVER_DB_ERROR.equals(requestStatus)) {
        message = "Your request resulted in database error.";
        event = SpServerError.DATABASE;

      } else if (SERVER_MAINTENANCE_ERROR.equals(requestStatus)) {
        message = "WelmeRex server has been under maintenance.";
        event = SpServerError.MAINTENANCE;

      } else if (SERVER_LICENSE_ERROR.equals(requestStatus)) {
        message = "Check your AppCode in the AndroidManifest.xml or you have requested unauthorized service.";
        event = SpServerError.LICENSE;

      } else if (SERVER_LYRICS_NOT_FOUND.equals(requestStatus)) {
        message = "You specified lyrics id, but we couldn't find that lyrics.";
        event = SpServerError.LYRICS_NOT_FOUND;

      } else if (SERVER_DUPLICATE_ERROR.equals(requestStatus)) {
        message = "The request you sent has been accepted.";
        event = SpServerError.DUPLICATE;
      } else if (SERVER_ALREADY_EXISTS_ERROR.equals(requestStatus)) {
        message = "The lyrics you requested already exists.";
        event = SpServerError.ALREADY_EXISTS;
      } else {
        message = "WelmeRex returned unexpected status.";
      }
    } else {
      message = "WelmeRex returned unexpected status.";
    }
    if (!success) {
      throw new SpServerError(message, event);
    }
  }

  /**
   * Runs one request off the main thread. Its fields are set once in the constructor and read on
   * the worker thread, while mError carries any failure from doInBackground to onPostExecute.
   */
  private class RestTask extends AsyncTask<Void, Void, Object> {
    final SpHttpClient mClient = new SpHttpClient();
    /**
     * Field initializers run before the constructor body, so newParser is called on the thread
     * that creates the task.
     */
    final SpRestParser mParser = newParser();

    final String mUrl;
    final SpHttpMethod mMethod;
    final Bundle mParams;
    final SpRestListener mListener;

    SpError mError;

    RestTask(Bundle params, SpRestListener listener) {
      mUrl = new StringBuilder(getBaseUrl()).append(getRequest().getPath()).toString();
      mMethod = getRequest().getMethod();
      mParams = params;
      mListener = listener;

      SpLog.i("SP_SDK", "** Client Properties");
      SpLog.i("SP_SDK", "Use Test Server: " + useTestServer());
      SpLog.i("SP_SDK", "Synthesized URL: " + mUrl);
      SpLog.i("SP_SDK", "Method: " + mMethod);
      SpLog.i("SP_SDK", "Params: " + mParams);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Void... params) {
      try {
        // The steps depend on each other: the parser must have consumed the response before
        // getStatus and getResult return anything, and the status check runs before the result is
        // handed back.
        String response = mClient.execute(mMethod, mUrl, mParams);
        mParser.parse(response);

        String status = mParser.getStatus();
        SpLog.i("SP_SDK", "Status: " + status);
        checkServerResponse(status);

        return mParser.getResult();

      } catch (SpNetworkError e) {
        SpLog.w("SP_SDK", e);
        mError = e;

      } catch (SpDataError e) {
        SpLog.w("SP_SDK", e);
        mError = e;

      } catch (SpServerError e) {
        SpLog.w("SP_SDK", e);
        mError = e;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Object result) {
      if (mListener == null) {
        return;
      }

      // An error takes priority over the result, which is null in that case. With no error,
      // onCompleted receives whatever getResult returned, null included.
      if (mError != null) {
        if (mError instanceof SpNetworkError) {
          mListener.onNetworkError((SpNetworkError) mError);
        } else if (mError instanceof SpDataError) {
          mListener.onDataError((SpDataError) mError);
        } else if (mError instanceof SpServerError) {
          mListener.onServerError((SpServerError) mError);
        }
      } else {
        mListener.onCompleted(result);
      }
    }

    @Override
    protected void onCancelled() {
      // Runs on the main thread after cancel and stops the HTTP client before telling the
      // listener. AsyncTask does not call onPostExecute for a cancelled task, so this is the only
      // callback in that case.
      mClient.cancel();
      if (mListener != null) {
        mListener.onCancelled();
      }
    }
  }
}
