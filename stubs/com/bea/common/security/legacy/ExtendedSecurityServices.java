// Stand-in for the host's extended provider services.
package com.bea.common.security.legacy;

import com.bea.common.logger.spi.LoggerSpi;
import weblogic.security.spi.SecurityServices;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.store.bootstrap.BootStrapService;
import com.bea.common.store.service.StoreService;

public interface ExtendedSecurityServices extends SecurityServices {
	LoggerSpi getLogger(String name);

	com.bea.common.security.service.PasswordValidationService getPasswordValidationService()
			throws com.bea.common.engine.ServiceInitializationException;

	com.bea.common.security.service.LDAPSSLSocketFactoryLookupService getLDAPSSLSocketFactoryLookupService();

	weblogic.security.spi.PrincipalValidator getPrincipalValidator();

	String getDomainName();
	LegacyConfig getLegacyConfig();

	StoreService getStoreService();

	BootStrapService getBootStrapService();

	LegacyEncryptorSpi getLegacyEncryptorSpi();
}
