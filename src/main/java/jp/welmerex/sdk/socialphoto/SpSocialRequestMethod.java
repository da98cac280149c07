package jp.welmerex.sdk.socialphoto;

/**
 * リクエストのメソッドを定義するための列挙型です。
 */
public enum SpSocialRequestMethod {
	/**
	 * GETメソッドを表す値です。
	 */
	SpSocialRequestMethodGET,
	
	/**
	 * POSTメソッドを表す値です。
	 */
	SpSocialRequestMethodPOST,

	/**
	 * DELETEメソッドを表す値です。
	 */
	SpSocialRequestMethodDELETE,
	
	/**
	 * PUTメソッドを表す値です。
	 */
	SpSocialRequestMethodPUT,
}
