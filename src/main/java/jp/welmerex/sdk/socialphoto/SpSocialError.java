package jp.welmerex.sdk.socialphoto;

/**
 * {@link jp.welmerex.sdk.socialphoto.SpSocialError} enumerator defines types of available errors returned by delegates.
 * <br>
 * Errors returning from delegates or listeners will be this types. You should not assume that all errors included in this enumerator.
 */
public enum SpSocialError {
	/**
	 * No error. Success/OK.
	 */
	SpSocialErrorOK,
	/**
	 * Unknown error.
	 */
	SpSocialErrorUnknown,
	/**
	 * A generic network connection error.
	 */
	SpSocialErrorNetworkConnection,
	/**
	 * A required property of your SpSocialAccount instance do not have a value.
	 */
	SpSocialErrorAccountMissingRequiredProperty,
	/**
	 * Can not authenticate account information which is required by the operation.
	 */
	SpSocialErrorAccountAuthenticationFailed,
	/**
	 * This account type is not supported by {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStore}.
	 */
	SpSocialErrorAccountTypeInvalid,
	/**
	 * A same account already exists in the store.
	 */
	SpSocialErrorAccountAlreadyExists,
	/**
	 * Can not find the account in the store.
	 */
	SpSocialErrorAccountNotFound,
	/**
	 * You are not granted social media access permission for this operation.
	 */
	SpSocialErrorPermissionDenied,
	/**
	 * An error is occurred during authorization.
	 */
	SpSocialErrorAccessInfoInvalid,
	/**
	 * This application has not been granted reading social media session permission. Please ask for the permession before you use.
	 */
	SpSocialErrorClientPermissionDenied,
	/**
	 * The access to your social media session has been denied.
	 */
	SpSocialErrorAccessDeniedByProtectionPolicy,
	/**
	 * Can not find cradential information in the store.
	 */
	SpSocialErrorCredentialNotFound,
	/**
	 * An error is occurred that makes it failed to receive the credential information.
	 */
	SpSocialErrorFetchCredentialFailed,
	/**
	 * An error is occurred that makes it failed to store the credential information.
	 */
	SpSocialErrorStoreCredentialFailed,
	/**
	 * An error is occurred that makes it failed to remove the credential information from the store.
	 */
	SpSocialErrorRemoveCredentialFailed,
	/**
	 * updating account does not already exist within database
	 */
	SpSocialErrorUpdatingNonexistentAccount,
	/**
	 * The client request for account access does not use a valid category identifier.
	 */
	SpSocialErrorInvalidClientPackageName,
	/**
	 * An error is occurred that makes it failed to store the access token into storage.
	 */
	SpSocialErrorSaveAccessTokenFailed,
	/**
	 * An error is occurred during authorization. 
	 * Please retry the operation.
	 */
	SpSocialErrorAuthenticationFailedRetryAgain
}
