/*
 * Looks up, copies and removes the user/password mappings of one realm. Every operation starts
 * from getMaps, which loads all PasswordCredentialMap objects from the store and keeps those of
 * this realm; a lookup decrypts the remote password, while a copy carries the encrypted bytes
 * across unchanged.
 */
package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.store.data.PasswordCredentialMap;
import com.bea.common.store.service.StoreService;

import java.util.ArrayList;
import java.util.List;

import javax.resource.spi.security.PasswordCredential;

import weblogic.security.providers.utils.Utils;

/**
 * Reads and writes the realm's user/password mappings in the host store. The remote password is
 * stored encrypted and decrypted with the host's encryptor when read.
 */
public class DefaultCredentialMapperStoreHelper implements CredentialMapperStoreHelper {
	private final String realmName;
	private final StoreService store;
	private final LegacyEncryptorSpi encryptor;

	public DefaultCredentialMapperStoreHelper(String realmName, ExtendedSecurityServices services) {
		this.realmName = realmName;
		this.store = Utils.getStoreService(services);
		this.encryptor = Utils.getLegacyEncryptorSpi(services);
	}

	public PasswordCredential getPasswordCredential(String resourceId, String wlsUserName) {
		// Returns the first mapping whose resource and user both match, else null; a null
		// resourceId never matches.
		for (PasswordCredentialMap map : getMaps()) {
			if (map.getResourceId().equals(resourceId) && map.getUserName().equals(wlsUserName)) {
				String password = new String(encryptor.decryptBytes(map.getRemotePasswordEncrypted()));
				return new PasswordCredential(map.getRemoteUserName(), password.toCharArray());
			}
		}
		return null;
	}

	public void applicationCopy(String sourceAppId, String newAppId, LoggerSpi log) {
		for (PasswordCredentialMap map : getMaps()) {
			// Resources with no application pair give null here and are skipped. Example:
			// "type=<eis>, application=app1, module=m" copied to app2 is stored as "type=<eis>,
			// application=app2, module=m".
			if (sourceAppId.equals(Utils.getApplication(map.getResourceId()))) {
				store.store(new PasswordCredentialMap(realmName, Utils.setApplication(map.getResourceId(), newAppId),
					map.getUserName(), map.getRemoteUserName(), map.getRemotePasswordEncrypted()));
				if (log.isDebugEnabled()) {
					log.debug("copied mapping of " + map.getUserName() + " for " + map.getResourceId() + " to " + newAppId);
				}
			}
		}
	}

	public void applicationDeleted(String appId, LoggerSpi log) {
		for (PasswordCredentialMap map : getMaps()) {
			// Removal walks the list built by getMaps, not the store's own collection.
			if (appId.equals(Utils.getApplication(map.getResourceId()))) {
				store.remove(map);
				if (log.isDebugEnabled()) {
					log.debug("removed mapping of " + map.getUserName() + " for " + map.getResourceId());
				}
			}
		}
	}

	/** The mappings of this realm. */
	private List<PasswordCredentialMap> getMaps() {
		List<PasswordCredentialMap> maps = new ArrayList<PasswordCredentialMap>();
		for (PasswordCredentialMap map : store.getAll(PasswordCredentialMap.class)) {
			// A stored map with a null realm name never matches here.
			if (realmName.equals(map.getRealmName())) {
				maps.add(map);
			}
		}
		return maps;
	}
}
