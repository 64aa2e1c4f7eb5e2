// Stand-in for the host's provider services: what the host hands each provider at initialization.
package com.bea.common.security.legacy;

import com.bea.common.logger.internal.StderrLogger;
import com.bea.common.logger.spi.LoggerSpi;
import java.security.SecureRandom;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.store.bootstrap.BootStrapService;
import com.bea.common.store.service.StoreService;

public class HostSecurityServices implements ExtendedSecurityServices {
	/**
	 * Every logger here writes to standard error, not to the host's server log.
	 */
	public LoggerSpi getLogger(String name) {
		return new StderrLogger(name);
	}

	/** The host's password rule: at least this many characters. */
	public static final int PASSWORD_MINIMUM_LENGTH = 8;
	private final weblogic.security.spi.PrincipalValidator principalValidator = new weblogic.security.spi.PrincipalValidator() {
	};

	/**
	 * Checks only a fixed minimum length, not the realm's configured password validators.
	 */
	public com.bea.common.security.service.PasswordValidationService getPasswordValidationService() {
		return (user, password) -> {
			if (password == null || password.length() < PASSWORD_MINIMUM_LENGTH) {
				throw new com.bea.common.security.service.ValidationFailedException("The password of " + user
						+ " must have at least " + PASSWORD_MINIMUM_LENGTH + " characters");
			}
		};
	}

	/**
	 * Gives the JVM's default SSL socket factory, not one built from the server's SSL
	 * configuration.
	 */
	public com.bea.common.security.service.LDAPSSLSocketFactoryLookupService getLDAPSSLSocketFactoryLookupService() {
		return () -> (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
	}

	public weblogic.security.spi.PrincipalValidator getPrincipalValidator() {
		return principalValidator;
	}

	/** The domain name, kept in the legacy configuration. */
	public String getDomainName() {
		return legacyConfig.getDomainName();
	}

	public void setDomainName(String domainName) {
		legacyConfig.setDomainName(domainName);
	}

	private final LegacyConfig legacyConfig = new LegacyConfig();
	private final StoreService storeService = new StoreService();
	private final BootStrapService bootStrapService = new BootStrapService();
	private LegacyEncryptorSpi encryptor = new LegacyEncryptorSpi(randomKey());

	public LegacyConfig getLegacyConfig() {
		return legacyConfig;
	}

	public StoreService getStoreService() {
		return storeService;
	}

	public BootStrapService getBootStrapService() {
		return bootStrapService;
	}

	public LegacyEncryptorSpi getLegacyEncryptorSpi() {
		return encryptor;
	}

	/** Sets the host's encryption key (the domain secret); a random one is used until then. */
	public void setEncryptionKey(byte[] key) {
		encryptor = new LegacyEncryptorSpi(key);
	}

	private static byte[] randomKey() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return key;
	}
}
