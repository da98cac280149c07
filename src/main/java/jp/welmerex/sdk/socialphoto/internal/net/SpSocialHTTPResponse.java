package jp.welmerex.sdk.socialphoto.internal.net;

/**
 * Status and body of one HTTP request. A request that failed before any reply has the status
 * {@link #STATUS_NO_RESPONSE} and an empty body.
 */
public final class SpSocialHTTPResponse {

	/** Status of a request that got no HTTP reply (connection, timeout or I/O failure). */
	public static final int STATUS_NO_RESPONSE = -1;

	private final int statusCode;
	private final String data;

	SpSocialHTTPResponse(int statusCode, String data) {
		this.statusCode = statusCode;
		this.data = data;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the whole body as UTF-8 text
	 */
	public String getData() {
		return data;
	}
}
