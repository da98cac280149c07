/*
 * Builds OAuth 2.0 requests against the Google authorization and token endpoints and sends
 * authenticated GET requests for Picasa album and photo JSON feeds, turning each feed entry into
 * an SpSocialAlbum_ or SpSocialPhoto_. The login flow runs in order:
 * getRequestForInitialAuthorization builds the authorization URL, then the redirect Uri goes to
 * getRequestForHandlingInitialAuthorizationResponseURI, which pulls out the code and builds the
 * token POST. getRequestForUpdatingAccessTokenWithRefreshToken builds the same kind of POST from a
 * refresh token. fetchAlbums and fetchPhotos put the access token in a Bearer header, parse the
 * response, and post the listener call through the shared static main-thread _handler.
 */
package jp.welmerex.sdk.socialphoto.internal.cloudservices;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ObjectStreamException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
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
import jp.welmerex.sdk.socialphoto.model.SpSocialAlbum;
import jp.welmerex.sdk.socialphoto.model.SpSocialPhoto;
import jp.welmerex.sdk.socialphoto.internal.SpSocialRequestClient;
import jp.welmerex.sdk.socialphoto.internal.SpSocialUtils;
import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picasaクライアントです.
 */
public final class SpSocialRequestPicasa extends SpSocialRequestClient {
    private static final boolean LOGGING = false;

    /**
     * Picasaで定義されているパラメータキーを表す定数文字列.
     */
    private static final String kPicasaParamKeyResponseType = "response_type";

    private static final String kPicasaParamKeyClientID = "client_id";

    private static final String kPicasaParamKeyScope = "scope";

    private static final String kPicasaParamKeyRedirectURI = "redirect_uri";

    private static final String kPicasaParamKeyGrantType = "grant_type";

    private static final String kPicasaParamKeyAccessCode = "code";

    /**
     * This string serves both as the parameter key and as the grant_type value in the refresh
     * request.
     */
    private static final String kPicasaParamKeyRefreshToken = "refresh_token";

    /**
     * Picasaで定義されているパラメータバリューを表す定数文字列.
     */
    private static final String kPicasaParamKeyAuthorizationCode = "authorization_code";

    /**
     * Picasaで定義されているレスポンスキーを表す定数文字列.
     */
    public static final String kPicasaParseKeyAccessToken = "access_token";

    public static final String kPicasaParseKeyRefreshToken = "refresh_token";

    public static final String kPicasaParseKeyExpirsIn = "expires_in";

    /**
     * Picasaの初期認証を行うためのURI.
     */
    private static final String kPicasaURLInitialAuthorization = "https://accounts.google.com/o/oauth2/auth";

    /**
     * Picasaで認証レスポンスをハンドルするためのURI.
     */
    private static final String kPicasaURLHandlleAuthorizationResponse = "https://accounts.google.com/o/oauth2/token";

    /**
     * Picasaのフィード取得の際のスコープ.
     */
    private static final String kPicasaURLScope = "https://picasaweb.google.com/data";

    /**
     * アルバムリストを取得するためのURI.
     */
    private static final String kPicasaURLFetchAlbums = "https://picasaweb.google.com/data/feed/api/user/default?kind=album&alt=json";

    /**
     * アルバムを指定して写真リストを取得するためのURI.
     */
    private static final String kPicasaURLFormatFetchPhotosSmall = "https://picasaweb.google.com/data/feed/api/user/default/albumid/%s?imgmax=400&alt=json";

    /**
     * The %s is filled with the album ID in fetchPhotos. The four album formats differ only in
     * imgmax: 400, 720, 1024 and d, chosen by SpPreferredPhotoSize in
     * _getUrlFetchingPhotoForPreferredPhotoSize.
     */
    private static final String kPicasaURLFormatFetchPhotosMedium = "https://picasaweb.google.com/data/feed/api/user/default/albumid/%s?imgmax=720&alt=json";

    private static final String kPicasaURLFormatFetchPhotosLarge = "https://picasaweb.google.com/data/feed/api/user/default/albumid/%s?imgmax=1024&alt=json";

    private static final String kPicasaURLFormatFetchPhotosOriginal = "https://picasaweb.google.com/data/feed/api/user/default/albumid/%s?imgmax=d&alt=json";

    /**
     * 全写真リストを取得するためのURI.
     */
    private static final String kPicasaURLFetchAllPhotosSmall = "https://picasaweb.google.com/data/feed/api/user/default?kind=photo&imgmax=400&alt=json";

    /**
     * The all-photo URLs have no %s placeholder. fetchPhotos appends "&max-results=100" to them,
     * which works because each one already carries a query string.
     */
    private static final String kPicasaURLFetchAllPhotosMedium = "https://picasaweb.google.com/data/feed/api/user/default?kind=photo&imgmax=720&alt=json";

    private static final String kPicasaURLFetchAllPhotosLarge = "https://picasaweb.google.com/data/feed/api/user/default?kind=photo&imgmax=1024&alt=json";

    private static final String kPicasaURLFetchAllPhotosOriginal = "https://picasaweb.google.com/data/feed/api/user/default?kind=photo&imgmax=d&alt=json";

    /**
     * ユーザ情報を取得するためのURI.
     */
    private static final String kPicasaURLGetUserInfo = "https://picasaweb.google.com/data/feed/api/user/default?kind=album&max-results=1&alt=json";

    /**
     * ISO 8601準拠の日付フォーマット.
     */
    private static final String kPicasaDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * UIスレッドのハンドラ.
     */
    static Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Picasaクライアントのインスタンス.
     */
    private static final SpSocialRequestPicasa INSTANCE = new SpSocialRequestPicasa();

    /**
     * シングルトンインスタンスを返します.
     * 
     * @return シングルトンインスタンス
     */
    public static SpSocialRequestPicasa getInstance() {
        // Each caller shares one instance. All request methods are static, so the instance mainly
        // serves code that needs an SpSocialRequestClient.
        return INSTANCE;
    }

    /**
     * Private, so INSTANCE is the only instance created through a constructor.
     */
    private SpSocialRequestPicasa() {
    }

    /**
     * If an instance is deserialized through Java serialization, this swaps in INSTANCE, so no
     * second copy is returned to the caller.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    /**
     * レスポンスの文字列からBundleを生成して返します.<br>
     * "&"と"="でsplitして解析します.
     * 
     * @param response レスポンスの文字列
     * @return 生成されたBundle
     */
    private static Bundle parseFlickrResponseString(String response) {
        // split takes a regular expression, so the separator is quoted. For example,
        // "code=4%2Fab&state=x" becomes the pairs "code=4%2Fab" and "state=x".
        String[] array = response.split(Pattern.quote("&"));
        Bundle retBundle = new Bundle(array.length);
        String quotedSeparator = Pattern.quote("=");
        for (int i = 0; i < array.length; i++) {
            String[] keyValue = array[i].split(quotedSeparator);
            // Any piece without exactly one key and one value makes the whole result null, not
            // just that entry. Examples are "flag", "a=b=c", or "a=", because split drops the
            // trailing empty string.
            if (keyValue.length != 2) {
                return null;
            }
            // Only the value is URL-decoded as UTF-8; the key is stored as it appears. A later
            // duplicate key overwrites the earlier one.
            retBundle.putString(keyValue[0],
                    SpSocialUtils.getDecodeUrlString(keyValue[1], "UTF-8"));
        }
        return retBundle;
    }

    /**
     * 初期認証はサポートしていないため、常に例外を投げます.
     */
    public static void requestForInitialAuthorization(
            final SpSocialInitialAuthorizationCompletionListener listener) {
        // Throws unconditionally, so the listener is never called.
        throw new UnsupportedOperationException();
    }

    /**
     * Picasa初期認証を行うためのURIの取得メソッド.<br>
     * 
     * @return リクエスト生成
     */
    public static SpSocialRequest getRequestForInitialAuthorization() {
        Bundle keys = SpSocialAccountStore.getInstance().getKeys();
        String redirectUrl = String.format("%s%s/", keys.getString("spakprup"), "Picasa");
        Map<String, String> params = new HashMap<String, String>(4);
        // response_type=code requests an authorization code, which the redirect handler exchanges
        // for tokens. The scope limits access to the Picasa data feed.
        params.put(kPicasaParamKeyResponseType, "code");
        params.put(kPicasaParamKeyClientID, keys.getString("spakpcip"));
        params.put(kPicasaParamKeyScope, kPicasaURLScope);
        params.put(kPicasaParamKeyRedirectURI, redirectUrl);
        SpSocialRequest request = SpSocialRequest.getRequest("Picasa",
                SpSocialRequestMethod.SpSocialRequestMethodGET,
                kPicasaURLInitialAuthorization, params);
        return request;
    }

    /**
     * Picasa初期認証を行うためのURIで受け取ったレスポンスを処理するためのリクエストを生成して返します.
     * 
     * @param uri レスポンスとして受け取ったUri
     * @return リクエスト生成
     */
    public static SpSocialRequest getRequestForHandlingInitialAuthorizationResponseURI(Uri uri) {
        Bundle bundle = parseFlickrResponseString(uri.toString().split(Pattern.quote("?"))[1]);
        String code = null;
        // Returns null when the query has no code parameter. One example is a redirect that
        // carries only "error=access_denied", which parses but yields no code.
        if ((code = bundle.getString(kPicasaParamKeyAccessCode)) == null) {
            return null;
        }
        Bundle keys = SpSocialAccountStore.getInstance().getKeys();
        // Built the same way as in getRequestForInitialAuthorization. The OAuth 2.0 token exchange
        // requires the redirect_uri to match the one sent with the authorization request.
        String redirectUrl = String.format("%s%s/", keys.getString("spakprup"), "Picasa");
        Map<String, String> params = new HashMap<String, String>(5);
        params.put(kPicasaParamKeyAccessCode, code);
        params.put(kPicasaParamKeyClientID, keys.getString("spakpcip"));
        params.put(kPicasaParamKeyRedirectURI, redirectUrl);
        // grant_type=authorization_code tells the token endpoint that the code field holds the
        // one-time authorization code.
        params.put(kPicasaParamKeyGrantType, kPicasaParamKeyAuthorizationCode);
        SpSocialRequest request = SpSocialRequest.getRequest("Picasa",
                SpSocialRequestMethod.SpSocialRequestMethodPOST,
                kPicasaURLHandlleAuthorizationResponse, params, true);
        // Caching is turned off so each token exchange reaches the server rather than reusing a
        // stored response.
        request.setCacheEnabled(false);
        // The header value comes first and the field name second, the same order used for
        // Authorization elsewhere in this class.
        request.setValueForHTTPHeaderField("application/x-www-form-urlencoded", "Content-Type");
        return request;
    }

    /**
     * ユーザ情報取得のためのリクエスト生成.<br>
     * 
     * @param accessToken 認証に使用するアクセストークン
     * @return リクエスト生成
     */
    public static SpSocialRequest getRequestForGettingUserInfo(String accessToken) {
        // max-results=1 limits the album feed to at most one entry, so the response stays small
        // while still being sent with the given token.
        SpSocialRequest request = SpSocialRequest.getRequest("Picasa",
                SpSocialRequestMethod.SpSocialRequestMethodGET, kPicasaURLGetUserInfo, null, false);
        request.setCacheEnabled(false);
        // The token is sent as an OAuth 2.0 Bearer credential. With a null token, String.format
        // produces the text "Bearer null".
        String valueForHTTPHeaderField = String.format("Bearer %s", accessToken);
        request.setValueForHTTPHeaderField(valueForHTTPHeaderField, "Authorization");
        return request;
    }

    /**
     * リフレッシュトークンによるアクセストークンを更新するためのリクエスト生成メソッド.<br>
     * 
     * @param refreshToken リフレッシュトークン
     * @return リクエスト生成
     */
    public static SpSocialRequest getRequestForUpdatingAccessTokenWithRefreshToken(
            String refreshToken) {
        // Unlike the code exchange, this request sends no redirect_uri. It carries only the client
        // ID, the refresh token, and grant_type=refresh_token.
        Bundle keys = SpSocialAccountStore.getInstance().getKeys();
        Map<String, String> params = new HashMap<String, String>(4);
        params.put(kPicasaParamKeyClientID, keys.getString("spakpcip"));
        params.put(kPicasaParamKeyRefreshToken, refreshToken);
        params.put(kPicasaParamKeyGrantType, kPicasaParamKeyRefreshToken);
        SpSocialRequest request = SpSocialRequest.getRequest("Picasa",
                SpSocialRequestMethod.SpSocialRequestMethodPOST,
                kPicasaURLHandlleAuthorizationResponse, params, true);
        request.setValueForHTTPHeaderField("application/x-www-form-urlencoded", "Content-Type");
        return request;
    }

    /**
     * Google Picasaのアルバムフィードを取得するためのリクエストを送信します.
     * 
     * @param credential クレデンシャル
     * @param listener リスナー
     */
    public static void fetchAlbums(SpSocialAccountCredential credential,
            final SpSocialRequestAlbumsListener listener) {
        // Requests the signed-in user's album feed in JSON. The credential supplies the access
        // token but is not refreshed here, so an expired token shows up as a non-200 status.
        SpSocialRequest request = SpSocialRequest.getRequest("Picasa",
                SpSocialRequestMethod.SpSocialRequestMethodGET,
                kPicasaURLFetchAlbums, null, false);
        request.setCacheEnabled(false);
        String valueForHTTPHeaderField = String.format("Bearer %s", credential.getAccessToken());
        request.setValueForHTTPHeaderField(valueForHTTPHeaderField, "Authorization");
        // The callback may arrive on any thread. Every listener call goes through _handler, so the
        // listener always runs on the main looper.
        request.performRequest(new SpSocialRequestListener() {
            @Override
            public void onCompletion(SpSocialHTTPResponse response) {
                // Any status other than 200 skips parsing and reports SpSocialErrorUnknown with a
                // null list.
                if (response.getStatusCode() == 200) {
                    try {
                        String data = response.getData();
                        JSONObject jsonObject = new JSONObject(data);
                        // A body with no "feed" object or no "entry" array is not an error.
                        // numberOfAlbums becomes 0 and the listener receives an empty list with
                        // SpSocialErrorOK.
                        JSONObject feed = jsonObject.optJSONObject("feed");
                        JSONArray entries = null;
                        if (feed != null) {
                            entries = feed.optJSONArray("entry");
                        }
                        // A new formatter is made for each response, since SimpleDateFormat is not
                        // thread-safe. Locale.ROOT keeps parsing independent of the device locale.
                        // The trailing 'Z' is matched as a literal, so "2012-03-04T05:06:07.000Z"
                        // is read as 05:06:07 in UTC, the time zone set on the formatter. A value
                        // without milliseconds fails to parse.
                        SimpleDateFormat formatter = new SimpleDateFormat(kPicasaDateFormat,
                                Locale.ROOT);
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        int numberOfAlbums = (entries != null) ? entries.length() : 0;
                        // The list is filled on the callback thread and read by the listener on
                        // the main thread.
                        final List<SpSocialAlbum> list = new CopyOnWriteArrayList<SpSocialAlbum>();
                        for (int i = 0; i < numberOfAlbums; i++) {
                            JSONObject album = entries.optJSONObject(i);
                            // gphoto$timestamp is read as epoch milliseconds, the unit Date(long)
                            // expects. If $t is missing, optLong returns 0 and the date becomes
                            // the epoch.
                            Date tmpCreationDate = new Date(album.optJSONObject("gphoto$timestamp")
                                    .optLong("$t"));
                            // Parsing uses the per-response formatter described above. A value
                            // that does not match throws java.text.ParseException, which fails the
                            // whole fetch rather than one album.
                            Date tmpModificationDate = formatter.parse(album.optJSONObject(
                                    "updated").optString("$t"));
                            SpSocialAlbum_ instance = new SpSocialAlbum_();
                            instance.setAlbumID(album.optJSONObject("gphoto$id").optString("$t"));
                            instance.setTitle(album.optJSONObject("title").optString("$t"));
                            instance.setCreationDate(tmpCreationDate);
                            instance.setModificationDate(tmpModificationDate);
                            instance.setNumOfPhotos(album.optJSONObject("gphoto$numphotos")
                                    .optInt("$t"));
                            // The album thumbnail is the first entry of media$thumbnail, unlike
                            // photos, which use the last.
                            String albumThumbnailUrl = album.optJSONObject("media$group")
                                    .optJSONArray("media$thumbnail").optJSONObject(0)
                                    .optString("url");
                            instance.setThumbnailUrl(albumThumbnailUrl);
                            list.add(instance);
                        }
                        // The result is posted only once, after every entry has been converted.
                        // With a null listener, the parsed list is discarded.
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(list, SpSocialError.SpSocialErrorOK);
                                }
                            });
                        }
                    } catch (org.apache.http.ParseException e) {
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                                }
                            });
                        }
                    } catch (java.text.ParseException e) {
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                                }
                            });
                        }
                    }

                } else {
                    // Non-200 responses, including an expired or rejected token, reach the
                    // listener in the same form as parse failures.
                    if (listener != null) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns one of two URLs for the size: the all-photos URL, ready to use, or the album format
     * that still needs the album ID. Small maps to imgmax=400, Medium to 720, Large to 1024, and
     * Original to d.
     */
    private static String _getUrlFetchingPhotoForPreferredPhotoSize(SpPreferredPhotoSize size,
            boolean isOfAllPhotos) {
        String urlOfAllPhoto = null;
        String urlOfAlbumPhoto = null;
        switch (size) {
            case SpPreferredPhotoSizeSmall:
                urlOfAllPhoto = kPicasaURLFetchAllPhotosSmall;
                urlOfAlbumPhoto = kPicasaURLFormatFetchPhotosSmall;
                break;
            case SpPreferredPhotoSizeMedium:
                urlOfAllPhoto = kPicasaURLFetchAllPhotosMedium;
                urlOfAlbumPhoto = kPicasaURLFormatFetchPhotosMedium;
                break;
            case SpPreferredPhotoSizeLarge:
                urlOfAllPhoto = kPicasaURLFetchAllPhotosLarge;
                urlOfAlbumPhoto = kPicasaURLFormatFetchPhotosLarge;
                break;
            case SpPreferredPhotoSizeOriginal:
                urlOfAllPhoto = kPicasaURLFetchAllPhotosOriginal;
                urlOfAlbumPhoto = kPicasaURLFormatFetchPhotosOriginal;
                break;
            default:
                break;
        }
        // Any size without a case of its own lands in default and falls back to the Large URLs.
        if (urlOfAllPhoto == null) {
            urlOfAllPhoto = kPicasaURLFetchAllPhotosLarge;
        }
        if (urlOfAlbumPhoto == null) {
            urlOfAlbumPhoto = kPicasaURLFormatFetchPhotosLarge;
        }
        if (isOfAllPhotos) {
            return urlOfAllPhoto;
        }
        return urlOfAlbumPhoto;
    }

    /**
     * Google Picasaの写真フィードを取得するためのリクエストを送信します.<br>
     * albumIdがnullまたは空の時は全アルバムの写真をあつめたものを取得します.<br>
     * 
     * @param listener リスナー
     */
    public static void fetchPhotos(SpSocialAccountCredential credential, String albumId,
            SpPreferredPhotoSize photoSize, final SpSocialRequestPhotosListener listener) {
        // 全写真取得時の最大取得件数
        final int maxResults = 100;
        String urlString = null;
        // A null or empty albumId selects the all-photos feed. Any other value is inserted
        // unchanged into the album URL.
        if (albumId != null && albumId.length() > 0) {
            urlString = String.format(
                    _getUrlFetchingPhotoForPreferredPhotoSize(photoSize, false), albumId);
        } else {
            String urlResult = _getUrlFetchingPhotoForPreferredPhotoSize(photoSize, true);
            // With Small, this gives the all-photos Small URL followed by "&max-results=100".
            // Locale.ROOT keeps the number in ASCII digits.
            urlString = String.format(Locale.ROOT, "%s&max-results=%d", urlResult, maxResults);
        }
        SpSocialRequest request = SpSocialRequest.getRequest("Picasa",
                SpSocialRequestMethod.SpSocialRequestMethodGET, urlString, null, false);
        request.setCacheEnabled(false);
        String valueForHTTPHeaderField = String.format("Bearer %s", credential.getAccessToken());
        request.setValueForHTTPHeaderField(valueForHTTPHeaderField, "Authorization");
        request.performRequest(new SpSocialRequestListener() {
            @Override
            public void onCompletion(SpSocialHTTPResponse response) {
                // Only status 200 is parsed. Everything else reports SpSocialErrorUnknown with a
                // null list, the same as in fetchAlbums.
                if (response.getStatusCode() == 200) {
                    try {
                        String data = response.getData();
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject feed = jsonObject.optJSONObject("feed");
                        JSONArray entries = null;
                        if (feed != null) {
                            entries = feed.optJSONArray("entry");
                        }
                        SimpleDateFormat formatter = new SimpleDateFormat(kPicasaDateFormat,
                                Locale.ROOT);
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        int numberOfPhotos = (entries != null) ? entries.length() : 0;
                        final List<SpSocialPhoto> list = new CopyOnWriteArrayList<SpSocialPhoto>();
                        for (int i = 0; i < numberOfPhotos; i++) {
                            JSONObject photo = entries.optJSONObject(i);
                            // Dates follow the same rules as in fetchAlbums: milliseconds from
                            // gphoto$timestamp, and the "updated" string parsed as UTC.
                            Date tmpCreationDate = new Date(photo.optJSONObject("gphoto$timestamp")
                                    .optLong("$t"));
                            Date tmpModificationDate = formatter.parse(photo.optJSONObject(
                                    "updated").optString("$t"));

                            SpSocialPhoto_ instance = new SpSocialPhoto_();
                            instance.setCreationDate(tmpCreationDate);
                            instance.setModificationDate(tmpModificationDate);
                            // The full-size image URL is taken from content.src.
                            instance.setImageUrl(photo.optJSONObject("content").optString("src"));
                            // The last thumbnail in media$thumbnail is used, so with three
                            // thumbnails the URL comes from index 2.
                            JSONArray mediaGrous = photo.optJSONObject("media$group").optJSONArray(
                                    "media$thumbnail");
                            String tmpThumbnailUrl = mediaGrous.optJSONObject(
                                    mediaGrous.length() - 1).optString("url");
                            instance.setThumbnailUrl(tmpThumbnailUrl);
                            // Photos from this feed are marked as not local.
                            instance.setLocal(false);
                            JSONObject wherePoint = photo.optJSONObject("georss$where");
                            if (wherePoint != null) {
                                String position = wherePoint.optJSONObject("gml$Point")
                                        .optJSONObject("gml$pos").optString("$t");
                                if (position != null && position.length() > 0) {
                                    // "35.3708 -93.9999"
                                    String[] positionArray = position.split(" ");
                                    // The first number is the latitude and the second the
                                    // longitude. "35.3708 -93.9999" sets latitude 35.3708 and
                                    // longitude -93.9999.
                                    instance.setGeotaglatitude(Double.parseDouble(positionArray[0]));
                                    instance.setGeotaglongitude(Double
                                            .parseDouble(positionArray[1]));
                                } else {
                                    // An empty gml$pos value is treated like a missing geotag.
                                    instance.setGeotaglatitude(0.0);
                                    instance.setGeotaglongitude(0.0);
                                }
                            } else {
                                // Photos without georss$where get latitude and longitude of 0.0,
                                // the same values as an empty position.
                                instance.setGeotaglatitude(0.0);
                                instance.setGeotaglongitude(0.0);
                            }
                            list.add(instance);
                        }
                        // Posted after the loop, so the listener gets either every entry or, on
                        // the first failure, the null error result.
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(list, SpSocialError.SpSocialErrorOK);
                                }
                            });
                        }
                    } catch (org.apache.http.ParseException e) {
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                                }
                            });
                        }
                    } catch (java.text.ParseException e) {
                        if (listener != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                                }
                            });
                        }
                    }

                } else {
                    if (listener != null) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCompletion(null, SpSocialError.SpSocialErrorUnknown);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public boolean getSupportOAuth2_0() {
        // Returns false unconditionally, so callers of getSupportOAuth2_0 get false for this
        // client.
        return false;
    }
}
