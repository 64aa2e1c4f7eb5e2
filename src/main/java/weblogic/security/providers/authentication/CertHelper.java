package weblogic.security.providers.authentication;

import java.security.cert.X509Certificate;

import netscape.ldap.util.DN;
import netscape.ldap.util.RDN;

/**
 * Reads the attributes of a certificate's subject DN. Values are given as they stand in the
 * subject's string form, where one holding special characters is enclosed in double quotes.
 */
public class CertHelper {

	private final DN subject;

	public CertHelper(X509Certificate cert) {
		this.subject = new DN(cert.getSubjectX500Principal().toString());
	}

	/**
	 * The value of the first subject attribute of that name (ignoring case), or null when the
	 * subject has none.
	 */
	public String getValue(String attributeName) {
		for (Object o : subject.getRDNs()) {
			RDN rdn = (RDN) o;
			if (rdn.getType().equalsIgnoreCase(attributeName)) {
				return rdn.getValue();
			}
		}
		return null;
	}
}
