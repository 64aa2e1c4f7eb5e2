// Stand-in for the host's management exception.
package weblogic.management.utils;

/**
 * Wrapping a throwable sets it as getNested and getCause.
 */
public class InvalidParameterException extends Exception {
	private final Throwable nested;

	public InvalidParameterException(String msg) {
		super(msg);
		this.nested = null;
	}

	public InvalidParameterException(Throwable nested) {
		super(nested == null ? null : nested.getMessage(), nested);
		this.nested = nested;
	}

	public Throwable getNested() {
		return nested;
	}
}
