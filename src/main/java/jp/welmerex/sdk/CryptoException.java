package jp.welmerex.sdk;

/**
 * Checked exception visible only inside this package.
 */
class CryptoException extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 710209205257127850L;

	/**
	 * Constructs new exception.
	 *
	 */
    public CryptoException()
    {
        super();
    }

    /**
     * Constructs new exception with provided detail message.
     *
     * @param message
     */
    public CryptoException(String message)
    {
        super(message);
    }

    /**
     * Constructs new exception with provided detail message and the underlying cause.
     *
     * @param message
     * @param cause
     */
    public CryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
