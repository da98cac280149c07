/*
 * Base checked exception that pairs the usual message and cause with a public integer code, which
 * falls back to UNKNOWN when a constructor takes none. getMessage appends that code in brackets,
 * so new SpError("timeout", 7).getMessage() returns "timeout[7]".
 */
package jp.welmerex.sdk;

//*********************************************************************************************************************
//
// Base class that generates errors.
//
//*********************************************************************************************************************
public class SpError extends Exception {

	private static final long serialVersionUID = -1447063197869514155L;

	/*
	 * Unknown error
	 */
	public static final int UNKNOWN    = -1;
	
	
	/**
	 * Public and mutable; getMessage reads whatever value it holds at call time.
	 */
	public int code;


	public SpError() {
		code = UNKNOWN;
	}
	
	/**
	 * No message is stored, so for code 5 getMessage returns "null[5]".
	 */
	public SpError(int code) {
		this.code = code;
	}
	
	public SpError(String msg) {
		this(msg, UNKNOWN);
	}
	
	public SpError(String msg, int code) {
		super(msg);
		this.code = code;
	}
	
	public SpError(Throwable e) {
		this(e, UNKNOWN);
	}
	
	public SpError(Throwable e, int code) {
		super(e);
		this.code = code;
	}
	
	public SpError(String msg, Throwable e) {
		this(msg, e, UNKNOWN);
	}

	public SpError(String msg, Throwable e, int code) {
		super(msg, e);
		this.code = code;
	}

	@Override 
	public String getMessage() {
		return super.getMessage() + "[" + code + "]";
	}

}
