package jp.welmerex.sdk.socialphoto;

/**
 * {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStoreFinishAccessListener} specifies the methods that your class should implement to handle events during granting access to selected acccount progress is over.
 */
public interface SpSocialAccountStoreFinishAccessListener {
	/**
	 * Handler of the access completed.
	 * @param accountStore account store instance.
	 * @param identifier identifier of selected account.
	 * @param granted Granted or not.
	 * @param error Error in the progress.
	 */
	public void onCompletion (SpSocialAccountStore accountStore, String identifier, boolean granted, SpSocialError error);
}
