/*
 * Stores, finds, copies, removes and lists the PKI mappings of one realm, each tying a resource,
 * principal, optional action and credential type to a keystore alias. The realm, store and
 * encryptor come from the CredentialSecurityHelper at construction, so that helper's services must
 * already be set. Every read filters getAllPKICredMaps by realm; lookups and removals rely on
 * PKIResourceMap equality with a probe whose alias and password are null, and the listers returned
 * here are cursors meant for ListerManager.
 */
package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.store.data.PKIResourceMap;
import com.bea.common.store.service.StoreService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.providers.utils.ListerManager;
import weblogic.security.providers.utils.Utils;

/**
 * Reads and writes the realm's PKI mappings in the host store. Alias passwords are stored encrypted.
 */
public class PKICredentialMapperStoreHelper {
	/**
	 * The two credential type values: key pair mappings carry an encrypted alias password, trusted
	 * certificate mappings carry none.
	 */
	static final String KEYPAIR = "weblogic.pki.Keypair", CERTIFICATE = "weblogic.pki.TrustedCertificate";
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
		// Probe object with alias and password null, so a match depends on PKIResourceMap equality
		// over the remaining fields.
		PKIResourceMap key = new PKIResourceMap(realmName, resourceId, initiatorName, isInitiatorUserName, credAction,
			credType, null, null);
		for (PKIResourceMap map : getAllPKICredMaps()) {
			if (map.equals(key)) {
				// A certificate mapping has no password bytes; that yields a null password on the
				// result without calling the decryptor.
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
			// Resources without an application pair give null and are never copied; the copy keeps
			// principal, action, type, alias and the encrypted bytes as stored. Example:
			// "application=app1, path=/x" copied to app2 becomes "application=app2, path=/x".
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

	/** A lister over the mappings of the resource and credential type. */
	public PKICredentialPropertiesLister listCredentialMappings(String resourceId, String credType) {
		List<PKIResourceMap> maps = new ArrayList<PKIResourceMap>();
		for (PKIResourceMap map : getAllPKICredMaps()) {
			// Exact match on both resource and type, with no limit and no wildcard.
			if (map.getResourceId().equals(resourceId) && map.getCredType().equals(credType)) {
				maps.add(map);
			}
		}
		return new PKICredentialPropertiesLister(maps);
	}

	/**
	 * A lister over the mappings of the credential type whose resource matches the pattern ("*" for any
	 * characters), at most maxToReturn of them (0 for all).
	 */
	public PKICredentialPropertiesLister listCredentialMappings(String resourceIdPattern, int maxToReturn, String credType) {
		// Quotes the whole pattern and reopens the quote around each "*", so only the star acts as
		// a wildcard and matches() needs the whole id to fit. Example: "app=a*" becomes
		// \Qapp=a\E.*\Q\E, matching "app=a" and "app=abc" but not "xapp=a".
		Pattern pattern = Pattern.compile(("\\Q" + resourceIdPattern + "\\E").replace("*", "\\E.*\\Q"));
		List<PKIResourceMap> maps = new ArrayList<PKIResourceMap>();
		for (PKIResourceMap map : getAllPKICredMaps()) {
			// Once the limit is reached the loop keeps scanning but adds nothing; a negative
			// maxToReturn never passes the size check, so the lister is empty.
			if ((maxToReturn == 0 || maps.size() < maxToReturn) && map.getCredType().equals(credType)
				&& pattern.matcher(map.getResourceId()).matches()) {
				maps.add(map);
			}
		}
		return new PKICredentialPropertiesLister(maps);
	}

	/** Stores a key pair mapping, with the alias password encrypted. */
	public void createKeyPairResourceMap(String resourceId, String initiatorName, boolean isInitiatorUserName,
			String credAction, String keystoreAlias, char[] aliasPassword) {
		// The char array is turned into a String whose bytes are encrypted; only the encrypted
		// bytes are stored.
		store.store(new PKIResourceMap(realmName, resourceId, initiatorName, isInitiatorUserName, credAction, KEYPAIR,
			keystoreAlias, encryptor.encryptBytes(new String(aliasPassword).getBytes())));
	}

	/** Stores a trusted certificate mapping. */
	public void createPublicCertResourceMap(String resourceId, String initiatorName, boolean isInitiatorUserName,
			String credAction, String keystoreAlias) {
		store.store(new PKIResourceMap(realmName, resourceId, initiatorName, isInitiatorUserName, credAction, CERTIFICATE,
			keystoreAlias, null));
	}

	public void removePKICredentialMap(String resourceId, String principalName, boolean isInitiatorUserName,
			String credAction, String credType) throws NotFoundException {
		// store.remove reports whether anything matched the probe; false becomes a
		// NotFoundException naming every key field.
		if (!store.remove(new PKIResourceMap(realmName, resourceId, principalName, isInitiatorUserName, credAction,
			credType, null, null))) {
			throw new NotFoundException(SecurityLogger.getValueNotFoundResource(resourceId, principalName,
				isInitiatorUserName, credAction, credType));
		}
	}

	/** Every PKI mapping of the realm. */
	public List<PKIResourceMap> getAllPKICredMaps() {
		List<PKIResourceMap> maps = new ArrayList<PKIResourceMap>();
		for (PKIResourceMap map : store.getAll(PKIResourceMap.class)) {
			// Objects.equals lets a null realm name match maps stored with a null realm.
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

	/** A cursor over mappings, on the first one when made. */
	public static class PKICredentialPropertiesLister implements ListerManager.Lister {
		private static final AtomicInteger ids = new AtomicInteger();
		/**
		 * The shared counter gives each lister its own name, such as PKICredentialMappings1 then
		 * PKICredentialMappings2; ListerManager uses it as the registry key.
		 */
		private final String cursorName = "PKICredentialMappings" + ids.incrementAndGet();
		private final Iterator<PKIResourceMap> maps;
		private PKIResourceMap current;

		PKICredentialPropertiesLister(List<PKIResourceMap> maps) {
			this.maps = maps.iterator();
			// Moves onto the first mapping at once, so for an empty list haveCurrent is false
			// straight away.
			advance();
		}

		public String getCursorName() {
			return cursorName;
		}

		public boolean haveCurrent() {
			return current != null;
		}

		public void advance() {
			// current becomes null past the end, which every getter then reports as an invalid
			// cursor.
			current = maps.hasNext() ? maps.next() : null;
		}

		public void close() {
			// Clears the current mapping so the getters throw InvalidCursorException from now on.
			current = null;
		}

		public String getCurrentInitiatorName() throws InvalidCursorException {
			return current().getPrincipalName();
		}

		public boolean getIsInitiatorUserName() throws InvalidCursorException {
			return current().isUser();
		}

		public String getCurrentCredAction() throws InvalidCursorException {
			return current().getCredAction();
		}

		public String getKeyStoreAlias() throws InvalidCursorException {
			return current().getKeystoreAlias();
		}

		public String getCurrentResourceId() throws InvalidCursorException {
			return current().getResourceId();
		}

		/** The current mapping as properties named like the template's attributes, the password left out. */
		public Properties getCredentialProperties() throws InvalidCursorException {
			PKIResourceMap map = current();
			Properties p = new Properties();
			p.setProperty("resource", map.getResourceId());
			p.setProperty("principal", map.getPrincipalName());
			p.setProperty("isUser", String.valueOf(map.isUser()));
			// Properties rejects null values, so the action is set only when present; the other
			// fields are set unconditionally.
			if (map.getCredAction() != null) {
				p.setProperty("credAction", map.getCredAction());
			}
			p.setProperty("credType", map.getCredType());
			p.setProperty("keystoreAlias", map.getKeystoreAlias());
			return p;
		}

		/**
		 * Shared guard of every getter: no current mapping (empty list, past the end or closed)
		 * gives InvalidCursorException.
		 */
		private PKIResourceMap current() throws InvalidCursorException {
			if (current == null) {
				throw new InvalidCursorException(SecurityLogger.getNoSuchCredListCursorAvail());
			}
			return current;
		}
	}
}
