// Stand-in for the host's SPI exception: no password digest can be given for the user.
package weblogic.security.spi;

public class DigestNotAvailableException extends Exception {
	public DigestNotAvailableException(String msg) {
		super(msg);
	}
}
