/*
 * Names the two HTTP methods execute supports and tells it whether each sends its parameters in
 * the request body.
 */
package jp.welmerex.sdk;

//*********************************************************************************************************************
//
// HTTP methods.
//
//*********************************************************************************************************************
enum SpHttpMethod {
	
	GET		("GET"),
	POST		("POST");

	private String method;

	private SpHttpMethod(String method) {
		this.method = method;
	}
	
	/**
	 * True only for POST; GET carries parameters in the query string. The default branch throws
	 * for any constant not listed.
	 */
	public boolean doOutput() {
		switch (this) {
		case GET:
			return false;
		case POST:
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}
	
	public String getMethod() {
		return method;
	}

}
