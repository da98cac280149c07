/*
 * Collects identity data for the host app once, at construction: the package name, version code
 * and name, and label; the manifest meta-data (an encoded app code and a test-mode flag); a
 * per-install UUID kept in shared preferences; and a carrier code. The app code is checked and
 * reduced to an application ID, and an invalid code leaves the ID null. Getters return the stored
 * values, and two override methods can replace the ID or the test flag afterwards.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.UUID;

class SpAppInfo {

	private static final String APPLICATION_CODE_VERSION	= "10";
	private static final byte[] APPLICATION_CODE_SUFFIX_MASK = {'3', '4', '3', '6', '8', '0'};

	/**
	 * A code is valid only when it is exactly 80 characters long and its characters at indexes 7
	 * and 15, joined, equal APPLICATION_CODE_VERSION.
	 */
	private static boolean validateApplicationCode(String applicationCode) {

		if (SpUtils.isEmptyString(applicationCode))
			return false;

		if (applicationCode.length() != 80)
			return false;

		if (!APPLICATION_CODE_VERSION.equals(SpUtils.append(applicationCode.substring(7, 7+1), applicationCode.substring(15, 15+1))))
			return false;

		return true;
	}

	private static String decodeApplicationId(String applicationCode) {

		if (!validateApplicationCode(applicationCode))
			return null;

		byte[] suffix = new byte[6];

		// Each of the six suffix bytes comes from the single character at index 34 + 9i (34, 43,
		// and so on up to 79, the last character), parsed as an integer and XORed with the
		// matching mask byte. A character that does not parse makes the whole result null.
		for (int i = 0; i < APPLICATION_CODE_SUFFIX_MASK.length; i++) {
			try {
				suffix[i] = (byte) ((byte)Integer.valueOf(applicationCode.substring(34 + i + i*8, 34 + i + i*8 + 1)).intValue() ^ APPLICATION_CODE_SUFFIX_MASK[i]);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		// The ID is the characters at indexes 16 and 25 followed by the six decoded bytes read as
		// a string.
		return SpUtils.append(applicationCode.substring(16, 16+1), applicationCode.substring(25, 25+1), new String(suffix));
	}

	private String mApplicationId;
	private String mUUID;
	private String mCarrier;
	private String mPackageName;
	private String mVersionName;
	private String mVersionCode;
	private String mApplicationName;
	private boolean mTestModeEnabled;

	/**
	 * コンストラクタ
	 * @param context アクティビティ
	 */
	public SpAppInfo(Context context) {

		// From here on, the preferences lookup and SpCarrier receive the application context, not
		// the context passed in.
		context = context.getApplicationContext();

		// AndroidManifest.xmlからアプリケーションコード、パッケージ名、バージョン、表示名などを読み込み
		loadManifest(context);

		// UUIDを読み込み。未生成の場合は生成後保存。
		loadUUID(context);

		// キャリア識別コードを読み込み
		loadCarrierCode(context);
	}

	/**
	 * AndroidManifest.xmlからアプリケーションコード、パッケージ名、バージョン、表示名などを読み込み
	 * @param context アクティビティ
	 */
	private void loadManifest(Context context) {

		final PackageManager pm = context.getPackageManager();
		final String packageName = context.getPackageName();

		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			System.err.println("ERROR: " + e.getMessage());
			packageInfo = null;
		}

		// Returning here leaves the package, version, label and application ID null and test mode
		// false.
		if (packageInfo == null) {
			return;
		}

		// パッケージ名、バージョンコード、バージョンを設定
		mPackageName = packageName;
		mVersionCode = String.valueOf(packageInfo.versionCode);
		mVersionName = packageInfo.versionName;

		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			System.err.println("ERROR: " + e.getMessage());
			appInfo = null;
		}

		if (appInfo == null) {
			return;
		}

		// アプリケーション名、識別コード、テストモードフラグを設定
		mApplicationName = pm.getApplicationLabel(appInfo).toString();
		// The label is already set at this point; without meta-data the application ID stays null
		// and test mode stays false.
		if (appInfo.metaData == null) {
			return;
		}

		final String applicationCode = appInfo.metaData.getString("jp.welmerex.sdk.AppCode");
		mApplicationId = decodeApplicationId(applicationCode);
		mTestModeEnabled = appInfo.metaData.getBoolean("jp.welmerex.sdk.TestMode", false);

		SpLog.i("SP_SDK", "** Manifest Metadata");
		SpLog.i("SP_SDK", "AppCode: " + applicationCode);
		SpLog.i("SP_SDK", "TestMode: " + mTestModeEnabled);
	}

	/**
	 * UUIDを読み込み。未生成の場合は生成後保存。 
	 * @param context アクティビティ
	 */
	private void loadUUID(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("jp.welmerex.sdk.prefs", Context.MODE_PRIVATE);
		mUUID = prefs.getString("uuid", "");
		// An empty or missing stored value leads to a new random UUID, saved with commit() so the
		// write finishes synchronously; later instances read the same value back.
		if (TextUtils.isEmpty(mUUID)) {
			// UUIDが未生成の場合は生成
			SpLog.i("SP_SDK", "UUID not assigned.");

			mUUID = UUID.randomUUID().toString();

			// 新しいUUIDを保存
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("uuid", mUUID);
			edit.commit();

			SpLog.i("SP_SDK", "Generated UUID: " + mUUID);

		} else {
			SpLog.i("SP_SDK", "Assigned UUID: " + mUUID);
		}
	}

	/**
	 * 現在使用中のキャリア識別コードを読み込み
	 * @param context アクティビティ
	 */
	private void loadCarrierCode(Context context) {
		mCarrier = SpCarrier.getInstance(context).getCode();
	}

	/**
	 * アプリケーションID(アプリケーションコード復号化結果)を取得
	 * @return アプリケーションID
	 */
	String getApplicationId() {
		return mApplicationId;
	}

	/**
	 * UUIDを取得
	 * @return UUID
	 */
	String getUUID() {
		return mUUID;
	}

	/**
	 * キャリア識別コードを取得
	 * @return キャリア識別コード
	 */
	String getCarrierCode() {
		return mCarrier;
	}

	/**
	 * パッケージ名を取得
	 * @return パッケージ名
	 */
	String getPackageName() {
		return mPackageName;
	}

	/**
	 * バージョン名を取得
	 * @return バージョン名
	 */
	String getVersionName() {
		return mVersionName;
	}

	/**
	 * バージョンコードを取得
	 * @return バージョンコード
	 */
	String getVersionCode() {
		return mVersionCode;
	}

	/**
	 * アプリ名を取得
	 * @return アプリ名
	 */
	String getApplicationName() {
		return mApplicationName;
	}

	/**
	 * テストモード状態を取得
	 * @return テストモード状態
	 */
	boolean testModeEnabled() {
		return mTestModeEnabled;
	}

	/**
	 * AndroidManifest.xmlのアプリケーションコードを上書き
	 * @param applicationCode アプリケーションコード
	 */
	void overrideAppCode(String applicationCode) {
		// Uses the same decoding as the manifest path, so an invalid code sets the ID to null
		// instead of keeping the earlier one.
		mApplicationId = decodeApplicationId(applicationCode);
	}

	/**
	 * AndroidManifest.xmlのテストモードの有効無効を上書き
	 * @param enabled テストモード状態
	 */
	void overrideTestMode(boolean enabled) {
		mTestModeEnabled = enabled;
	}
}
