// Stand-in for the host's provider start-up failure.
package weblogic.security.spi;

public class ProviderInitializationException extends RuntimeException {
	public ProviderInitializationException(String msg) {
		super(msg);
	}
}
