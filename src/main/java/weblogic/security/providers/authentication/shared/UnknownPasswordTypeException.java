package weblogic.security.providers.authentication.shared;

/**
 * Thrown when a stored password names a hash algorithm that is not known.
 */
public class UnknownPasswordTypeException extends Exception {
	public UnknownPasswordTypeException(String msg) {
		super(msg);
	}
}
