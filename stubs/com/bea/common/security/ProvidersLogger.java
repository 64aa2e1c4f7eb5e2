// Stand-in for the host's providers message catalog: logX writes the message naming its arguments.
package com.bea.common.security;

import com.bea.common.logger.internal.CatalogMessage;
import com.bea.common.logger.spi.LoggerSpi;

public class ProvidersLogger {
	/**
	 * Gives English text with the arguments appended, where the host gives localized catalog text.
	 */
	private static String m(String text, Object... args) {
		return CatalogMessage.text(text, args);
	}

	public static void logCannotGetCallbackHandler(LoggerSpi log, String className, String error) {
		log.warn(m("Can not get the callback handler (class, error)", className, error));
	}

	public static void logLdapConnectionFailedWarning(LoggerSpi log, String provider, String ldapType, String host,
			int port, String error) {
		log.warn(m("LDAP connection failed (provider, type, host, port, error)", provider, ldapType, host, port, error));
	}

	public static String getLDAPX509IATokenNotCorrect(String className) {
		return m("LDAP X.509 identity asserter: the token is not an X509Certificate array (class)", className);
	}
}
