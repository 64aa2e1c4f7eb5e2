package weblogic.security.providers.authentication;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Maps a distinguished name to the value of one of its attributes, cut at the delimiter: with
 * attribute type "E" and delimiter "@", "E=alice@example.com,CN=Alice" gives "alice".
 */
public class DefaultUserNameMapperImpl implements UserNameMapper {
	/** Attribute types printed by their OID otherwise. */
	private static final Map<String, String> KEYWORDS = new HashMap<String, String>();
	static {
		KEYWORDS.put("1.2.840.113549.1.9.1", "E");
	}

	private final String attributeType;
	private final String delimiter;

	public DefaultUserNameMapperImpl(String attributeType, String delimiter) {
		this.attributeType = attributeType;
		this.delimiter = delimiter;
	}

	public String mapCertificateToUserName(X509Certificate[] certs, boolean ssl) {
		if (certs == null || certs.length == 0) {
			return null;
		}
		return map(certs[0].getSubjectX500Principal());
	}

	public String mapDistinguishedNameToUserName(byte[] distinguishedName) {
		return map(new X500Principal(distinguishedName));
	}

	/**
	 * The value of the most specific attribute of the configured type, up to the first delimiter;
	 * null when the name has no such attribute.
	 */
	private String map(X500Principal principal) {
		List<Rdn> rdns;
		try {
			rdns = new LdapName(principal.getName(X500Principal.RFC2253, KEYWORDS)).getRdns();
		} catch (InvalidNameException e) {
			return null;
		}
		for (int i = rdns.size() - 1; i >= 0; i--) {
			Rdn rdn = rdns.get(i);
			if (rdn.getType().equalsIgnoreCase(attributeType)) {
				String value = rdn.getValue().toString();
				int cut = (delimiter == null || delimiter.length() == 0) ? -1 : value.indexOf(delimiter);
				return cut < 0 ? value : value.substring(0, cut);
			}
		}
		return null;
	}
}
