/*
 * Signals a problem with received data, carrying one of the codes below or SpError.UNKNOWN; every
 * constructor forwards to the matching SpError constructor. The artist list loader raises it with
 * EMPTY when a request completes with a null result.
 */
package jp.welmerex.sdk;

//*********************************************************************************************************************
//
// Data error.
//
//*********************************************************************************************************************
public class SpDataError extends SpError {

	private static final long serialVersionUID = 6591100956008614522L;
	
	/**
	 * Data is empty.
	 */
	public static final int EMPTY			= 0x30001;
	
	/**
	 * Data is invalid.
	 */
	public static final int INVALID		= 0x30002;
	
	/**
	 * Lyrics data is invalid.
	 */
	public static final int INVALID_LYRICS		= 0x30003;

	
	/**
	 * No message and code UNKNOWN, so getMessage returns "null[-1]".
	 */
	public SpDataError() {
		super();
	}
	
	public SpDataError(int code) {
		super(code);
	}
	
	public SpDataError(String msg) {
		super(msg);
	}
	
	public SpDataError(String msg, int code) {
		super(msg, code);
	}
	
	public SpDataError(Throwable e) {
		super(e);
	}
	
	public SpDataError(Throwable e, int code) {
		super(e, code);
	}
	
	public SpDataError(String msg, Throwable e) {
		super(msg, e);
	}

	public SpDataError(String msg, Throwable e, int code) {
		super(msg, e, code);
	}

}
