// Stand-in for the host's management exception.
package weblogic.management.utils;

public class CreateException extends Exception {
	public CreateException(String msg) {
		super(msg);
	}

	public CreateException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
