package weblogic.security.providers.authentication.shared;

/**
 * Thrown when a user name matches more than one row.
 */
public class NotUniqueException extends Exception {
	public NotUniqueException(String msg) {
		super(msg);
	}
}
