/*
 * Keeps the app's linked Flickr and Picasa accounts as a single shared store. activateWithKeys
 * must run first: on its first call it loads saved settings, builds a default bundle and an
 * account object per service, restores each service's saved state, and hooks app lifecycle events
 * so every move to the background saves all accounts. requestAccessToAccount reports an account
 * that is still valid, refreshes one that has expired, or opens a browser sign-in page.
 * handleCallbackIntent then takes the returned URI, exchanges it for tokens, and saves them.
 * Results go to a weakly held listener on the main thread, and saved changes are also announced by
 * a package-local broadcast.
 */
package jp.welmerex.sdk.socialphoto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.welmerex.sdk.socialphoto.internal.SpSocialAccountType_;
import jp.welmerex.sdk.socialphoto.internal.SpSocialAccount_;
import jp.welmerex.sdk.socialphoto.internal.SpSocialAppLifecycle;
import jp.welmerex.sdk.socialphoto.internal.SpSocialAppLifecycleListener;
import jp.welmerex.sdk.socialphoto.internal.SpSocialEngine;
import jp.welmerex.sdk.socialphoto.internal.SpSocialInitialAuthorizationCompletionListener;
import jp.welmerex.sdk.socialphoto.internal.SpSocialPrefManager;
import jp.welmerex.sdk.socialphoto.internal.cloudservices.SpSocialRequestFlickr;
import jp.welmerex.sdk.socialphoto.internal.cloudservices.SpSocialRequestPicasa;
import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPResponse;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登録されたアカウントを連携させる為に扱うクラス
 */
public final class SpSocialAccountStore {
	private static final boolean LOGGING = false;
	
	/**
	 * kTimeIntervalOffsetExpirin タイムラグの修正値
	 */
	private static long kTimeIntervalOffsetExpirin = -60 * 1000;
	
	/**
	 * SpSocialAccountStore クラスのインスタンス変数
	 */
	private static final SpSocialAccountStore INSTANCE = new SpSocialAccountStore();
	/**
	 * Copy of the keys given to activateWithKeys. It is null until the first activation and is
	 * replaced on every later call.
	 */
	private Bundle _keys;
	private SpSocialPrefManager _prefManager = null;
	/**
	 * Bound to the main looper. Every listener callback in this class is posted through it, so
	 * listeners run on the main thread even when a network response arrives elsewhere.
	 */
	private static Handler _handler = new Handler(Looper.getMainLooper());
	/// 許可を完了したことを宣言するコールバッグ
	private static WeakReference<SpSocialAccountStoreFinishAccessListener> _onFinishAccessListener;
	/**
	 * Per-service bundle holding five values: user id, username, access token, refresh token and
	 * an expiry Date. The token flows change these bundles in place and only persist them when
	 * _synchronize or _synchronizeAcount runs.
	 */
	private static Map<String, Bundle> _secureAccountInfo;
	/// 複数のリクエストを秒単位で処理しようとしたときに、一つに絞って処理する為に使用（requestAccess）
	private static final AtomicBoolean _criticalProcessing = new AtomicBoolean(false);
	/// インスタンス変数群
	private static Map<String, SpSocialAccount_> _accounts;
	/**
	 * Weak reference to the application context. Once it is cleared, broadcasts and URL opening
	 * are skipped and the connectivity check reports no network.
	 */
	private static WeakReference<Context> _contextRef;
	/// 再生成時に初期化されないように制限
	private static boolean _initialized;
	
	//  SpSocialAccountのプロパティキー群
	public static final String SpSocialAccountKeyPropertyConsumerKeyFlickr = "spakpckf";
	public static final String SpSocialAccountKeyPropertyConsumerSecretFlickr = "spakpcsf";
	public static final String SpSocialAccountKeyPropertyRedirectURLFlickr = "spskpruf";
	public static final String SpSocialAccountKeyPropertyClientIdPicasa = "spakpcip";
	public static final String SpSocialAccountKeyPropertyRedirectURLPicasa = "spakprup";

	//  AcountInfoのキー群
	// アカウントのIDのキー
	private static final String kAcountUserId = "usrid__";
	// ユーザー名のキー
	private static final String kAcountUsername = "usrname";
	// アクセストークンのキー
	private static final String kAcountAccessToken = "actoken";
	// リフレッシュストークンのキー
	private static final String kAcountRefreshToken = "rstoken";
	// アクセストークンの有効期限のキー
	private static final String kAcountExpiresIn = "expirin";
	
	/** アカウント情報が扱われたときの通知キー登録 */
	public static final String SPSOCIAL_ACCOUNTSTORE_DID_CHANGE_BROADCAST = "jp.welmerex.sdk.socialphoto.AccountStoreDidChangeBroadcast";
	
	private SpSocialAccountStore() {
	}
	
	/**
	 * Returns the one shared store; the constructor is private, so this is the only instance.
	 */
	public static SpSocialAccountStore getInstance() {
		return INSTANCE;
	}
	
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
	
	/**
	 * Applicationの情報を使ってオブジェクトの初期化
	 * @param application
	 * 			Applicationのサブクラスのインスタンス
	 */
	private void _initialize(Application application) {
		// 設定情報のインスタンスの生成とキャッシュ
		_prefManager = new SpSocialPrefManager( application);
		// Settings must be loaded before _checkKeychainAvailability reads the saved value for each
		// service.
		_prefManager.load();
		// アプリケーションコンテキストの保持
		_contextRef = new WeakReference<Context>(application.getApplicationContext());
		// 設定情報のリフレッシュ
		_secureAccountInfo = _cacheItems();
		// Both maps must exist before the check below, which reads a bundle and writes an account
		// status for each service. Until then every account is Unknown.
		_accounts = _cacheAccounts();
		// 設定情報をチェック
		_checkKeychainAvailability();
		// 状態変動のリスナーを登録
		SpSocialAppLifecycle.getInstance().addListener( _appLifecycleListener);
		// The listener is added before the application is registered. From then on, each
		// onBackground call saves every service.
		SpSocialAppLifecycle.getInstance().registerAplication( application);
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			// Placed in finally so the lifecycle listener is removed even if super.finalize
			// throws.
			_release();
		}
	}
	
	/**
	 * オブジェクトの解放処理
	 */
	private void _release() {
		SpSocialAppLifecycle.getInstance().removeListener( _appLifecycleListener);
	}

	/**
	 * サービスのキーチェーン情報のチェック
	 * @param serviceType
	 * 			サービスの種類
	 */
	private void _checkKeychainAvailabilityForService( String serviceType) {
		// 保存した情報を取得(暗号化)
		String saveKey = _prefManager.getValue( serviceType);
		// No saved entry for this service: the default bundle from _cacheItems is passed through
		// SpSocialEngine.getGreenTea and stored. The account is marked SignedOut only if the save
		// succeeds.
		if ( saveKey == null) {
			Bundle bundle = _secureAccountInfo.get( serviceType);
			String str = SpSocialPrefManager.getStringFromBundle( bundle);
			String encodedString = SpSocialEngine.getGreenTea( str);
			_prefManager.setValue( serviceType, encodedString);
			if (_prefManager.save()) {
				SpSocialAccount_ acoount = _accounts.get( serviceType);
				acoount.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusSignedOut);
			}
		} else {
			// A saved entry exists: it goes through SpSocialEngine.getCoffee and is rebuilt into a
			// bundle, which sets the account's status, credential and username.
			String str = SpSocialEngine.getCoffee( saveKey);
			Bundle bundle = SpSocialPrefManager.getBundleFromString( str);
			if (bundle != null) { 
				SpSocialAccount_ acoount = _accounts.get( serviceType);
				String accessToken = bundle.getString( kAcountAccessToken);
				// アクセストークンの有効性を確認
				if (accessToken != null && accessToken.length() != 0) {
					Date date = (Date)bundle.getSerializable( kAcountExpiresIn);
					// 有効期限が切れているか
					if ((new Date()).compareTo( date) == -1) {
						acoount.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusSignedIn);
						SpSocialAccountCredential credential = new SpSocialAccountCredential();
						credential.setAccessToken( accessToken);
						// The refresh-token slot is exposed on the credential as the access-token
						// secret. For Flickr that slot holds oauth_token_secret.
						credential.setAccessTokenSecret( bundle.getString( kAcountRefreshToken));
						credential.setAccountID( bundle.getString(  kAcountUserId));
						acoount.setCredential( credential);
					} else {
						// 無効アカウント
						acoount.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusInvalid);
					}
				} else {
					// サインアウト
					acoount.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusSignedOut);
				}
				acoount.setUsername( bundle.getString( kAcountUsername));
			}
			// The decoded bundle replaces the cached default. ConcurrentHashMap rejects null
			// values, so a bundle that failed to rebuild throws NullPointerException here, which
			// _checkKeychainAvailability handles.
			_secureAccountInfo.put( serviceType, bundle);
		}
	}
	
	/**
	 * キーチェーンにアクセスする
	 * 
	 */
	private void _checkKeychainAvailability() {
		final List<String> list = _availableServices();
		try {
			for (String serviceType: list) {
				_checkKeychainAvailabilityForService (serviceType);
			}
		} catch ( IllegalArgumentException e) {
			Log.e( "SpSocialAccountStore", "_checkKeychainAvailability() IllegalArgumentException");
			e.printStackTrace();
			// 保存データを消去して読み直す
			_prefManager.removeAllItems();
			_prefManager.save();
			_prefManager.load();
			for (String serviceType: list) {
				_checkKeychainAvailabilityForService (serviceType);
			}
		} catch ( NullPointerException e) {
			Log.e( "SpSocialAccountStore", "_checkKeychainAvailability() NullPointerException");
			e.printStackTrace();
			// 保存データを消去して読み直す
			_prefManager.removeAllItems();
			_prefManager.save();
			_prefManager.load();
			for (String serviceType: list) {
				_checkKeychainAvailabilityForService (serviceType);
			}
		}
	}
	
	/**
	 * アカウントデータを同期する
	 * @param serviceType
	 * 			サービスの種類
	 * @return 作業結果
	 */
	private boolean _synchronizeAcount( String serviceType) {
		boolean deleteFlag = false;
		
		// 保存したい情報を取得（暗号化）
		Bundle bundle = _secureAccountInfo.get( serviceType);
		String str = SpSocialPrefManager.getStringFromBundle( bundle);
		String encodedString = SpSocialEngine.getGreenTea( str);
		// アカウントデータがなくなったか判定
		if (	  !bundle.getString( kAcountAccessToken).equals( "")) {
			_prefManager.setValue( serviceType, encodedString);
		} else {
			_prefManager.setValue( serviceType, null);
			deleteFlag = true;
		}
		// 設定情報に設定
		boolean synchronized_ = _prefManager.save();
		
		// アカウントデータが削除されたとき
		if (deleteFlag) {
			// After a deletion, the load-time check is run again for this service against the
			// just-saved settings.
			_checkKeychainAvailabilityForService( serviceType);
		}
		
		// 設定に成功したら本体へ
		if (synchronized_) {
			SpSocialAccount_ account = _accounts.get( serviceType);
			// アクセストークンの有効性を確認
			String accessToken = bundle.getString( kAcountAccessToken);
			// The same status rules as at load time apply: no token gives SignedOut, a token not
			// yet expired gives SignedIn with a credential, and an expired token gives Invalid.
			if (accessToken == null || accessToken.length() == 0) {
				// サインアウト
				account.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusSignedOut);
			} else {
				Date date = (Date)bundle.getSerializable( kAcountExpiresIn);
				// 有効期限が切れているか
				if ((new Date()).compareTo( date) == -1) {
					account.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusSignedIn);
					
					SpSocialAccountCredential credential = new SpSocialAccountCredential();
					credential.setAccessToken( accessToken);
					credential.setAccessTokenSecret( bundle.getString( kAcountRefreshToken));
					credential.setAccountID( bundle.getString(  kAcountUserId));
					account.setCredential( credential);
				} else {
					// 無効アカウント
					account.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusInvalid);
				}
			}
			// ユーザー名
			account.setUsername( bundle.getString( kAcountUsername));
		}
		
		return synchronized_;
	}

	/**
	 * 設定情報を同期させる
	 * @return 同期が完了したかの結果
	 */
	private boolean _synchronize() {
		// Saves each service in turn, with no early exit on failure.
		final List<String> list = _availableServices();
		int count = 0;
		for (String serviceType: list) {
			if ( _synchronizeAcount( serviceType)) { 
				count ++;
			}
		}
		// True only when every save succeeded. With the two services, one failed save leaves count
		// at 1 against size 2 and gives false.
		return count == list.size(); 
	}
	
	/**
	 * サービスの種類の文字列をリスト化して返す
	 * 
	 * @return サービス種類リスト
	 */
	private static List<String> _availableServices() {
		// These identifiers double as the map keys and as the strings the request code compares
		// against, so all must match exactly.
		String services[] = {
				"Flickr",
				"Picasa",
				};
		return Arrays.asList(services);
	}
	
	/**
	 * 各サービスタイプごとのリストにアカウントデータを登録
	 * @return アカウントデータを登録
	 */
	private static Map<String, Bundle> _cacheItems() {
		final List<String> list = _availableServices();
		// A concurrent map, because network callbacks read and change these bundles.
		Map<String, Bundle> segdic = new ConcurrentHashMap<String, Bundle>();
		
		for (String serviceType: list) {
			// Each default bundle has empty strings and an expiry of now. Read back, it means
			// signed out, and it would count as expired.
			Bundle bundle = new Bundle( 5);
			bundle.putString( kAcountUsername, "");
			bundle.putString( kAcountAccessToken, "");
			bundle.putString( kAcountRefreshToken, "");
			bundle.putSerializable( kAcountExpiresIn, new Date());
			bundle.putString( kAcountUserId, "");
			segdic.put( serviceType, bundle);
		}
		
		return segdic;
	}
	
	/**
	 * アカウントデータのリストを作成してサービスと対応させてmapにして返す
	 * @return アカウントデータのリスト
	 */
	private static Map<String, SpSocialAccount_> _cacheAccounts() {
		final List<String> list = _availableServices();
		// Every account starts as Unknown until the saved data for its service has been checked.
		Map<String, SpSocialAccount_> segdic = new HashMap<String, SpSocialAccount_>( list.size());
		
		for (String serviceType: list) {
			SpSocialAccountType_ accountType = new SpSocialAccountType_( serviceType);
			SpSocialAccount_ account = new SpSocialAccount_( accountType);
			account.setAccountStatus( SpSocialAccountStatus.SpSocialAccountStatusUnknown);
			
			segdic.put( serviceType, account);
		}
		
		return segdic;
	}
	
	/**
	 * AccountStoreDidChangeBroadcastインテントの発行
	 */
	private void _sendAccountStoreDidChengeBroadcast() {
		Context context = _contextRef.get();
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction( SPSOCIAL_ACCOUNTSTORE_DID_CHANGE_BROADCAST);
			// Limits the broadcast to receivers in this app's own package.
			intent.setPackage( context.getPackageName());
			context.sendBroadcast( intent);
		}
	}
	
	/**
	 * ライフサイクルの通知を受け取ることができるクラス
	 */
	SpSocialAppLifecycleListener _appLifecycleListener = new SpSocialAppLifecycleListener() {
		/* (非 Javadoc)
		 * @see
		 * jp.welmerex.sdk.socialphoto.internal.SpSocialAppLifecycleListener
		 * #onForeground()
		 */
		@Override
		public void onForeground() {
		}

		/* (非 Javadoc)
		 * @see
		 * jp.welmerex.sdk.socialphoto.internal.SpSocialAppLifecycleListener
		 * #onBackground()
		 */
		@Override
		public void onBackground() {
			// 背面にいってもアカウントデータを同期させる
			_synchronize();
		}
		
	};
	
	/**
	 * Flickrのアプリケーションキー、シークレットの設定を使って活性化
	 * @param keys
	 * 			{@code
	 * 			SpSocialAccountKeyPropertyConsumerKeyFlickr : Flickrのコンシューマーキーの識別子
	 * 			SpSocialAccountKeyPropertyConsumerSecretFlickr : Flickrのコンシューマーシークレットの識別子
	 * 			SpSocialAccountKeyPropertyRedirectURLFlickr : Flickrのリダクレクトの識別子
	 * 			SpSocialAccountKeyPropertyClientIdPicasa : Picasaのクライアントの識別子
	 * 			SpSocialAccountKeyPropertyRedirectURLPicasa : Picasaのリダクレクトの識別子
	 * 			}
	 * @param application
	 * 			Applicationのサブクラスのインスタンス
	 */
	public void activateWithKeys( Application application, Bundle keys) {
		if (_keys != null) {
			_keys = null;
		}
		// The entries are copied into a new Bundle, so adding or removing entries in the caller's
		// bundle later does not change the stored keys.
		Bundle copyKeys = new Bundle();
		copyKeys.putAll( keys);
		_keys = copyKeys;

		// Initialization runs once per process because the flag is static. Later calls only
		// replace the keys.
		if ( !_initialized) {
			SpSocialEngine.init( application.getApplicationContext());
			_initialize( application);
			_initialized = true;
		}
	}
	
	/**
	 * 設定されたアプリケーションキーの取得
	 * @return アプリケーションキー
	 */
	public Bundle getKeys() {
		// Returns the stored copy itself, not a new copy.
		return _keys;
	}

	/**
	 * 登録されたアカウント情報をコレクションにして返す
	 * @return アカウント情報のコレクション
	 */
	public List<SpSocialAccount> getAccounts() {
		// A fresh list on each call, so changing it does not touch the store. The order follows
		// the HashMap, not the service list.
		return new ArrayList<SpSocialAccount>( _accounts.values());
	}

	/**
	 * アカウント連携が完了したたことを受け取る処理を登録
	 * @param onFinishAccessListener
	 * 			処理を受け取るコールバック
	 */
	public void registeAccountStoreFinishAccessListener( SpSocialAccountStoreFinishAccessListener onFinishAccessListener) {
		// Held weakly, so the caller must keep its own reference. Once the listener is collected,
		// callbacks stop silently.
		_onFinishAccessListener = new WeakReference<SpSocialAccountStoreFinishAccessListener>( onFinishAccessListener);
	}
	
	/**
	 * アカウント連携が完了したたことを受け取る処理を解除する
	 */
	public void unregisteAccountStoreFinishAccessListener() {
		_onFinishAccessListener = null;
	}
	
	/**
	 * 登録されたリスナーを取得（未登録ならnull）
	 */
	private static SpSocialAccountStoreFinishAccessListener _finishAccessListener() {
		// The static reference is read into a local once, so a concurrent unregister between the
		// null check and get cannot cause a NullPointerException here.
		WeakReference<SpSocialAccountStoreFinishAccessListener> ref = _onFinishAccessListener;
		return ref != null ? ref.get() : null;
	}
	
	/**
	 * タイプからアカウントを取得
	 * @param type 「SpSocialServiceType」と入れること
	 * @return アカウントデータ
	 */
	public SpSocialAccount getAccountWithAccountType( SpSocialAccountType type) {
		// Returns null when the type's identifier is neither Flickr nor Picasa.
		return _accounts.get( type.getIdentifier());
	}
	
	/**
	 * IDからアカウントを取得
	 * @param identifier 「SpSocialServiceType」と入れること
	 * @return アカウントデータ
	 */
	public SpSocialAccount getAccountWithIdentifier( String identifier) {
		return _accounts.get( identifier);
	}
	
	/**
	 * 文字列からアカウントタイプを作成して返す
	 * @param identifier 「SpSocialServiceType」と入れること
	 * @return アカウントデータ
	 */
	public SpSocialAccountType getAccountTypeWithAccountTypeIdentifier( String identifier) {
		// Builds a new type object for any string, without checking it against the known services.
		return new SpSocialAccountType_( identifier);
	}
	
	/**
	 * アクセストークン取得するリクエストを送信(非公開)
	 * @param accountType
	 * 			取得したいアカウントタイプ
	 */
	private void _requestAccessToken( SpSocialAccountType accountType) {
		final String identifier = accountType.getIdentifier();
		SpSocialRequest request = null;
		if (identifier.equals( "Flickr")) {
			// Both services are refreshed with whatever is stored in the refresh-token slot for
			// that service.
			request = SpSocialRequestFlickr.getRequestForUpdatingAccessTokenWithRefreshToken( _secureAccountInfo.get( identifier).getString( kAcountRefreshToken));
		} else
		if (identifier.equals( "Picasa")) {
			request = SpSocialRequestPicasa.getRequestForUpdatingAccessTokenWithRefreshToken( _secureAccountInfo.get( identifier).getString( kAcountRefreshToken));
		}
		final SpSocialAccount account = getAccountWithAccountType( accountType);

		// For an identifier other than the two services, no request is made and no callback is
		// sent.
		if (request != null) {
			request.performRequest( new SpSocialRequestListener() {
				@Override
				public void onCompletion( SpSocialHTTPResponse response) {
					// The listener is resolved when the response arrives, not when the request
					// starts.
					final SpSocialAccountStoreFinishAccessListener handler = _finishAccessListener();
					int statusCode = response.getStatusCode();
					if (statusCode == 200) {
						try {
							String result = response.getData();
							// 結果を取り出してアカウントデータに戻す
							JSONObject object = new JSONObject( result);
							Bundle bundle = _secureAccountInfo.get( identifier);
							String accesToken = bundle.getString( kAcountAccessToken);
							// アクセストークンが変わったか
							boolean isSync = false;
							// Tracks whether the server issued a different token. The bundle is
							// updated either way, but it is only saved when the token changed.
							if (!accesToken.equals( object.optString( "access_token"))) {
								isSync = true;
							}
							// アクセストークンを取得
							bundle.putString( kAcountAccessToken, object.optString( "access_token"));
							// 有効期間を取得
							long expirin = object.optLong( "expires_in") * 1000;
							// The expiry is set one minute early. For example, expires_in 3600
							// gives 3,600,000 − 60,000 ms, so the token counts as expired 59
							// minutes after this response.
							bundle.putSerializable( kAcountExpiresIn, new Date( System.currentTimeMillis() + expirin + kTimeIntervalOffsetExpirin));
							// Short-circuit: _synchronize runs only for a new token, and the
							// broadcast goes out only if every service saved. The listener is
							// still told success either way.
							if (isSync && _synchronize()) {
								_sendAccountStoreDidChengeBroadcast();
							}
							// 完了を通知
							if (handler != null) {
								_handler.post( new Runnable() {
									@Override
									public void run() {
										handler.onCompletion( SpSocialAccountStore.this, identifier, true, SpSocialError.SpSocialErrorOK);
									}
								});
							}
						} catch ( ParseException e) {
							// 完了を通知
							if (handler != null) {
								_handler.post( new Runnable() {
									@Override
									public void run() {
										handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorUnknown);
									}
								});
							}
						} catch ( JSONException e) {
							// 完了を通知
							if (handler != null) {
								_handler.post( new Runnable() {
									@Override
									public void run() {
										handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorUnknown);
									}
								});
							}
						}
					} else if (statusCode == 400) {  // リフレッシュが無効になってアカウント削除
						// A 400 reply means the refresh was rejected. The account is cleared, and
						// the listener hears AccessInfoInvalid if the clear was saved, or
						// StoreCredentialFailed if not.
						final boolean deleted = deleteAccount( account);
						// 完了を通知
						if (handler != null && deleted) {
							_handler.post( new Runnable() {
								@Override
								public void run() {
									handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorAccessInfoInvalid);
								}
							});
						}
						// ここへきたときはすでにアカウントが消えているのでアカウントを削除
						if (deleted) {
							_sendAccountStoreDidChengeBroadcast();
						} else {
							// 完了を通知
							if (handler != null) {
								_handler.post( new Runnable() {
									@Override
									public void run() {
										handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorStoreCredentialFailed);
									}
								});
							}
						}
					} else {
						// 完了を通知
						if (handler != null) {
							_handler.post( new Runnable() {
								@Override
								public void run() {
									handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorNetworkConnection);
								}
							});
						}
					}
				}
			});
		}
	}
	
	/**
	 * 指定されたアカウントタイプに対する許可を行う
	 * @param activity
	 * 			アクティビティのインスタンス
	 * @param accountType
	 * 			アカウントタイプ
	 */
	public void requestAccessToAccount( Activity activity, SpSocialAccountType accountType) {
		// While handleCallbackIntent is in its synchronous part, new access requests are dropped
		// with no callback.
		if (_criticalProcessing.get()) {
			return;
		}
		
		final String identifier = accountType.getIdentifier();
		
		if (!_checkInternetConnection()) {
			// Without a registered listener, no completion callback is made.
			final SpSocialAccountStoreFinishAccessListener listener = _finishAccessListener();
			if (listener != null) {
				_handler.post( new Runnable() {
					@Override
					public void run() {
						listener.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorNetworkConnection);
					}
				});
			}
			return;
		}
		
		// The identifier must be Flickr or Picasa; any other value has no bundle here.
		Bundle bundle = _secureAccountInfo.get( identifier);
		
		Date date = (Date)bundle.getSerializable( kAcountExpiresIn);
		String accessToken = bundle.getString( kAcountAccessToken);
		if (accessToken != null && accessToken.length() > 0) { // 登録済みアカウント
			// 有効期限内か
			if ((new Date()).compareTo( date) == -1) {
				final SpSocialAccountStoreFinishAccessListener listener = _finishAccessListener();
				if (listener != null) {
					_handler.post( new Runnable() {
						@Override
						public void run() {
							listener.onCompletion( SpSocialAccountStore.this, identifier, true, SpSocialError.SpSocialErrorOK);
						}
					});
				}
			} else {
				// An expired token is renewed through the refresh request instead of a new
				// sign-in.
				_requestAccessToken( accountType);
			}
		} else {
			SpSocialRequest request = null;
			if (identifier.equals( "Flickr")) {
				// Flickr first fetches its sign-in request asynchronously and opens the page from
				// the callback. The local request stays null, so the check further down does
				// nothing for Flickr.
				SpSocialRequestFlickr.requestForInitialAuthorization( new SpSocialInitialAuthorizationCompletionListener() {
					@Override
					public void onCompletion( SpSocialRequest request, SpSocialError error) {
						if (error == SpSocialError.SpSocialErrorOK) {
							// 認証画面を開く
							_openURL( activity, request.getUrl(), identifier);
						} else {
							final SpSocialAccountStoreFinishAccessListener listener = _finishAccessListener();
							if (listener != null) {
								_handler.post( new Runnable() {
									@Override
									public void run() {
										listener.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorPermissionDenied);
									}
								});
							}
						}
					}
				});
			} else if (identifier.equals( "Picasa")) {
				// Picasa's sign-in request is built synchronously and opened just below.
				request = SpSocialRequestPicasa.getRequestForInitialAuthorization();
			}
			
			if (request != null) {
				_openURL( activity, request.getUrl(), identifier);
			}
		}
	}
	
	/**
	 * リダイレクト情報を使ってアプリケーションを起動する。
	 * @param activity
	 * 			アクティビティのインスタンス
	 * @param urlString
	 * 			リダイレクトURL
	 * @param serviceType
	 * 			リダイレクトするサービスのタイプ
	 */
	private void _openURL( Activity activity, String urlString, String serviceType) {
		Context context = _contextRef.get();
		if (context != null) {
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( urlString));
			// The application context only gates the call; the page is started from the caller's
			// activity with ACTION_VIEW.
			activity.startActivity( intent);
		}
	}

	/**
	 * インテントのアクションからコールバックしたことを受け取る
	 * @param intent
	 * 			アクセスURLを保持したインテント
	 * @return インテントを認識したか
	 * 			{@code
	 * 			true : 認識結果
	 * 			}
	 */
	public boolean handleCallbackIntent( Intent intent) {
		// Without a registered listener the intent is not handled at all and false is returned,
		// even for a valid URI.
		if (intent == null || _onFinishAccessListener == null) {
			if (intent == null) {
				Log.i( "SpSocialAccountStore", "handleCallbackIntent()'s intent is null.");
			}
			if (_onFinishAccessListener == null) {
				Log.i( "SpSocialAccountStore", "_onFinishAccessListener() is null.");
			}
			
			return false;
		}
		String action = intent.getAction();
		if ((action != null) && action.equals( Intent.ACTION_VIEW)) {
			// コールバックURIを取得
			Uri uri = intent.getData();
			if (uri == null) {
				return false;
			}
			// The flag covers only the synchronous part of this method. The network callbacks
			// below run after the finally block has already cleared it.
			_criticalProcessing.set( true);
			try {
				// The service identifier is the second element when the URI string is split on
				// "/".
				final String identifier = uri.toString().split( "/")[1];
				
				// Taken once here and may be null if the listener was collected. The request still
				// runs, but no callbacks are made.
				final SpSocialAccountStoreFinishAccessListener handler = _onFinishAccessListener.get();
				
				if (identifier.equals( "Flickr")) {
					// 設定に従ってリクエストを作成
					SpSocialRequest request = SpSocialRequestFlickr.getRequestForHandlingInitialAuthorizationResponseURI( uri);
					if (request == null) {
						// 完了を通知
						if (handler != null) {
							_handler.post( new Runnable() {
								@Override
								public void run() {
									handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorAuthenticationFailedRetryAgain);
								}
							});
						}
						return false;
					}
					// リクエスト実行
					request.performRequest( new SpSocialRequestListener() {
						@Override
						public void onCompletion( SpSocialHTTPResponse response) {
							if (response.getStatusCode() == 200) {
								// 成功
								Bundle result = SpSocialRequestFlickr.parseFlickrResponseString( response.getData());
								if (result != null) {
									Bundle bundle = _secureAccountInfo.get( identifier);
									bundle.putString( kAcountUsername, result.getString( "username"));
									bundle.putString( kAcountUserId, result.getString( "user_nsid"));
									bundle.putString( kAcountAccessToken, result.getString( "oauth_token"));
									// Flickr gives an OAuth token and secret rather than a refresh
									// token, so the secret is kept in the refresh-token slot.
									bundle.putString( kAcountRefreshToken, result.getString( "oauth_token_secret"));
									
									// A Long.MAX_VALUE expiry means the date checks never treat a
									// Flickr login as expired.
									bundle.putSerializable( kAcountExpiresIn, new Date( Long.MAX_VALUE));
									// 設定に成功した
									if (_synchronize()) {
										_sendAccountStoreDidChengeBroadcast();
									}
									if (handler != null) {
										_handler.post( new Runnable() {
											@Override
											public void run() {
												handler.onCompletion( SpSocialAccountStore.this, identifier, true, SpSocialError.SpSocialErrorOK);
											}
										});
									}
								} else {
									// 完了を通知
									if (handler != null) {
										_handler.post( new Runnable() {
											@Override
											public void run() {
												handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorUnknown);
											}
										});
									}
								}
							} else {
								// 完了を通知
								if (handler != null) {
									_handler.post( new Runnable() {
										@Override
										public void run() {
											handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorNetworkConnection);
										}
									});
								}
							}
						}
					});
				} else if (identifier.equals( "Picasa")) {
					// 設定に従ってリクエストを作成
					SpSocialRequest request = SpSocialRequestPicasa.getRequestForHandlingInitialAuthorizationResponseURI( uri);
					if (request == null) {
						// 完了を通知
						if (handler != null) {
							_handler.post( new Runnable() {
								@Override
								public void run() {
									handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorPermissionDenied);
								}
							});
						}
						return false;
					}
					request.performRequest( new SpSocialRequestListener() {
						@Override
						public void onCompletion( SpSocialHTTPResponse response) {
							if (response.getStatusCode() == 200) {
								try {
									// 結果を取り出してアカウントデータに戻す
									String string = response.getData();
									JSONObject object = new JSONObject( string);
									final Bundle bundle = _secureAccountInfo.get( identifier);
									bundle.putString( kAcountAccessToken, object.optString( "access_token"));
									bundle.putString( kAcountRefreshToken, object.optString( "refresh_token"));
									// 有効期間を取得
									long expirin = object.optLong( "expires_in") * 1000;
									// The same one-minute early expiry as the refresh path.
									bundle.putSerializable( kAcountExpiresIn, new Date( System.currentTimeMillis() + expirin + kTimeIntervalOffsetExpirin));
									// リクエストを作成
									SpSocialRequest request = SpSocialRequestPicasa.getRequestForGettingUserInfo( object.optString( "access_token"));
									request.performRequest( new SpSocialRequestListener() {
										@Override
										public void onCompletion( SpSocialHTTPResponse response) {
											// リクエストを実行
											if (response.getStatusCode() == 200) {
												try {
													String jsonString = response.getData();
													// 結果を取り出してアカウントデータに戻して同期させる
													JSONObject userInfo = new JSONObject( jsonString);
													// The name is read from feed, then author[0], then
													// name, then $t. A missing level makes a later call
													// throw NullPointerException, which is not caught.
													userInfo = userInfo.optJSONObject( "feed");
													JSONArray array = userInfo.optJSONArray( "author");
													userInfo = (JSONObject)array.opt( 0);
													userInfo = userInfo.optJSONObject( "name");
													String name = userInfo.optString( "$t");
													
													bundle.putString( kAcountUsername, name);
													// 設定に成功したら本体へ
													if (_synchronize()) {
														_sendAccountStoreDidChengeBroadcast();
													}
													// 完了を通知
													if (handler != null) {
														_handler.post( new Runnable() {
															@Override
															public void run() {
																handler.onCompletion( SpSocialAccountStore.this, identifier, true, SpSocialError.SpSocialErrorOK);
															}
														});
													}
												} catch ( JSONException e) {
													// 完了を通知
													if (handler != null) {
														_handler.post( new Runnable() {
															@Override
															public void run() {
																handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorUnknown);
															}
														});
													}
												}
											} else {
												// 完了を通知
												if (handler != null) {
													_handler.post( new Runnable() {
														@Override
														public void run() {
															// 完了を通知
															handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorNetworkConnection);
														}
													});
												}
											}
										}
									});
								} catch ( ParseException e) {
									e.printStackTrace();
									// 完了を通知
									if (handler != null) {
										_handler.post( new Runnable() {
											@Override
											public void run() {
												handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorUnknown);
											}
										});
									}
								} catch ( JSONException e) {
									e.printStackTrace();
									// 完了を通知
									if (handler != null) {
										_handler.post( new Runnable() {
											@Override
											public void run() {
												handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorUnknown);
											}
										});
									}
								}
							} else {
								// 完了を通知
								if (handler != null) {
									_handler.post( new Runnable() {
										@Override
										public void run() {
											handler.onCompletion( SpSocialAccountStore.this, identifier, false, SpSocialError.SpSocialErrorNetworkConnection);
										}
									});
								}
							}
						}
					});
				} else {
					return false;
				}
			} finally {
				// Cleared on every exit path, including the early false returns.
				_criticalProcessing.set( false);
			}
			
			// True means the callback was recognized and its request started, not that sign-in
			// succeeded; the outcome arrives through the listener.
			return true;
		}
		return false;
	}
	
	/**
	 * アカウントデータの消去
	 * @param account
	 * 			vアカウントデータ
	 * @return データを完全に削除できたか
	 * 			{@code 
	 * 			true : データを削除できて同期できたか
	 * 			}
	 */
	public boolean deleteAccount( SpSocialAccount account) {
		// The bundle is reset to the same defaults as _cacheItems. An unknown identifier has no
		// bundle here.
		Bundle bundle = _secureAccountInfo.get( account.getIdentifier());
		bundle.putString( kAcountUsername, "");
		bundle.putString( kAcountAccessToken, "");
		bundle.putString( kAcountRefreshToken, "");
		bundle.putSerializable( kAcountExpiresIn, new Date());
		bundle.putString( kAcountUserId, "");
		
		// The empty token makes _synchronizeAcount clear the saved entry and mark the account
		// SignedOut. The return value is whether that save succeeded.
		return _synchronizeAcount( account.getIdentifier());
	}
	
	/**
	 * アプリケーションコンテキストの情報を使ってネットワークの疎通を判定
	 * 
	 * @return ネットワークの疎通可否
	 * 			{@code 
	 * 			true : 疎通ができる
	 * 			}
	 */
	private static boolean _checkInternetConnection() {
		Context context = _contextRef.get();
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// True only for an active network reported as connected. No active network, or a
			// collected context, gives false.
			return ((netInfo != null) && netInfo.isConnected());
		} else {
			return false;
		}
	}
}
