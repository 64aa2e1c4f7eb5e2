// Stand-in for the host's management exception that collects the errors of several items.
package weblogic.management.utils;

import java.util.List;

public class ErrorCollectionException extends Exception {
	private final List<Throwable> exceptions;

	public ErrorCollectionException(String msg, List<Throwable> exceptions) {
		super(msg + ": " + exceptions);
		this.exceptions = exceptions;
	}

	public List<Throwable> getExceptions() {
		return exceptions;
	}
}
