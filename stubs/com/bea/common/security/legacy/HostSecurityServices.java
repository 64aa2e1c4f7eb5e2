// Stand-in for the host's provider services: what the host hands each provider at initialization.
package com.bea.common.security.legacy;

import com.bea.common.logger.internal.StderrLogger;
import com.bea.common.logger.spi.LoggerSpi;

public class HostSecurityServices implements ExtendedSecurityServices {
	public LoggerSpi getLogger(String name) {
		return new StderrLogger(name);
	}

	/** The host's password rule: at least this many characters. */
	public static final int PASSWORD_MINIMUM_LENGTH = 8;
	private final weblogic.security.spi.PrincipalValidator principalValidator = new weblogic.security.spi.PrincipalValidator() {
	};
	private String domainName;

	public com.bea.common.security.service.PasswordValidationService getPasswordValidationService() {
		return (user, password) -> {
			if (password == null || password.length() < PASSWORD_MINIMUM_LENGTH) {
				throw new com.bea.common.security.service.ValidationFailedException("The password of " + user
						+ " must have at least " + PASSWORD_MINIMUM_LENGTH + " characters");
			}
		};
	}

	public com.bea.common.security.service.LDAPSSLSocketFactoryLookupService getLDAPSSLSocketFactoryLookupService() {
		return () -> (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
	}

	public weblogic.security.spi.PrincipalValidator getPrincipalValidator() {
		return principalValidator;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
