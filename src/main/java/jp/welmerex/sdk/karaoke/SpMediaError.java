/*
 * Exception that carries an integer error code for karaoke playback, recording, encoding and track
 * lookup failures, grouped by numeric range. Callers read the code back through getCode. The
 * message is either supplied by the caller or, with the code-only constructor, looked up from a
 * fixed table.
 */
package jp.welmerex.sdk.karaoke;

/**
 * カラオケ操作で発生したエラー情報を格納するためのクラス
 */
public class SpMediaError extends Exception {
	/**
	 * 不明なエラーが発生したことを示します.
	 */
	public static final int UNKNOWN								=	-1;


	//	エラーコード 10000〜 : 初期化エラー
	/**
	 * 処理をキャンセルしたことを示します.
	 */
	public static final int CANCELED							=	-2;
	/**
	 * 再生エンジンの初期化に失敗したことを示します。
	 */
	public static final int AUDIO_ENGINE_INITIALIZATION_FAILED	=	10000;
	/**
	 * 再生可能なサンプリングレートがないことを示します.
	 */
	public static final int ILLEGAL_SAMPLING_RATE				=	10001;
	/**
	 * オーディオ再生に適切なバッファサイズではないことを示します。
	 */
	public static final int ILLEGAL_BUFFER_SAMPLES				=	10002;

	//	エラーコード 20000〜 : 再生エラー
	/**
	 * メディアトラックが無効であることを示します.
	 */
	public static final int ILLEGAL_MEDIA_TRACK					=	20000;
	/**
	 * デコードに失敗したことを示します.
	 */
	public static final int DECODE_FAILED						=	20001;


	//	エラーコード 30000〜 : 録音エラー
	/**
	 * write-in処理に失敗したことを示します.
	 */
	public static final int RECORDER_WRITE_FAILED				=	30000;
	/**
	 * seek処理に失敗したことを示します.
	 */
	public static final int RECORDER_SEEK_FAILED				=	30001;


	// エラーコード 31000〜	:	エンコーダエラー
	/**
	 * 読み込みに失敗したことを示します.
	 */
	public static final int RECORDER_READ_FAILED				=	31000;
	/**
	 * エンコードがサポートされていないことを示します.
	 */
	public static final int RECORDER_ENCODE_NOT_SUPPORTED		=	31001;


	//	エラーコード 50000〜 : カラオケ音源クエリエラー
	/**
	 * メディアトラクの生成に失敗したことを示します.
	 */
	public static final int MEDIA_TRACK_CREATION_FAILED			=	50000;
	/**
	 * カラオケトラックのクエリに使用するメタデータがトラック内に含まれていないことを示します.
	 */
	public static final int MEDIA_TRACK_WITH_NO_METADATA		= 	50001;

	private static final long serialVersionUID = -8332616647091176718L;

	/**
	 * Package-private and set by every constructor, so getCode always returns the value passed at
	 * construction.
	 */
	int				code;


	public int getCode() {
		return this.code;
	}

	/**
	 * For example, new SpMediaError(ILLEGAL_MEDIA_TRACK) gets the unregistered-or-undecodable song
	 * text, and getCode returns 20000.
	 */
	public SpMediaError(final int code) {
		super(messageWithCode(code));
		this.code= code;
	}

	public SpMediaError(final String message, final int code) {
		super(message);
		this.code= code;
	}

	/**
	 * Exception(Throwable) takes its message from the cause's toString, so the message here
	 * reflects the wrapped error.
	 */
	public SpMediaError(final Throwable throwable, final int code) {
		super(throwable);

		this.code= code;
	}

	public SpMediaError(final String message, final Throwable throwable, final int code) {
		super(message, throwable);
		this.code= code;
	}

	/**
	 * Only seven codes have their own text. ILLEGAL_SAMPLING_RATE, ILLEGAL_BUFFER_SAMPLES,
	 * DECODE_FAILED, RECORDER_READ_FAILED, RECORDER_ENCODE_NOT_SUPPORTED and UNKNOWN all reach the
	 * default. For example, code 10001 yields "Unknown error occurred." while still keeping 10001
	 * as its code.
	 */
	private static String messageWithCode(final int code) {
		switch (code) {
		case CANCELED:
			return "Cancelled.";
		case AUDIO_ENGINE_INITIALIZATION_FAILED:			//	エンジンの初期化に失敗したことを示します。
			return "Audio engine initialization failed.";
		case ILLEGAL_MEDIA_TRACK:							//	メディアトラックが無効であることを示します.
			return "The song file is not registered or decoding is impossible (it is [ whether the file has broken and ] a protection-of-copyrights musical piece).";
		case RECORDER_WRITE_FAILED:							//	ライトインできなかったことを示します.
			return "The recorder failed in write-in operation.";
		case RECORDER_SEEK_FAILED:							//	シークに失敗したことを示します.
			return "The recorder failed in seeking operation.";
		case MEDIA_TRACK_CREATION_FAILED:					//	メディアトラクの生成に失敗したことを示します.
			return "Media Track creation failed.";
		case MEDIA_TRACK_WITH_NO_METADATA:					//	カラオケトラックのクエリに使用するメタデータがトラック内に含まれていないことを示します.
			return "A Track is not including Metadata for query Karaoke tracks.";
		default:
			return "Unknown error occurred.";
		}
	}
}
