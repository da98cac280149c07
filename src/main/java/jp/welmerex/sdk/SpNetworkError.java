/*
 * Network-level exception for HTTP communication. It adds three error ids (I/O, malformed URL, bad
 * response) for the id-taking constructors. Every constructor only forwards its message, cause and
 * id to SpError.
 */
package jp.welmerex.sdk;

/**
 * ネットワークエラー用例外クラスです.
 * 
 * <p>
 * HTTP 通信中におけるネットワークエラーに関する例外情報を保持します。
 * </p>
 * 
 */
public class SpNetworkError extends SpError {

	/** ID指定 - IO エラーを示します. */
	public static final int IO = 65537;

	/** ID指定 - URL 形式エラーを示します. */
	public static final int MALFORMED_URL = 65538;

	/** ID指定 - レスポンス不正エラー（コンテンツが無いなど）を示します. */
	public static final int RESPONSE = 65539;

	/** シリアルバージョンIDです. */
	private static final long serialVersionUID = -5431869530343928172L;

	public SpNetworkError() {
		super();
	}

	/**
	 * Pass one of IO, MALFORMED_URL or RESPONSE so handlers can tell the failure kinds apart.
	 */
	public SpNetworkError(int id) {
		super(id);
	}

	public SpNetworkError(String detailMessage) {
		super(detailMessage);
	}

	public SpNetworkError(String detailMessage, int id) {
		super(detailMessage, id);
	}

	public SpNetworkError(Throwable throwable) {
		super(throwable);
	}

	public SpNetworkError(Throwable throwable, int id) {
		super(throwable, id);
	}

	public SpNetworkError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SpNetworkError(String detailMessage, Throwable throwable, int id) {
		super(detailMessage, throwable, id);
	}

}
