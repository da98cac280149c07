package jp.welmerex.sdk;

import java.nio.charset.StandardCharsets;

final class SpTxtDecoder {
	private SpTxtDecoder() {}

	/**
	 * Plain UTF-8 text, one lyric line per text line; CR LF and CR count as line ends.
	 */
	public static SpTxtLyrics decode(byte[] in) throws SpDataError {
		if(in == null || in.length<1) throw new SpDataError("Empty lyrics data.", 196611);

		SpTxtLyrics lyrics = new SpTxtLyrics();
		lyrics.lines = new String(in, StandardCharsets.UTF_8).split("\r\n|\r|\n");
		return lyrics;
	}
}
