package jp.welmerex.sdk.socialphoto;

/**
 * {@link jp.welmerex.sdk.socialphoto.SpSocialAccountCredential} represents basic information to authenticate an {@link jp.welmerex.sdk.socialphoto.SpSocialAccount} instance
 * <p>
 * In most case, it contains {@link #_accountID} and {@link #_accessToken} and {@link #_accessTokenSecret}.
 */

public class SpSocialAccountCredential {
	
	/**
	 * All three fields start null. The setters store values as given, with no checks.
	 */
	private String _accountID;
	private String _accessToken;
	/**
	 * Holds OAuth secret material, so keep it out of logs.
	 */
	private String _accessTokenSecret;
	
	/**
	 * Get user's account ID which is related to this credential
	 * @return accountID.
	 */
	public String getAccountID() {
		return _accountID;
	}
	/**
	 * Set Account ID for this credential.
	 * @param accountID
	 */
	public void setAccountID(String accountID) {
		_accountID = accountID;
	}
	/**
	 * Get OAuth Access Token for this credential.
	 * @return accessToken
	 */
	public String getAccessToken() {
		return _accessToken;
	}
	/**
	 * Set OAuth Access Token for this credential.
	 * @param accessToken
	 */
	public void setAccessToken(String accessToken) {
		_accessToken = accessToken;
	}
	/**
	 * Get OAuth Access Token Secret for this credential.
	 * @return OAuth Token Secret.
	 */
	public String getAccessTokenSecret() {
		return _accessTokenSecret;
	}
	/**
	 * Set OAuth Access Token Secret for this credential.
	 * @param accessTokenSecret
	 */
	public void setAccessTokenSecret(String accessTokenSecret) {
		_accessTokenSecret = accessTokenSecret;
	}
}
