package jp.welmerex.sdk;

import android.util.Base64;

final class SpBase64 {
	private SpBase64() {}

	/**
	 * Decodes Base64 text; text that is not Base64 is a lyrics data error.
	 */
	static byte[] decode(String str, int flags) throws SpDataError {
		try {
			return Base64.decode(str, flags);
		} catch (IllegalArgumentException e) {
			throw new SpDataError("Invalid lyrics data.", e, 196611);
		}
	}
}
