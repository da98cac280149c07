/*
 * A mutable SpSocialAccount whose status, username and credential are plain fields returned by the
 * overridden getters. The account type is handed to the superclass constructor and is not stored
 * here. Each getter returns null until its setter has run, so code that builds an account must
 * fill the fields through the setters before handing it out.
 */
package jp.welmerex.sdk.socialphoto.internal;

import jp.welmerex.sdk.socialphoto.SpSocialAccount;
import jp.welmerex.sdk.socialphoto.SpSocialAccountCredential;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStatus;
import jp.welmerex.sdk.socialphoto.SpSocialAccountType;

/**
 * SNS等のアカウントを表すクラスです。
 */
public final class SpSocialAccount_ extends SpSocialAccount {
	
	private SpSocialAccountStatus _accountStatus;
	
	private String _username;
	
	private SpSocialAccountCredential _credential;

	public SpSocialAccount_(SpSocialAccountType accountType) {
		super(accountType);
	}

	@Override
	public SpSocialAccountStatus getAccountStatus() {
		return _accountStatus;
	}
	
	public void setAccountStatus(SpSocialAccountStatus accountStatus) {
		this._accountStatus = accountStatus;
	}

	@Override
	public String getUsername() {
		return _username;
	}
	
	public void setUsername(String username) {
		this._username = username;
	}

	@Override
	public SpSocialAccountCredential getCredential() {
		return _credential;
	}
	
	public void setCredential(SpSocialAccountCredential credential) {
		this._credential = credential;
	}

}
