package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.store.data.PKIResourceMap;
import com.bea.common.store.service.StoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import weblogic.security.providers.utils.Utils;

/**
 * Reads and writes the realm's PKI mappings in the host store. Alias passwords are stored encrypted.
 */
public class PKICredentialMapperStoreHelper {
	private final String realmName;
	private final StoreService store;
	private final LegacyEncryptorSpi encryptor;

	public PKICredentialMapperStoreHelper(CredentialSecurityHelper securityHelper) {
		this.realmName = securityHelper.getRealmName();
		this.store = Utils.getStoreService(securityHelper.getExtendedSecurityServices());
		this.encryptor = securityHelper.getLegacyEncryptorSpi();
	}

	/**
	 * The mapping stored for exactly this resource, principal, action (null: stored without one) and
	 * credential type, or null.
	 */
	public PKICredentialMap getPKICredentialMap(String resourceId, String initiatorName, boolean isInitiatorUserName,
			String credAction, String credType) {
		PKIResourceMap key = new PKIResourceMap(realmName, resourceId, initiatorName, isInitiatorUserName, credAction,
			credType, null, null);
		for (PKIResourceMap map : getAllPKICredMaps()) {
			if (map.equals(key)) {
				byte[] password = map.getAliasPasswordEncrypted();
				return new PKICredentialMap(map.getKeystoreAlias(),
					password == null ? null : new String(encryptor.decryptBytes(password)));
			}
		}
		return null;
	}

	/** Copies the mappings of the source application's resources to the new application. */
	public void applicationCopy(String sourceAppId, String newAppId, LoggerSpi log) {
		for (PKIResourceMap map : getAllPKICredMaps()) {
			if (sourceAppId.equals(Utils.getApplication(map.getResourceId()))) {
				store.store(new PKIResourceMap(realmName, Utils.setApplication(map.getResourceId(), newAppId),
					map.getPrincipalName(), map.isUser(), map.getCredAction(), map.getCredType(), map.getKeystoreAlias(),
					map.getAliasPasswordEncrypted()));
				if (log.isDebugEnabled()) {
					log.debug("copied PKI mapping of " + map.getPrincipalName() + " for " + map.getResourceId() + " to " + newAppId);
				}
			}
		}
	}

	/** Removes the mappings of the application's resources. */
	public void applicationDeleted(String appId, LoggerSpi log) {
		for (PKIResourceMap map : getAllPKICredMaps()) {
			if (appId.equals(Utils.getApplication(map.getResourceId()))) {
				store.remove(map);
				if (log.isDebugEnabled()) {
					log.debug("removed PKI mapping of " + map.getPrincipalName() + " for " + map.getResourceId());
				}
			}
		}
	}

	/** Every PKI mapping of the realm. */
	public List<PKIResourceMap> getAllPKICredMaps() {
		List<PKIResourceMap> maps = new ArrayList<PKIResourceMap>();
		for (PKIResourceMap map : store.getAll(PKIResourceMap.class)) {
			if (Objects.equals(realmName, map.getRealmName())) {
				maps.add(map);
			}
		}
		return maps;
	}

	/**
	 * A mapping as the provider reads it: the keystore alias and the clear alias password (null for a
	 * certificate).
	 */
	public static class PKICredentialMap {
		private final String alias, password;

		PKICredentialMap(String alias, String password) {
			this.alias = alias;
			this.password = password;
		}

		public String getPKIAlias() {
			return alias;
		}

		public String getPassword() {
			return password;
		}
	}
}
