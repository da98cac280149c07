/*
 * Shared constants: logging switches, cache and web timing, lyrics request keys, delay choices
 * before the next song, a selection extra key, and playlist move and copy mode values.
 */
package jp.welmerex.karaoke.app;

public class KaraokeConstants {
	// general constants
	public static final boolean PUSH_SANDBOX = false;
	public static final boolean LOG = true;
	public static final boolean ERROR_LOG = true;
	public static final boolean PARSE_LOG = true;
	public static final boolean TRACE_LOG = true;
	/**
	 * 3 × 60 × 60 × 1000 = 10,800,000 milliseconds, which is three hours.
	 */
	public static final long CACHE_VALID_TERM = 3*60*60*1000;	// default 3 hour
	public static final long WEB_TIMEOUT = 20000;
	
	public static final String LYRICS_REQUEST_KEY_TITLE = "key_title";
	public static final String LYRICS_REQUEST_KEY_COMPOSER = "key_composer";
	public static final String LYRICS_REQUEST_KEY_ARTIST = "key_artist";
	public static final String LYRICS_REQUEST_KEY_WRITER = "key_writer";
	public static final String LYRICS_REQUEST_KEY_ALBUM = "key_album";
	public static final String LYRICS_REQUEST_KEY_JANCD = "key_jancode";
	public static final String LYRICS_REQUEST_KEY_FREEWORD = "key_freeword";

	/**
	 * Each value equals the number of seconds in its name.
	 */
	public static final int MEANTIME_NEXTSONG_0S = 0;
	public static final int MEANTIME_NEXTSONG_5S = 5;
	public static final int MEANTIME_NEXTSONG_10S = 10;
	public static final int MEANTIME_NEXTSONG_15S = 15;

	public static final String KEY_SINGLE_SELECTION = "SINGLE_SELECTION";

	/**
	 * Mode codes that tell moving songs between playlists apart from copying them.
	 */
	public static final int KARAOKE_PLAYLIST_MOVE = 0;
	public static final int KARAOKE_PLAYLIST_COPY = 1;
}
