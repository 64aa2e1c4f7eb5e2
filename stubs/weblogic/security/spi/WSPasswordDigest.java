// Stand-in for the host's SPI through which its WS-Security layer asks an authenticator for
// password digests and derived keys of a user.
package weblogic.security.spi;

public interface WSPasswordDigest {
	byte[] getPasswordDigest(String userName, byte[] nonce, String created) throws DigestNotAvailableException;

	byte[] getDerivedKey(String userName, byte[] salt, int iterations) throws DigestNotAvailableException;
}
