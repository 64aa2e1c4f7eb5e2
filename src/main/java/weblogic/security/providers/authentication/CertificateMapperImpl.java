package weblogic.security.providers.authentication;

import java.security.cert.X509Certificate;

import netscape.ldap.util.DN;
import netscape.ldap.util.RDN;

/**
 * Makes the user search base DN from a certificate mapping: a DN whose RDN values may name a
 * subject attribute of the certificate as CERT_SUBJECT + attribute. For example, with the
 * mapping "ou=subject.ou,dc=example,dc=com", a certificate of subject "CN=carol, OU=people"
 * gives "ou=people,dc=example,dc=com". The other RDNs are kept as they are.
 */
public class CertificateMapperImpl {

	/** Prefix of a value that is taken from the certificate's subject. */
	public static final String CERT_SUBJECT = "subject.";

	private final String userBaseDN;

	public CertificateMapperImpl(String certificateMapping, X509Certificate cert) {
		CertHelper certHelper = new CertHelper(cert);
		StringBuffer dn = new StringBuffer();
		for (Object o : new DN(certificateMapping).getRDNs()) {
			RDN rdn = (RDN) o;
			if (dn.length() > 0) {
				dn.append(',');
			}
			if (rdn.getValue().startsWith(CERT_SUBJECT)) {
				dn.append(rdn.getType()).append('=')
						.append(certHelper.getValue(rdn.getValue().substring(CERT_SUBJECT.length())));
			} else {
				dn.append(rdn.toString());
			}
		}
		this.userBaseDN = dn.toString();
	}

	public String getUserBaseDN() {
		return userBaseDN;
	}
}
