// Stand-in for the host's application version exception.
package weblogic.security.spi;

public class ApplicationRemovalException extends Exception {
	public ApplicationRemovalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
