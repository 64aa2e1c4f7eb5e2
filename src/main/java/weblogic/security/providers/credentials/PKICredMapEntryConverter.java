package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.store.data.PKIResourceMap;
import com.bea.common.store.bootstrap.Entry;
import com.bea.common.store.bootstrap.EntryConverter;

/**
 * Turns a PKI credential mapper template entry into the realm's stored mapping. The entry's attributes
 * are resource, principal, isUser (true or false), credAction (optional), credType, keystoreAlias and
 * keystoreAliasPassword (clear text, for key pairs); the password is stored encrypted.
 */
public class PKICredMapEntryConverter implements EntryConverter {
	static final String PASSWORD = "keystoreAliasPassword";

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
}
