// Stand-in for the host's management exception.
package weblogic.management.utils;

/**
 * The wrapped throwable is returned by getNested and getCause.
 */
public class NotFoundException extends Exception {
	private final Throwable nested;

	public NotFoundException(String msg) {
		super(msg);
		this.nested = null;
	}

	public NotFoundException(Throwable nested) {
		super(nested == null ? null : nested.getMessage(), nested);
		this.nested = nested;
	}

	public Throwable getNested() {
		return nested;
	}
}
