// Stand-in for the host's unchecked exception carrying its cause.
package weblogic.utils;

public class NestedRuntimeException extends RuntimeException {
	public NestedRuntimeException(String message, Throwable nested) {
		super(message, nested);
	}
}
