package weblogic.security.providers.authentication;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Matches a certificate against a certificate value stored in the directory.
 */
public class CertificateValidatorImpl {

	/**
	 * True when the stored value (the DER encoding of a certificate) is this certificate.
	 */
	public static boolean validate(X509Certificate cert, byte[] storedValue) throws CertificateEncodingException {
		return Arrays.equals(cert.getEncoded(), storedValue);
	}
}
