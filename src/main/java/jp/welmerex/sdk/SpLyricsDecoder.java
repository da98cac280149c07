/*
 * Decodes lyrics into an SpLyrics object, from Base64 text or raw bytes. Base64 input is first
 * turned into bytes. Bytes go to the decoder matching the type: TXT, LSY or WSY. Any other type,
 * UNDEFINED included, throws SpDataError.
 */
package jp.welmerex.sdk;

final class SpLyricsDecoder {

	private SpLyricsDecoder() {
	}

	public static SpLyrics decode(SpLyricsType type, String base64Lyrics) throws SpDataError {
		byte[] lyricsBytes = SpBase64.decode(base64Lyrics, 0);
		return decode(type, lyricsBytes);
	}

	public static SpLyrics decode(SpLyricsType type, byte[] lyricsBytes) throws SpDataError {
		switch (type) {
			case TXT:
				return SpTxtDecoder.decode(lyricsBytes);
			case LSY:
				return SpLsyDecoder.decode(lyricsBytes);
			case WSY:
				return SpWsyDecoder.decode(lyricsBytes);
			default:
				// UNDEFINED lands here, so callers must resolve the type before decoding.
				throw new SpDataError("Unsupported lyircs type: " + type);
		}
	}

}
