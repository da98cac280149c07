/*
 * Maps server restriction codes "0", "1" and "2" to constants. Any other code, null included,
 * becomes UNDEFINED, whose own code is "-1".
 */
package jp.welmerex.sdk;

public enum SpLyricsRestriction {
	UNDEFINED("-1"), NONE("0"), COPYRIGHT("1"), NOT_CLEAN("2");

	private String mCode;

	/**
	 * Uses equals on the constant, so a null code falls through to UNDEFINED instead of throwing.
	 */
	static SpLyricsRestriction getInstance(String code) {
		if ("0".equals(code)) {
			return NONE;
		} else if ("1".equals(code)) {
			return COPYRIGHT;
		} else if ("2".equals(code)) {
			return NOT_CLEAN;
		} else {
			return UNDEFINED;
		}
	}

	private SpLyricsRestriction(String code) {
		mCode = code;
	}

	String getCode() {
		return mCode;
	}
}
