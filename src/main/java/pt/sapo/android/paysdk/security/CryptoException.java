package pt.sapo.android.paysdk.security;

/**
 * Any failure of a SecurityUtils operation, with the underlying cause when there is one.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
