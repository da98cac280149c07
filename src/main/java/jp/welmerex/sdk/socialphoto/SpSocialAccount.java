package jp.welmerex.sdk.socialphoto;

/**
 * {@link jp.welmerex.sdk.socialphoto.SpSocialAccount} represents a user account instance of a specific service.
 * <p>
 * You should get these instances from {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStore} class.
 */
public abstract class SpSocialAccount {

	/**
	 * Fixed at construction. getIdentifier and getAccountDescription delegate to it, so a null
	 * type makes both throw NullPointerException.
	 */
	private SpSocialAccountType _accountType;
	
	/**
	 * Constructor of {@link jp.welmerex.sdk.socialphoto.SpSocialAccount} class.
	 * <br>
	 * It's designed for internal use. You should not use it directly.
	 * @param accountType {@link jp.welmerex.sdk.socialphoto.SpSocialAccountType} instance.
	 * @see jp.welmerex.sdk.socialphoto.SpSocialAccountType
	 */
	public SpSocialAccount (SpSocialAccountType accountType) {
		_accountType = accountType;
	}
	
	/**
	 * Get the identifier for type of this account.
	 * @return Identifier
	 */
	public String getIdentifier () {
		// SpSocialRequest compares this against the SpSocialAccountTypeIdentifier constants to
		// choose the service, so it must match one of them exactly.
		return _accountType.getIdentifier();
	}
	
	/**
	 * Get the type description of this account.
	 * @return description of this account.
	 */
	public String getAccountDescription () {
		return _accountType.getAccountTypeDescription();
	}
	
	/**
	 * Get the service type instance of this account.
	 * <p>
	 * This method returns a subclass instance of {@link jp.welmerex.sdk.socialphoto.SpSocialAccountType}.
	 * @return {@link jp.welmerex.sdk.socialphoto.SpSocialAccountType} instance of this account.
	 */
	public SpSocialAccountType getAccountType () {
		return _accountType;
	}
	
	/**
	 * Get status of this account.
	 * <p>
	 * This method returns a {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStatus} enumerator.
	 * @see jp.welmerex.sdk.socialphoto.SpSocialAccountStatus
	 * @return {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStatus}
	 */
	public abstract SpSocialAccountStatus getAccountStatus ();
	
	/**
	 * Get credential information of this account. 
	 * <p>
	 * In most case, it contains OAuth and userID information.
	 * <br>
	 * That's why we do not recommend you to use this method in your application unless you really need to. But sometimes you may have to use it. 
	 * For example, If you want to use accounts in your own communion framework. 
	 * @return {@link jp.welmerex.sdk.socialphoto.SpSocialAccountCredential} instance. If credentials existed in system. If not, this method returns null.
	 */
	public abstract SpSocialAccountCredential getCredential ();
	
	/**
	 * Get username of this account.
	 * @return username
	 */
	public abstract String getUsername();
}
