// Stand-in for the host's identity assertion failure.
package weblogic.security.spi;

public class IdentityAssertionException extends Exception {
	public IdentityAssertionException(String message) {
		super(message);
	}
}
