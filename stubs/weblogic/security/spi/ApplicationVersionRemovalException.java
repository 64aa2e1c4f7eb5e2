// Stand-in for the host's application version exception.
package weblogic.security.spi;

public class ApplicationVersionRemovalException extends Exception {
	public ApplicationVersionRemovalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
