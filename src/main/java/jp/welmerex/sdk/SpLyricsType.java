package jp.welmerex.sdk;

/**
 * Declaration order matters: SpLyricsLineView caps the display mode with compareTo, so TXT < LSY <
 * WSY must stay ascending.
 */
public enum SpLyricsType {

	/** 型不明. */
	UNDEFINED("0"),

	/** txt型(非タイム付き歌詞). */
	TXT("1"),

	/** lsy型(行単位タイム付き歌詞). */
	LSY("2"),

	/** wsy型(単語単位タイム付き歌詞). */
	WSY("3");

	private String mValue;

	/**
	 * 指定した歌詞タイプ文字列に対応するオブジェクトを生成します.
	 * 
	 * @param value
	 *            歌詞タイプ文字列
	 * @return SpLyricsType 歌詞タイプオブジェクト
	 */
	public static SpLyricsType getInstance(String value) {
		// null, "0" and unknown strings all give UNDEFINED.
		if ("1".equals(value)) {
			return TXT;
		} else if ("2".equals(value)) {
			return LSY;
		} else if ("3".equals(value)) {
			return WSY;
		} else {
			return UNDEFINED;
		}
	}

	/**
	 * 歌詞タイプ文字列を返します.
	 * 
	 * @return String 歌詞タイプ文字列
	 */
	public String getValue() {
		return mValue;
	}

	private SpLyricsType(String value) {
		mValue = value;
	}

}
