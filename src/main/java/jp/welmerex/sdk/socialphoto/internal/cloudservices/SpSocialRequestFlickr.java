/*
 * Runs Flickr's OAuth 1.0 authorization in two steps, then lists photo sets and photos for a
 * stored credential. Each request is built as a parameter map, signed by getApiSig, and handed to
 * SpSocialRequest. getApiSig signs with the consumer secret plus either a temporary request-token
 * secret or the credential's access-token secret. requestForInitialAuthorization stores the
 * request-token secret in _tempTokenSecrets under a nonce that it also writes into the callback
 * URI. getRequestForHandlingInitialAuthorizationResponseURI reads that nonce back and briefly
 * moves the secret into tempTokenSecret for signing. Every listener result is posted to the main
 * thread through _handler.
 */
package jp.welmerex.sdk.socialphoto.internal.cloudservices;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import jp.welmerex.sdk.socialphoto.SpPreferredPhotoSize;
import jp.welmerex.sdk.socialphoto.SpSocialAccountCredential;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStore;
import jp.welmerex.sdk.socialphoto.SpSocialError;
import jp.welmerex.sdk.socialphoto.SpSocialRequest;
import jp.welmerex.sdk.socialphoto.SpSocialRequestAlbumsListener;
import jp.welmerex.sdk.socialphoto.SpSocialRequestListener;
import jp.welmerex.sdk.socialphoto.SpSocialRequestMethod;
import jp.welmerex.sdk.socialphoto.SpSocialRequestPhotosListener;
import jp.welmerex.sdk.socialphoto.internal.SpSocialAlbum_;
import jp.welmerex.sdk.socialphoto.internal.SpSocialInitialAuthorizationCompletionListener;
import jp.welmerex.sdk.socialphoto.internal.SpSocialPhoto_;
import jp.welmerex.sdk.socialphoto.internal.SpSocialRequestClient;
import jp.welmerex.sdk.socialphoto.internal.SpSocialUtils;
import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPResponse;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flickrフォトサービス向けのSpSocialRequestClientサブクラスです。
 */
public final class SpSocialRequestFlickr extends SpSocialRequestClient {

	/** このクラス内部でログ出力を行う場合に真 */
	private static final boolean LOGGING = false;

	/**
	 * System property that, when set, replaces the scheme and host of the Flickr URLs below (for
	 * example "http://127.0.0.1:8081"), so requests go to a server on this machine.
	 */
	static final String FLICKR_HOST_PROPERTY = "jp.welmerex.sdk.socialphoto.flickrHost";

	/**
	 * These URLs are resolved once, when the class initializes, so the host property has to be set
	 * before the class is first used. Changing it later has no effect.
	 */
	private static final String kFlickrURLInitialAuthorization = onHost("https://www.flickr.com", "/services/oauth/authorize");
	private static final String kFlickrURLRequestToken = onHost("https://www.flickr.com", "/services/oauth/request_token");
	private static final String kFlickrURLHandlleAuthorizationResponse = onHost("https://www.flickr.com", "/services/oauth/access_token");
	private static final String kFlickrURLBase = onHost("https://api.flickr.com", "/services/rest");

	private static String onHost(String host, String path) {
		return System.getProperty(FLICKR_HOST_PROPERTY, host) + path;
	}

	/**
	 * The oauth_* names are the OAuth 1.0 protocol parameters and take part in every signature.
	 * oauth_token_secret is put into maps only so that getApiSig can build its key; getApiSig
	 * leaves it out of the signed text.
	 */
	private static final String kFlickrParamKeyClientID = "oauth_consumer_key";
	private static final String kFlickrParamKeyNonce =  "oauth_nonce";
	private static final String kFlickrParamKeyRedirectURI = "oauth_callback";
	private static final String kFlickrParamKeySignatureMethod = "oauth_signature_method";
	private static final String kFlickrParamKeyTimestamp = "oauth_timestamp";
	private static final String kFlickrParamKeyOAuthSignature = "oauth_signature";
	private static final String kFlickrParamKeyOAuthVerifier = "oauth_verifier";
	private static final String kFlickrParamKeyVersion = "oauth_version";
	private static final String kFlickrParamKeyToken = "oauth_token";

	/**
	 * These are Flickr REST parameters; they are signed together with the OAuth ones. api_sig,
	 * like oauth_signature, is skipped when the signature base string is built.
	 */
	private static final String kFlickrParamKeyApiKey = "api_key";
	private static final String kFlickrParamKeyMethod = "method";
	private static final String kFlickrParamKeyUserID = "user_id";
	private static final String kFlickrParamKeyPermission = "perms";
	private static final String kFlickrParamKeyApiSigniture = "api_sig";
	private static final String kFlickrParamKeyFormat = "format";
	private static final String kFlickrParamKeyNoJsonCallBack = "nojsoncallback";
	private static final String kFlickrParamKeyTokenSecret = "oauth_token_secret";
	private static final String kFlickrParamKeyAlbumID = "photoset_id";
	private static final String kFlickrParamKeyExtras = "extras";
	private static final String kFlickrParamKeyMedia = "media";
	private static final String kFlickrParamKeyPrimaryPhotoExtras = "primary_photo_extras";

	/**
	 * These keys are read from the form-encoded token replies and from the callback query that
	 * parseFlickrResponseString turns into a Bundle.
	 */
	public static final String kFlickrParseKeyAccessToken = "oauth_token";
	public static final String kFlickrParseKeyAccessTokenSecret = "oauth_token_secret";
	private static final String kFlickrParseKeyOAuthVerifier = "oauth_verifier";
	public static final String kFlickrParseUserID = "user_nsid";
	public static final String kFlickrParseUsername = "username";

	/**
	 * The request-token step counts as successful only when this key's value is exactly "true".
	 */
	private static final String kFlickrParseKeyOAuthCallbackConfirmed = "oauth_callback_confirmed";
	private static final String kFlickrParseValueTure = "true";

	private static final String kFlickrMethodGetAlbums = "flickr.photosets.getList";
	private static final String kFlickrMethodGetPhotos = "flickr.photosets.getPhotos";
	private static final String kFlickrMethodGetAllPhotos = "flickr.people.getPhotos";

	private static final String kFlickrParseKeyContent = "_content";

	private static final String kFlickrParamJson = "json";
	private static final String kFlickrParamHMAC_SHA1 = "HMAC-SHA1";
	private static final String kFlickrParamPermissionRead = "read";
	private static final String kFlickrParamYES = "1";
	private static final String kFlickrParsePrimaryPhotoExtras = "primary_photo_extras";

	/**
	 * Each size list starts at its largest URL key and falls back to smaller ones. All four also
	 * request date_taken, last_update and geo. Keep them in step with the arrays in
	 * _getExtrasForPreferredPhotoSize.
	 */
	private static final String kFlickrParamFetchPhotoOriginal = "url_o,url_l,url_c,url_z,url_m,url_n,url_t,date_taken,last_update,geo";
	private static final String kFlickrParamFetchPhotoLarge = "url_l,url_c,url_z,url_m,url_n,url_t,date_taken,last_update,geo";
	private static final String kFlickrParamFetchPhotoMedium = "url_z,url_m,url_n,url_t,date_taken,last_update,geo";
	private static final String kFlickrParamFetchPhotoSmall = "url_m,url_n,url_t,date_taken,last_update,geo";

	/**
	 * This is the pattern used by _creationDateFormat to parse each photo's datetaken value.
	 */
	private static final String kFlickrDateFormat = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Flickr関連のレスポンス文字列からBundle型にオブジェクトを変換します。
	 * @param responseString 変換対象とする文字列のパラメータ
	 * @return Bundle型にオブジェクトを変換して返します。
	 */
	public static Bundle parseFlickrResponseString(final String responseString) {
		// Pairs are split on "&" and then on "=", with both separators quoted so they match
		// literally. Only the value of each pair is URL-decoded as UTF-8; keys are stored as they
		// stand.
		final String[] params = responseString.split(Pattern.quote("&"));
		final int size = params.length;
		Bundle parsedParams = new Bundle(size);
		final String quotedEqual = Pattern.quote("=");
		for (int index = 0; index < size; index++) {
			String[] keyValue = params[index].split(quotedEqual);
			// For "a=1&b&c=d=e&f=", a gets the decoded "1", and b gets "" because it has no "=". c
			// is dropped because its value contains a second "=" and the split yields three parts.
			// f also gets "", because split discards the trailing empty piece.
			if (keyValue.length == 2) {
				parsedParams.putString(keyValue[0],
						SpSocialUtils.getDecodeUrlString(keyValue[1], "UTF-8"));
			} else if (keyValue.length == 1) {
				if (keyValue[0].length() > 0) {
					parsedParams.putString(keyValue[0], "");
				}
			}
		}
		// Even for input with no usable pair, this returns a Bundle (possibly empty), never null.
		return parsedParams;
	}

	/**
	 * レスポンスエンティティからBundle型にオブジェクトを変換します。
	 * @param response 変換対象とするエンティティオブジェクトのパラメータ
	 * @return Bundle型にオブジェクトを変換して返します
	 */
	public static Bundle parseFlickrResponseEntity(final HttpEntity response) {
		String responseString;
		try {
			// The entity is read into a string. An empty body, or a read or parse failure (which
			// is only printed), makes the method return null instead of a Bundle.
			responseString = EntityUtils.toString(response);
			if (responseString != null && responseString.length() > 0) {
				return parseFlickrResponseString(responseString);
			}
		} catch (ParseException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	/**
	 * There is one shared instance, created eagerly; the constructor is private so no other
	 * instance can be made.
	 */
	private static final SpSocialRequestFlickr INSTANCE = new SpSocialRequestFlickr();
	private SpSocialRequestFlickr() {
	}
	public static SpSocialRequestFlickr getInstance() {
		return INSTANCE;
	}

	/**
	 * Deserialization returns the shared instance, so the single-instance rule holds across
	 * serialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	/**
	 * Shared by every fetchPhotos reply to parse datetaken strings in the device's default locale.
	 */
	static SimpleDateFormat _creationDateFormat = new SimpleDateFormat(kFlickrDateFormat, Locale.getDefault());
	/**
	 * Every listener callback in this class is posted through this handler, so listeners run on
	 * the main thread whatever thread delivered the HTTP reply.
	 */
	static Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * While non-null, this value takes priority over any oauth_token_secret in the params when
	 * getApiSig builds its key. Only the callback-handling method sets it, and that method clears
	 * it again right after signing.
	 */
	private static String tempTokenSecret;
	/**
	 * Maps each initial-authorization nonce to the request-token secret Flickr returned. Entries
	 * are added when a request token arrives and removed when the matching callback URI is
	 * handled.
	 */
	static Map<Long, String> _tempTokenSecrets = new ConcurrentHashMap<Long, String>();

	@Override
	public boolean getSupportOAuth2_0()
	{
		// Reports false because this client uses OAuth 1.0 HMAC-SHA1 signing and has no
		// refresh-token flow.
		return false;
	}

	// Computes the OAuth HMAC-SHA1 signature for the given request parameters.
	private static String getApiSig(final Map<String, String> params,
			final String url, final String clientSecret,
			final String httpMethod)
	{
		// The signature base string is the HTTP method, the escaped URL, and the escaped, sorted
		// parameter string, joined by "&".
		StringBuilder sbForApiSig = new StringBuilder();
		sbForApiSig.append(String.format("%s&%s&", httpMethod,
				SpSocialUtils.getEscapedUrlString(url)));

		// Keys are sorted so the signed order does not depend on HashMap iteration. For params b=2
		// and a=1, the joined text is "a=1&b=2", which is then escaped as a whole.
		List<String> sortedParamKeys = SpSocialUtils.asSortedList(params
				.keySet());
		List<String> elementOfParamsList = new CopyOnWriteArrayList<String>();
		// The signature fields themselves, and the secret carried only for key building, must not
		// be signed.
		for (String key : sortedParamKeys) {
			if (key.equals(kFlickrParamKeyApiSigniture)
					|| key.equals(kFlickrParamKeyOAuthSignature)
					|| key.equals(kFlickrParamKeyTokenSecret)) {
				continue;
			}
			elementOfParamsList.add(String.format("%s=%s", key,
					SpSocialUtils.getEscapedUrlString(params.get(key))));
		}
		String stringToDecodeForSha1 = SpSocialUtils.join("&",
				elementOfParamsList, false);
		sbForApiSig.append(SpSocialUtils.getEscapedUrlString(stringToDecodeForSha1));

		// GET token_secret or temp_token_secret.
		String key;
		// The HMAC key is the escaped consumer secret, "&", and then one token secret.
		// tempTokenSecret wins when set; otherwise the params' oauth_token_secret is used. With
		// neither set, the key is just the consumer secret followed by "&".
		String tokenSecret = params.get(kFlickrParamKeyTokenSecret);
		if (tokenSecret == null && tempTokenSecret == null) {
			key = String.format(
					"%s&",
					SpSocialUtils.getEscapedUrlString(clientSecret));
		} else if (tempTokenSecret != null) {
			key = String.format("%s&%s",
					SpSocialUtils.getEscapedUrlString(clientSecret),
					SpSocialUtils.getEscapedUrlString(tempTokenSecret));
		} else {
			key = String.format("%s&%s",
					SpSocialUtils.getEscapedUrlString(clientSecret),
					SpSocialUtils.getEscapedUrlString(tokenSecret));
		}

		final String text = sbForApiSig.toString();

		String apiSig = null;
		// If signing throws any of the listed exceptions, apiSig stays null and the request is
		// sent with that value.
		try {
			apiSig = SpSocialOAuthHelper.SP_HMAC_SHA1_Base64(key, text);
		} catch (InvalidKeyException e) {
		} catch (InvalidAlgorithmParameterException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (SignatureException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return apiSig;
	}

	/**
	 * requestForInitialAuthorization takes this lock, and its completion callback releases it in a
	 * finally block. A second initial authorization therefore waits until the first one's reply
	 * has been handled.
	 */
	static final ReentrantLock _lock = new ReentrantLock();

	/**
	 * クラウドへの認可（Flickr -> スマートフォンアプリ）を得るためのSpSocialRequestオブジェクトを生成し、リスナに通知します。
	 * @param listener 処理完了時の結果を取得するためのSpSocialInitialAuthorizationCompletionListenerオブジェクトを渡します。
	 */
	@SuppressLint("DefaultLocale")
	public static void requestForInitialAuthorization(
			final SpSocialInitialAuthorizationCompletionListener listener)
	{
		_lock.lock();

		final Bundle params = SpSocialAccountStore.getInstance()
				.getKeys();
		// This nonce is separate from the oauth_nonce parameter below. It is embedded in the
		// callback URI and becomes the key under which the request-token secret is stored.
		final Long requestNonce = Long.valueOf(SpSocialOAuthHelper.SP_GET_NONCE());

		// The callback URI is the store value "spskpruf", then "Flickr/", the nonce in decimal,
		// and a trailing "/". The callback handler later splits this URI on "/" to recover the
		// nonce.
		final String uri = String.format("%s%s/%d/",
				params.getString("spskpruf"),
				"Flickr", requestNonce.longValue());

		Map<String, String> requestParameters = new HashMap<String, String>(9);
		requestParameters.put(kFlickrParamKeyNonce,
				SpSocialOAuthHelper.SP_GET_NONCE());
		requestParameters.put(kFlickrParamKeyTimestamp,
				String.valueOf(System.currentTimeMillis() / 1000));
		requestParameters.put(kFlickrParamKeyClientID,
				params.getString("spakpckf"));
		requestParameters.put(kFlickrParamKeySignatureMethod,
				kFlickrParamHMAC_SHA1);
		requestParameters.put(kFlickrParamKeyVersion, "1.0");
		requestParameters.put(kFlickrParamKeyRedirectURI, uri);

		// format and nojsoncallback are escaped before signing and sent as stored. fetchAlbums and
		// fetchPhotos put the raw values instead.
		requestParameters.put(kFlickrParamKeyFormat,
				SpSocialUtils.getEscapedUrlString(kFlickrParamJson));
		requestParameters.put(kFlickrParamKeyNoJsonCallBack,
				SpSocialUtils.getEscapedUrlString(kFlickrParamYES));

		// The empty placeholder is replaced by the real signature below. getApiSig skips this key,
		// so the placeholder never affects the result.
		requestParameters.put(kFlickrParamKeyOAuthSignature, "");
		final SpSocialRequestMethod method = SpSocialRequestMethod.SpSocialRequestMethodGET;
		requestParameters.put(
				kFlickrParamKeyOAuthSignature,
				getApiSig(requestParameters, kFlickrURLRequestToken,
						params.getString("spakpcsf"),
						SpSocialRequest.getHTTPMethod(method)));

		SpSocialRequest request = SpSocialRequest.getRequest("Flickr",
				SpSocialRequestMethod.SpSocialRequestMethodGET,
				kFlickrURLRequestToken, requestParameters);
		request.setCacheEnabled(false);
		// The header value comes first and the header name second in this call.
		request.setValueForHTTPHeaderField("application/x-www-form-urlencoded",
				"Content-Type");
		request.performRequest(new SpSocialRequestListener() {
			@Override
			public void onCompletion(SpSocialHTTPResponse response) {
				try {
					final int statusCode = response
							.getStatusCode();
					// Any status other than 200 is reported as a network-connection error, with no
					// request object.
					if (statusCode != 200) {
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener
											.onCompletion(
													null,
													SpSocialError.SpSocialErrorNetworkConnection);
								}
							});
						}
						return;
					}

					Bundle parameters = parseFlickrResponseString(response
							.getData());
					if (parameters == null) {
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(null,
											SpSocialError.SpSocialErrorUnknown);
								}
							});
						}
						return;
					}

					// When confirmed, the reply's oauth_token and oauth_token_secret are the
					// temporary request token and its secret.
					if (parameters.getString(
							kFlickrParseKeyOAuthCallbackConfirmed).equals(
							kFlickrParseValueTure)) {
						String tempToken = parameters
								.getString(kFlickrParseKeyAccessToken);
						String tempTokenSecret = parameters
								.getString(kFlickrParseKeyAccessTokenSecret);

						// The secret is kept under the callback nonce so that a later, separate
						// call can sign the access-token exchange with it.
						_tempTokenSecrets.put(requestNonce, tempTokenSecret);

						final Map<String, String> requestParameters = new HashMap<String, String>(
								2);
						requestParameters.put(kFlickrParamKeyToken, tempToken);
						requestParameters.put(kFlickrParamKeyPermission,
								kFlickrParamPermissionRead);
						// This authorize request is not signed and is not performed here. It goes
						// to the listener with SpSocialErrorOK so the caller can open it, and it
						// asks for read permission for the temporary token.
						final SpSocialRequest validRequest = SpSocialRequest
								.getRequest(
										"Flickr",
										SpSocialRequestMethod.SpSocialRequestMethodGET,
										kFlickrURLInitialAuthorization,
										requestParameters);
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(validRequest,
											SpSocialError.SpSocialErrorOK);
								}
							});
						}
						return;
					} else {
						// A reply without the callback confirmation is reported as permission
						// denied.
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(null,
											SpSocialError.SpSocialErrorClientPermissionDenied);
								}
							});
						}
						return;
					}
				} finally {
					// Releasing the lock here, on every return path of the callback, lets the next
					// initial authorization proceed.
					_lock.unlock();
				}
			}
		});
	}

	/**
	 * クラウドへの認可（Flickr -> スマートフォンアプリ）のURLからサービスへの2回目のアクセスを行うことで新しいアクセストークン（FlickrではoAuthToken）を取得するリクエストを生成します。
	 * @param callbackUri アプリに復帰した際に取得できるURIを渡します。
	 * @return 実行するリクエストのオブジェクトを返します。
	 */
	public static SpSocialRequest getRequestForHandlingInitialAuthorizationResponseURI(
			final Uri callbackUri) {
		// Only the part after the first "?" is parsed, as form-encoded pairs. A URI without "?"
		// throws ArrayIndexOutOfBoundsException here.
		Bundle parameters = parseFlickrResponseString(callbackUri.toString()
				.split(Pattern.quote("?"))[1]);
		if (parameters == null)
			return null;

		// nonceを取り出して、それを元にtoken_secretを復元する
		Long requestNonce = Long.valueOf(callbackUri.toString().split("/")[2]);

		// Returns null when no secret is stored for this nonce, for example when the same callback
		// URI is handled a second time.
		if (!_tempTokenSecrets.containsKey(requestNonce)) {
			return null;
		}

		// The secret is removed from the map, so each callback can be exchanged only once. It
		// stays in the static field just long enough for getApiSig to sign with it.
		tempTokenSecret = _tempTokenSecrets.get(requestNonce);
		_tempTokenSecrets.remove(requestNonce);

		String tempToken = parameters.getString(kFlickrParseKeyAccessToken);
		String oAuthVerifierForPhoto = parameters
				.getString(kFlickrParseKeyOAuthVerifier);

		final Bundle params = SpSocialAccountStore.getInstance()
				.getKeys();

		Map<String, String> requestParameters = new HashMap<String, String>(9);
		requestParameters.put(kFlickrParamKeyNonce,
				SpSocialOAuthHelper.SP_GET_NONCE());
		requestParameters.put(kFlickrParamKeyTimestamp,
				String.valueOf(System.currentTimeMillis()/1000));
		// The verifier and the temporary token from the callback are both signed and sent to the
		// access-token URL.
		requestParameters.put(kFlickrParamKeyOAuthVerifier,
				oAuthVerifierForPhoto);
		requestParameters.put(kFlickrParamKeyClientID,
				params.getString("spakpckf"));
		requestParameters.put(kFlickrParamKeySignatureMethod,
				kFlickrParamHMAC_SHA1);
		requestParameters.put(kFlickrParamKeyVersion, "1.0");
		requestParameters.put(kFlickrParamKeyToken, tempToken);
		requestParameters.put(kFlickrParamKeyOAuthSignature, "");

		final SpSocialRequestMethod method = SpSocialRequestMethod.SpSocialRequestMethodGET;

		requestParameters.put(
				kFlickrParamKeyOAuthSignature,
				getApiSig(requestParameters,
						kFlickrURLHandlleAuthorizationResponse,
						params.getString("spakpcsf"),
						SpSocialRequest.getHTTPMethod(method)));

		// The request is only built here, not performed. The caller sends it and parses the reply,
		// which carries oauth_token, oauth_token_secret, user_nsid and username.
		final SpSocialRequest validRequest = SpSocialRequest
				.getRequest(
						"Flickr",
						SpSocialRequestMethod.SpSocialRequestMethodGET,
						kFlickrURLHandlleAuthorizationResponse,
						requestParameters);
		// Clearing the field keeps this secret from being used by later signatures; the
		// credential's own secret is used instead.
		tempTokenSecret = null;
		return validRequest;
	}

	/**
	 * クラウドへの認可（スマートフォンアプリ -> Flickr）のリクエストを再度生成します。
	 * @param refreshToken リフレッシュトークン
	 * @return 取得結果を返します。
	 */
	public static SpSocialRequest getRequestForUpdatingAccessTokenWithRefreshToken(
			final String refreshToken) {
		// Flickerでは存在しない機能
		throw new UnsupportedOperationException();
	}

	/**
	 * アルバムの一覧を取得します。
	 * @param credential アクセスに使用するCredentialオブジェクトを渡します。
	 * @param listener アルバム取得完了時の通知を受け取るためのリスナを渡します。
	 */
	public static void fetchAlbums(final SpSocialAccountCredential credential,
			final SpSocialRequestAlbumsListener listener)
	{
		// Calls flickr.photosets.getList, signed with the consumer secret and the credential's
		// access-token secret. The reply is delivered as a list of SpSocialAlbum_.
		final Bundle params = SpSocialAccountStore.getInstance().getKeys();
		Map<String, String> requestParameters = new HashMap<String, String>(9);
		requestParameters.put(kFlickrParamKeyNonce,
				SpSocialOAuthHelper.SP_GET_NONCE());
		requestParameters.put(kFlickrParamKeyTimestamp,
				String.valueOf(System.currentTimeMillis()/1000));
		requestParameters.put(kFlickrParamKeyClientID,
				params.getString("spakpckf"));
		requestParameters.put(kFlickrParamKeySignatureMethod,
				kFlickrParamHMAC_SHA1);
		requestParameters.put(kFlickrParamKeyVersion, "1.0");
		requestParameters.put(kFlickrParamKeyMethod, kFlickrMethodGetAlbums);
		requestParameters.put(kFlickrParamKeyToken,
				credential.getAccessToken());
		requestParameters.put(kFlickrParamKeyFormat,
				kFlickrParamJson);
		requestParameters.put(kFlickrParamKeyNoJsonCallBack,
				kFlickrParamYES);
		requestParameters.put(kFlickrParamKeyPrimaryPhotoExtras,
				"url_t");
		requestParameters.put(kFlickrParamKeyTokenSecret,
				credential.getAccessTokenSecret());
		requestParameters.put(kFlickrParamKeyOAuthSignature, "");

		final SpSocialRequestMethod method = SpSocialRequestMethod.SpSocialRequestMethodGET;
		final String oAuthSignature = getApiSig(requestParameters, kFlickrURLBase,
						params.getString("spakpcsf"),
						SpSocialRequest.getHTTPMethod(method));
		// The token secret was needed only to build the HMAC key and is removed so it is never
		// sent. Any change here must still sign before removing it.
		requestParameters.remove(kFlickrParamKeyTokenSecret);
		requestParameters.put(kFlickrParamKeyOAuthSignature, oAuthSignature);

		SpSocialRequest request = SpSocialRequest.getRequest(
				"Flickr",
				method,
				kFlickrURLBase,
				requestParameters);
		request.setCacheEnabled(false);
		request.setValueForHTTPHeaderField("application/x-www-form-urlencoded",
				"Content-Type");
		request.performRequest(new SpSocialRequestListener() {
			@Override
			public void onCompletion(SpSocialHTTPResponse response) {
				if (response.getStatusCode() == 200) {
					try {
						final String responseString = response
								.getData();
						// A reply without photosets or photoset gives a count of 0, so the
						// listener gets an empty list with SpSocialErrorOK rather than an error.
						JSONObject album = new JSONObject(responseString);
						JSONObject photosets = album.optJSONObject("photosets");
						JSONArray photoset = null;
						if (photosets != null) {
							photoset = photosets.optJSONArray("photoset");
						}
						final int photosetCount = photoset != null ? photoset.length()
								: 0;
						List albumList = new CopyOnWriteArrayList<SpSocialAlbum_>();
						for (int index = 0; index < photosetCount; index++) {
							final JSONObject albumDic = photoset.optJSONObject(index);
							// Flickr gives seconds, so the value is multiplied by 1000 for Date. A
							// date_create of 1000 becomes 1,000,000 ms; a missing field becomes 0.
							long createTime = albumDic.optLong("date_create")*1000;
							final Date creationDate = new Date(createTime);
							long updateTime = albumDic.optLong("date_update")*1000;
							final Date lastModifiedData = new Date(updateTime);
							final SpSocialAlbum_ newAlbum = new SpSocialAlbum_();
							newAlbum
									.setAlbumID(albumDic.optString("id"));
							newAlbum.setTitle(albumDic.optJSONObject("title")
									.optString(kFlickrParseKeyContent));
							newAlbum.setCreationDate(creationDate);
							newAlbum.setModificationDate(lastModifiedData);
							newAlbum.setNumOfPhotos(albumDic.optInt("photos"));
							newAlbum.setThumbnailUrl(albumDic.optJSONObject("primary_photo_extras")
									.optString("url_t"));
							albumList.add(newAlbum);
						}
						// The list is handed over only after every entry has been built, so the
						// listener sees either the full list or an error.
						if (listener != null) {
							final List finalAlbumList = albumList;
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(finalAlbumList,
											SpSocialError.SpSocialErrorOK);
								}
							});
						}
						return;
					} catch (ParseException e) {
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(null,
											SpSocialError.SpSocialErrorUnknown);
								}
							});
						}
					} catch (JSONException e) {
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(null,
											SpSocialError.SpSocialErrorUnknown);
								}
							});
						}
					}
				} else {
					// A non-200 status for albums is reported as an unknown error, not as a
					// network error.
					if (listener != null) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onCompletion(null,
										SpSocialError.SpSocialErrorUnknown);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Returns the comma-separated extras sent to Flickr. Unlisted sizes fall back to the Large
	 * list.
	 */
	private static String _getExtraParamStringForPreferredPhotoSize(
			SpPreferredPhotoSize size) {
		switch (size) {
		case SpPreferredPhotoSizeLarge:
			return kFlickrParamFetchPhotoLarge;
		case SpPreferredPhotoSizeMedium:
			return kFlickrParamFetchPhotoMedium;
		case SpPreferredPhotoSizeSmall:
			return kFlickrParamFetchPhotoSmall;
		case SpPreferredPhotoSizeOriginal:
			return kFlickrParamFetchPhotoOriginal;
		default:
			return kFlickrParamFetchPhotoLarge;
		}
	}

	static String[] _getExtrasForPreferredPhotoSize(
			SpPreferredPhotoSize size) {
		switch (size) {
		case SpPreferredPhotoSizeLarge:
			return new String[] { "url_l", "url_c", "url_z", "url_m", "url_n", "url_t" };
		case SpPreferredPhotoSizeMedium:
			return new String[] { "url_z", "url_m", "url_n", "url_t" };
		case SpPreferredPhotoSizeSmall:
			return new String[] { "url_m", "url_n", "url_t" };
		case SpPreferredPhotoSizeOriginal:
			return new String[] { "url_o", "url_l", "url_c", "url_z", "url_m", "url_n", "url_t" };
		default:
			return new String[] { "url_l", "url_c", "url_z", "url_m", "url_n", "url_t" };
		}
	}

	/**
	 * Returns the first key with a non-empty value, so the largest available size wins. With
	 * Medium extras and an entry that has url_m but no url_z, the result is url_m. optString
	 * yields "" for missing keys, so if none match the result is "" (null only for an empty key
	 * array).
	 */
	static String _getImageUrlFromEntry(JSONObject photo, String[] extras) {
		String imageUrl = null;
		for (String key : extras) {
			imageUrl = photo.optString(key);
			if (imageUrl != null && !imageUrl.isEmpty()) {
				break;
			}
		}
		return imageUrl;
	}

	/**
	 * フォトサービスから写真の一覧を取得するためのリクエストを行います。
	 * @param credential アクセスするサーバを示すSpSocialAccountCredentialオブジェクトをセットします。
	 * @param albumID 画像を取得するアルバムを示すfetchAlbumsで取得したアルバムのIDを渡します。nilまたは空文字が設定された場合、すべての写真の一覧を取得します。
	 * @param preferredPhotoSize 取得を要求する写真のサイズをセットします。
	 * @param listener 写真一覧取得完了時の結果を取得するためのSpSocialRequestPhotosListenerオブジェクトを渡します。
	 */
	public static void fetchPhotos(
			final SpSocialAccountCredential credential,
			final String albumID,
			final SpPreferredPhotoSize preferredPhotoSize,
			final SpSocialRequestPhotosListener listener)
	{
		// An empty or null albumID selects flickr.people.getPhotos for the credential's account
		// ID; any other value selects flickr.photosets.getPhotos for that set. Both branches are
		// signed the same way.
		final Bundle params = SpSocialAccountStore.getInstance().getKeys();
		final Map<String, String> requestParameters = new HashMap<String, String>(9);
		if (albumID == null || albumID.length() <= 0) {

			requestParameters.put(kFlickrParamKeyNonce,
					SpSocialOAuthHelper.SP_GET_NONCE());
			requestParameters.put(kFlickrParamKeyTimestamp,
					String.valueOf(System.currentTimeMillis()/1000));
			requestParameters.put(kFlickrParamKeyClientID,
					params.getString("spakpckf"));
			// Only the all-photos branch sends api_key, set to the same store value as the
			// consumer key.
			requestParameters.put(kFlickrParamKeyApiKey,
					params.getString("spakpckf"));
			requestParameters.put(kFlickrParamKeySignatureMethod,
					kFlickrParamHMAC_SHA1);
			requestParameters.put(kFlickrParamKeyVersion, "1.0");
			requestParameters.put(kFlickrParamKeyMethod,
					kFlickrMethodGetAllPhotos);
			requestParameters.put(kFlickrParamKeyUserID,
					credential.getAccountID());
			requestParameters.put(kFlickrParamKeyMedia, "photos");
			requestParameters.put(kFlickrParamKeyExtras,
					_getExtraParamStringForPreferredPhotoSize(preferredPhotoSize));
			requestParameters.put(kFlickrParamKeyToken,
					credential.getAccessToken());
			requestParameters.put(kFlickrParamKeyFormat, kFlickrParamJson);
			requestParameters.put(kFlickrParamKeyNoJsonCallBack,
					kFlickrParamYES);
			requestParameters.put(kFlickrParamKeyTokenSecret,
					credential.getAccessTokenSecret());
			requestParameters.put(kFlickrParamKeyOAuthSignature, "");
		} else {

			requestParameters.put(kFlickrParamKeyNonce,
					SpSocialOAuthHelper.SP_GET_NONCE());
			requestParameters.put(kFlickrParamKeyTimestamp,
					String.valueOf(System.currentTimeMillis()/1000));
			requestParameters.put(kFlickrParamKeyClientID,
					params.getString("spakpckf"));
			requestParameters.put(kFlickrParamKeySignatureMethod,
					kFlickrParamHMAC_SHA1);
			requestParameters.put(kFlickrParamKeyVersion, "1.0");
			requestParameters.put(kFlickrParamKeyMethod, kFlickrMethodGetPhotos);
			requestParameters.put(kFlickrParamKeyAlbumID, albumID);
			requestParameters.put(kFlickrParamKeyMedia, "photos");
			requestParameters.put(kFlickrParamKeyExtras,
					_getExtraParamStringForPreferredPhotoSize(preferredPhotoSize));
			requestParameters.put(kFlickrParamKeyToken,
					credential.getAccessToken());
			requestParameters.put(kFlickrParamKeyFormat,
					kFlickrParamJson);
			requestParameters.put(kFlickrParamKeyNoJsonCallBack,
					kFlickrParamYES);
			requestParameters.put(kFlickrParamKeyTokenSecret,
					credential.getAccessTokenSecret());
			requestParameters.put(kFlickrParamKeyOAuthSignature, "");
		}

		final SpSocialRequestMethod method = SpSocialRequestMethod.SpSocialRequestMethodGET;
		final String oAuthSignature = getApiSig(requestParameters, kFlickrURLBase,
						params.getString("spakpcsf"),
						SpSocialRequest.getHTTPMethod(method));
		// As in fetchAlbums, the secret is signed and then removed before the request is built.
		requestParameters.remove(kFlickrParamKeyTokenSecret);
		requestParameters.put(kFlickrParamKeyOAuthSignature, oAuthSignature);

		final SpSocialRequest request = SpSocialRequest.getRequest(
				"Flickr",
				method,
				kFlickrURLBase,
				requestParameters);
		request.setCacheEnabled(false);
		request.setValueForHTTPHeaderField("application/x-www-form-urlencoded",
				"Content-Type");
		request.performRequest(new SpSocialRequestListener() {
			@Override
			public void onCompletion(SpSocialHTTPResponse response) {
				if (response.getStatusCode() == 200) {
					try {
						final String responseString = response.getData();
						// A set reply holds its list under "photoset" and an account reply under
						// "photos"; both keep the items in a "photo" array.
						JSONObject photos = new JSONObject(responseString);
						JSONObject photoset = photos.optJSONObject("photoset");
						if (photoset == null) {
							photoset = photos.optJSONObject("photos");
						}
						JSONArray photo = null;
						if (photoset != null) {
							photo = photoset.optJSONArray("photo");
						}
						final int photoCount = photo != null ? photo.length() : 0;
						List photoList = new CopyOnWriteArrayList<SpSocialPhoto_>();
						String[] preferredExtras = _getExtrasForPreferredPhotoSize(preferredPhotoSize);
						for (int i = 0; i < photoCount; i++) {
							final JSONObject photoDic = photo.optJSONObject(i);
							final String creationDateString = photoDic.optString("datetaken");
							// A datetaken value that does not match the date format throws
							// java.text.ParseException, which drops the whole list and reports an
							// unknown error.
							final Date creationDate = _creationDateFormat
									.parse(creationDateString);
							// lastupdate is in seconds and is converted to milliseconds for Date.
							long milliseconds = photoDic.optLong("lastupdate")*1000;
							final Date lastModifiedData = new Date(milliseconds);

							final SpSocialPhoto_ newPhoto = new SpSocialPhoto_();
							newPhoto.setCreationDate(creationDate);
							newPhoto.setModificationDate(lastModifiedData);
							newPhoto.setThumbnailUrl(photoDic
									.optString("url_t"));
							// The thumbnail always comes from url_t. The full image comes from the
							// first non-empty key among the extras chosen for preferredPhotoSize.
							newPhoto.setImageUrl(_getImageUrlFromEntry(photoDic, preferredExtras));
							newPhoto.setLocal(false);
							// optDouble returns NaN when a photo has no latitude or longitude, so
							// photos without a geotag carry NaN coordinates.
							newPhoto.setGeotaglatitude(photoDic.optDouble("latitude"));
							newPhoto.setGeotaglongitude(photoDic.optDouble("longitude"));
							photoList.add(newPhoto);
						}
						if (listener != null) {
							final List finalPhotoList = photoList;
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(finalPhotoList,
											SpSocialError.SpSocialErrorOK);
								}
							});
						}
						return;
					} catch (ParseException e) {
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(null,
											SpSocialError.SpSocialErrorUnknown);
								}
							});
						}
					} catch (JSONException e) {
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(null,
											SpSocialError.SpSocialErrorUnknown);
								}
							});
						}
					} catch (java.text.ParseException e) {
						if (listener != null) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion(null,
											SpSocialError.SpSocialErrorUnknown);
								}
							});
						}
					}
				} else {
					// A non-200 status for photos is reported as an unknown error, the same as a
					// parsing failure.
					if (listener != null) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onCompletion(null,
										SpSocialError.SpSocialErrorUnknown);
							}
						});
					}
				}
			}
		});

	}
}
