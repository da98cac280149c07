package jp.welmerex.sdk.socialphoto;

/**
 * {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStatus} enumerator defines actual status of a {@link jp.welmerex.sdk.socialphoto.SpSocialAccount} instance.
 */

public enum SpSocialAccountStatus {
	/**
	* Unknown status of an instance of {@link jp.welmerex.sdk.socialphoto.SpSocialAccount}
	*/
	SpSocialAccountStatusUnknown,
	/**
	 * indicates which this user has signed in to related web-server already.
	 */
	SpSocialAccountStatusSignedIn,
	/**
	 * indicates the user has logged out already.
	 */
	SpSocialAccountStatusSignedOut,
	/**
	 * indicates the credential in this account has already invalid.
	 * <br>
	 * You may have to let user sign-in again.
	 */
	SpSocialAccountStatusInvalid
}
