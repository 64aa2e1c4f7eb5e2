// Stand-in for the host's application version exception.
package weblogic.security.spi;

public class ApplicationVersionCreationException extends Exception {
	public ApplicationVersionCreationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
