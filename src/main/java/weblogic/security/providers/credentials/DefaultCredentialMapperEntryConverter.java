/*
 * Builds one stored user/password mapping from one bootstrap template entry, encrypting the remote
 * password with the encryptor given at construction.
 */
package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.store.data.PasswordCredentialMap;
import com.bea.common.store.bootstrap.Entry;
import com.bea.common.store.bootstrap.EntryConverter;

/**
 * Turns a credential mapper template entry (attributes resource, user, remoteUser, remotePassword in
 * clear text) into the realm's stored mapping, with the remote password encrypted.
 */
public class DefaultCredentialMapperEntryConverter implements EntryConverter {
	private final String domainName, realmName;
	private final LoggerSpi log;
	private final LegacyEncryptorSpi encryptor;

	public DefaultCredentialMapperEntryConverter(String domainName, String realmName, LoggerSpi log,
			LegacyEncryptorSpi encryptor) {
		this.domainName = domainName;
		this.realmName = realmName;
		this.log = log;
		this.encryptor = encryptor;
	}

	/**
	 * The realm and domain arguments are not used; the mapping and the debug line take the values
	 * fixed in the constructor, so one converter instance serves one realm.
	 */
	public Object convert(Entry entry, String domainName, String realmName) {
		if (log.isDebugEnabled()) {
			log.debug("converting " + entry.getDn() + " for realm " + this.realmName + ", domain " + this.domainName);
		}
		// Only the encrypted bytes of remotePassword reach the stored map, so the entry must carry
		// that attribute.
		return new PasswordCredentialMap(this.realmName, entry.get("resource"), entry.get("user"),
			entry.get("remoteUser"), encryptor.encryptBytes(entry.get("remotePassword").getBytes()));
	}
}
