// Stand-in for the host's management exception.
package weblogic.management.utils;

/**
 * getNested and getCause both give the wrapped throwable.
 */
public class AlreadyExistsException extends Exception {
	private final Throwable nested;

	public AlreadyExistsException(String msg) {
		super(msg);
		this.nested = null;
	}

	public AlreadyExistsException(Throwable nested) {
		super(nested == null ? null : nested.getMessage(), nested);
		this.nested = nested;
	}

	public Throwable getNested() {
		return nested;
	}
}
