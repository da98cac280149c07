/*
 * Static helpers shared across the SDK: lenient integer parsing, string concatenation, server date
 * parsing and formatting, SHA-1 hex hashing, a connectivity check, conversion of decoded lyrics to
 * JSON, and assembly of a device- and app-specific string. The concatenation and date helpers
 * share static mutable objects and are synchronized on the class, so calls from different threads
 * take turns on them. The three private toJSON variants produce one shape: a type code plus lines
 * that each hold a list of words with start and end times and a line time. They differ only in
 * where the times come from.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WelmeRex SDK のユーティリティです。
 */
final class SpUtils {

	private SpUtils() {

	}

	public static boolean isEmptyString(String s) {

		return (s == null || s.equals(""));
	}

	/**
	 * Integer.valueOf throws NumberFormatException for null as well as for text such as "" or
	 * "12a", so any unparseable input yields defaultValue, while "42" yields 42.
	 */
	public static int intValue(String s, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.valueOf(s);
		} catch (NumberFormatException e) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Shared by every append call and only used inside that synchronized method.
	 */
	private static StringBuilder sStringAppender = new StringBuilder();

	/**
	 * 複数の文字列を連結して単一の文字列にします。共有の StringBuilder を再利用して連結します。
	 * 
	 * @param strings
	 *            連結したい文字列
	 * @return 連結された文字列
	 */
	public static synchronized String append(String... strings) {
		// Clears the text left by the previous call before appending.
		sStringAppender.setLength(0);
		for (String s : strings) {
			sStringAppender.append(s);
		}
		return sStringAppender.toString();
	}

	private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/* SimpleDateFormat はスレッドセーフではない */
	private static final SimpleDateFormat sServerTimeParser = new SimpleDateFormat(SERVER_TIME_FORMAT);
	/**
	 * Parsing advances the shared position, so it is reset to 0 before each parse.
	 */
	private static final ParsePosition sServerTimePosition = new ParsePosition(0);

	/**
	 * XMLレスポンス内の文字列で渡された日時文字列を解析し、Date オブジェクトを取得します。
	 * 
	 * @param timeString
	 *            WelmeRex サーバーから受け取った日時文字列
	 * @return 解析された日時
	 */
	public static synchronized Date parseServerTime(String timeString) {
		sServerTimePosition.setIndex(0);
		// This SimpleDateFormat overload returns null instead of throwing when the text does not
		// match the pattern, for example a string lacking the time part.
		return sServerTimeParser.parse(timeString, sServerTimePosition);
	}

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final SimpleDateFormat sDateParser = new SimpleDateFormat(DATE_FORMAT);
	private static final ParsePosition sDatePosition = new ParsePosition(0);

	public static synchronized Date parseDate(String dateString) {
		sDatePosition.setIndex(0);
		return sDateParser.parse(dateString, sDatePosition);
	}

	/**
	 * Uses the same sDateParser as parseDate, hence the same class lock.
	 */
	public static synchronized String formatDate(Date d) {
		return sDateParser.format(d);
	}

	/* 各バイトを上位4ビット、下位4ビットの順に16進文字にする */
	private static String convertToHex(byte[] data) {
		StringBuffer buffer = new StringBuffer();
		for (byte b : data) {
			for (int shift = 4; shift >= 0; shift -= 4) {
				// The mask keeps c within 0 to 15 even though b is sign-extended. For byte 0xAB
				// the high pass gives 10 and the low pass 11, which are written as 'a' then 'b'.
				int c = ((b >>> shift) & 0xf);
				if (c >= 0 && c <= 9) {
					buffer.append((char) (c + 0x30));
				} else {
					buffer.append((char) (c + 0x61 - 10));
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * 文字列を SHA-1 でハッシュ化し 16進文字列にして返します。
	 * 
	 * @param text
	 *            ハッシュ化する文字列
	 * @return 16進文字列
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// インスタンス生成
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// 文字列を byte に変換
		byte[] bytes = text.getBytes("iso-8859-1");
		// A SHA-1 digest is 20 bytes, so the returned string is 40 lowercase hex characters.
		md.update(bytes, 0, bytes.length);
		// digestして値を返す
		return convertToHex(md.digest());
	}

	/**
	 * Any exception from hashing is printed and swallowed, leaving the empty string as the result.
	 */
	public static String encryptId(String id) {

		String ret = "";
		try {
			ret = SHA1(id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * ネットワークに接続されているかを取得します。
	 * 
	 * @param context
	 * @return 接続されているか
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Having no active network, or one that is not connected, counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 歌詞データを json文字列に変換して返します。
	 * 
	 * @param lyrics
	 * @return 歌詞データ
	 * @throws org.json.JSONException
	 */
	static JSONObject toJSON(SpLyrics lyrics) throws JSONException {
		// SpWsyLyrics extends SpLsyLyrics, so the word-synced check has to come first or word
		// timings would be serialized as line-synced. Any other type, and null, returns null.
		if (lyrics instanceof SpWsyLyrics) {

			return toJSON((SpWsyLyrics) lyrics);
		}
		if (lyrics instanceof SpLsyLyrics) {

			return toJSON((SpLsyLyrics) lyrics);
		}
		if (lyrics instanceof SpTxtLyrics) {

			return toJSON((SpTxtLyrics) lyrics);
		}
		return null;
	}

	/**
	 * テキスト歌詞データを json文字列に変換して返します。
	 * 
	 * @param lyrics
	 * @return 歌詞データ
	 */
	private static JSONObject toJSON(SpTxtLyrics lyrics) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "1");
		JSONArray ja = new JSONArray();
		json.put("lines", ja);
		for (int i = 0; i < lyrics.lines.length; i++) {
			JSONObject js = new JSONObject();
			JSONArray ja2 = new JSONArray();
			JSONObject jj = new JSONObject();
			// Plain text carries no timing, so each line becomes a single word spanning 0 to 0,
			// with line time 0.
			jj.put("string", lyrics.lines[i]).put("start", 0).put("end", 0);

			ja2.put(jj);
			js.put("words", ja2);
			js.put("time", ((JSONObject) ja2.get(0)).getInt("start"));
			ja.put(js);
		}
		return json;
	}

	/**
	 * 行同期歌詞データを json文字列に変換して返します。
	 * （各行の始まり／終わり）
	 * 
	 * @param lyrics
	 * @return 歌詞データ
	 */
	private static JSONObject toJSON(SpLsyLyrics lyrics) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "2");
		JSONArray ja = new JSONArray();
		json.put("lines", ja);
		for (int i = 0; i < lyrics.lines.length; i++) {
			JSONObject js = new JSONObject();
			JSONArray ja2 = new JSONArray();
			JSONObject jj = new JSONObject();
			// Each line ends where the next begins, and the last line, having no successor, ends
			// at Integer.MAX_VALUE. With times 0, 1500 and 3200 the ends are 1500, 3200 and
			// MAX_VALUE. times needs at least as many entries as lines.
			jj.put("string", lyrics.lines[i]).put("start", lyrics.times[i])
					.put("end", i < lyrics.lines.length - 1 ? lyrics.times[i + 1] : Integer.MAX_VALUE);
			ja2.put(jj);
			js.put("words", ja2);
			js.put("time", ((JSONObject) ja2.get(0)).getInt("start"));
			ja.put(js);
		}
		return json;
	}

	/**
	 * 単語同期歌詞データを json文字列に変換して返します。 （各単語の始まり／終わり）
	 * 
	 * @param lyrics
	 * @return 歌詞データ
	 */
	private static JSONObject toJSON(SpWsyLyrics lyrics) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "3");
		JSONArray ja = new JSONArray();
		json.put("lines", ja);
		for (int i = 0; i < lyrics.lines.length; i++) {
			JSONObject js = new JSONObject();
			JSONArray ja2 = new JSONArray();
			for (int k = 0; k < lyrics.tokens[i].length; k++) {
				JSONObject jj = new JSONObject();
				jj.put("string", lyrics.tokens[i][k].token).put("start", lyrics.tokens[i][k].start).put("end",
						lyrics.tokens[i][k].end);
				ja2.put(jj);
			}
			js.put("words", ja2);
			// A line with no tokens gets time 0 instead of failing on ja2.get(0).
			JSONObject topWord = (ja2.length() > 0) ? (JSONObject) ja2.get(0) : null;
			js.put("time", (topWord != null) ? topWord.get("start") : 0);

			ja.put(js);
		}

		return json;
	}

	static String generatePassword(SpAppInfo app, Context aContext) {
		StringBuilder builder = new StringBuilder();
		// The parts are joined with no separators, so the result changes whenever the device
		// identifiers or the app's name, package or version change.
		builder.append(Build.SERIAL);
		builder.append(Build.FINGERPRINT);
		builder.append(Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		builder.append(app.getApplicationName());
		builder.append(app.getPackageName());
		builder.append(app.getVersionCode());
		builder.append(app.getVersionName());

		return builder.toString();
	}
}
