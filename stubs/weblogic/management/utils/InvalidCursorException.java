// Stand-in for the host's management exception.
package weblogic.management.utils;

/**
 * A wrapped throwable is both getNested and getCause.
 */
public class InvalidCursorException extends Exception {
	private final Throwable nested;

	public InvalidCursorException(String msg) {
		super(msg);
		this.nested = null;
	}

	public InvalidCursorException(Throwable nested) {
		super(nested == null ? null : nested.getMessage(), nested);
		this.nested = nested;
	}

	public Throwable getNested() {
		return nested;
	}
}
