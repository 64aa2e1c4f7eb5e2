// Stand-in for the host's security message catalog: getX returns the message naming its arguments,
// logX writes it to the given logger, XLoggable returns it as a loggable message.
package com.bea.common.security;

import com.bea.common.logger.internal.CatalogMessage;
import com.bea.common.logger.spi.LoggableMessageSpi;
import com.bea.common.logger.spi.LoggerSpi;

public class SecurityLogger {
	private static String m(String text, Object... args) {
		return CatalogMessage.text(text, args);
	}

	private static LoggableMessageSpi l(String text, Object... args) {
		return new CatalogMessage(text, args);
	}

	public static String getNoCallbackHdlrSpecified() { return m("No callback handler specified"); }
	public static String getUsernameNotSupplied() { return m("Username not supplied"); }
	public static String getPasswordNotSupplied() { return m("Password not supplied"); }
	public static String getUserDoesNotExist(String user) { return m("User does not exist", user); }
	public static String getUserDenied(String user) { return m("User denied", user); }

	public static String getAppVersionCreateCredMapError(String appId) { return m("Could not copy the credential mappings to the application version", appId); }
	public static String getCredMapRemovalError() { return m("Could not remove the credential mappings of the application"); }
	public static void logDefaultCredentialMapperGetCredentialsFailure(LoggerSpi logger, String requestor, String initiator, String resourceId, Exception e) {
		logger.error(m("Default credential mapper could not get the credentials (requestor, initiator, resource, cause)", requestor, initiator, resourceId, e));
	}
}
