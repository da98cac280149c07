package jp.welmerex.sdk.socialphoto;

/**
 * This class is designed to represent types of "cloud service".
 * <p>
 * Please use the subclass instance instead of this.
 */
public abstract class SpSocialAccountType {
	
	/**
	 * Identifier of Flickr cloud service.
	 */
	public static final String SpSocialAccountTypeIdentifierFlickr = "Flickr";
	/**
	 * Identifier of Picasa cloud service.
	 */
	public static final String SpSocialAccountTypeIdentifierPicasa = "Picasa";
	
	/**
	 * Get the identifier of cloud service. you may need it for accessing to {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStore} class.
	 * @return identifier of cloud service.
	 */
	abstract public String getIdentifier ();
	
	/**
	 * Get description of cloud service.
	 * @return description string
	 */
	abstract public String getAccountTypeDescription ();
}
