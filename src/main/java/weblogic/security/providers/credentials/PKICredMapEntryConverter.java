package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.store.data.PKIResourceMap;
import com.bea.common.store.bootstrap.Entry;
import com.bea.common.store.bootstrap.EntryConverter;

import java.util.Base64;

/**
 * Turns a PKI credential mapper template entry into the realm's stored mapping. The entry's attributes
 * are resource, principal, isUser (true or false), credAction (optional), credType, keystoreAlias and
 * keystoreAliasPassword (clear text, for key pairs); the password is stored encrypted.
 */
public class PKICredMapEntryConverter implements EntryConverter {
	static final String PASSWORD = "keystoreAliasPassword", ENCRYPTED = "{enc}";

	private final LoggerSpi log;
	private final LegacyEncryptorSpi encryptor;

	public PKICredMapEntryConverter(LoggerSpi log, LegacyEncryptorSpi encryptor) {
		this.log = log;
		this.encryptor = encryptor;
	}

	public Object convert(Entry entry, String domainName, String realmName) {
		if (log.isDebugEnabled()) {
			log.debug("converting " + entry.getDn() + " for realm " + realmName + ", domain " + domainName);
		}
		return new PKIResourceMap(realmName, entry.get("resource"), entry.get("principal"),
			!"false".equalsIgnoreCase(entry.get("isUser")), entry.get("credAction"), entry.get("credType"),
			entry.get("keystoreAlias"), encrypt(entry.get(PASSWORD)));
	}

	/** The stored form of a password attribute value; null stays null. */
	byte[] encrypt(String password) {
		return password == null ? null : encryptor.encryptBytes(password.getBytes());
	}

	/**
	 * The converter for an exported file: an alias password exported encrypted ("{enc}" and base64) is
	 * stored as it is, one in clear text is encrypted.
	 */
	public EntryConverter entryConverterForImport() {
		return new PKICredMapEntryConverter(log, encryptor) {
			byte[] encrypt(String password) {
				return password != null && password.startsWith(ENCRYPTED)
					? Base64.getDecoder().decode(password.substring(ENCRYPTED.length()))
					: super.encrypt(password);
			}
		};
	}

	/** The export entry of a stored mapping, its alias password in clear text or encrypted. */
	public Entry convert(PKIResourceMap map, boolean clearTextPasswords) {
		Entry entry = new Entry("cn=" + map.getPrincipalName() + "+keystoreAlias=" + map.getKeystoreAlias());
		entry.put("resource", map.getResourceId());
		entry.put("principal", map.getPrincipalName());
		entry.put("isUser", String.valueOf(map.isUser()));
		if (map.getCredAction() != null) {
			entry.put("credAction", map.getCredAction());
		}
		entry.put("credType", map.getCredType());
		entry.put("keystoreAlias", map.getKeystoreAlias());
		byte[] password = map.getAliasPasswordEncrypted();
		if (password != null) {
			entry.put(PASSWORD, clearTextPasswords ? new String(encryptor.decryptBytes(password))
				: ENCRYPTED + Base64.getEncoder().encodeToString(password));
		}
		return entry;
	}
}
