/*
 * Holds an account type's identifier and its description and returns them through the
 * SpSocialAccountType getters. The constructor fills both fields from the same identifier, so the
 * description equals the identifier until setAccountTypeDescription replaces it.
 */
package jp.welmerex.sdk.socialphoto.internal;

import jp.welmerex.sdk.socialphoto.SpSocialAccountType;

public final class SpSocialAccountType_ extends SpSocialAccountType {
	
	private String _accountTypeDescription;
	private String _identifier;

	public SpSocialAccountType_(String identifier){
		_identifier = identifier;
		setAccountTypeDescription(identifier);
	}

	@Override
	public String getAccountTypeDescription() {
		return _accountTypeDescription;
	}
	
	public void setAccountTypeDescription(String accountTypeDescription) {
		this._accountTypeDescription = accountTypeDescription;
	}

	@Override
	public String getIdentifier() {
		return _identifier;
	}
	
	public void setIdentifier(String identifier) {
		this._identifier = identifier;
	}
	
}
