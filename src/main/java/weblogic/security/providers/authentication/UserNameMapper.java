package weblogic.security.providers.authentication;

import java.security.cert.X509Certificate;

import weblogic.security.spi.IdentityAssertionException;

/**
 * Maps a client's certificate chain or distinguished name to a user name. A configured
 * implementation needs a public no-argument constructor.
 */
public interface UserNameMapper {
	/**
	 * The user name for the chain (its first certificate), or null when there is none.
	 */
	String mapCertificateToUserName(X509Certificate[] certs, boolean ssl) throws IdentityAssertionException;

	/**
	 * The user name for a distinguished name in its DER form, or null when there is none.
	 */
	String mapDistinguishedNameToUserName(byte[] distinguishedName) throws IdentityAssertionException;
}
