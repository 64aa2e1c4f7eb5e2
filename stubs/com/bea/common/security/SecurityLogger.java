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
	public static LoggableMessageSpi getPKIKeystoreLocationNullOrEmptyLoggable() { return l("PKI credential mapper: the keystore location is null or empty"); }
	public static LoggableMessageSpi logPKIProviderKeyStoreDoesntExistLoggable(String location) { return l("PKI credential mapper: the keystore does not exist", location); }
	public static LoggableMessageSpi getPKIKeystorePasswordNotCorrectLoggable() { return l(getPKIKeystorePasswordNotCorrect()); }
	public static String getPKIKeystorePasswordNotCorrect() { return m("PKI credential mapper: the keystore pass phrase is not correct"); }
	public static LoggableMessageSpi getLocationNullOrEmptyLoggable() { return l(getLocationNullOrEmpty()); }
	public static String getLocationNullOrEmpty() { return m("The keystore location is null or empty"); }
	public static LoggableMessageSpi getWrongKeyStoreConfigurationLoggable(String location) { return l(getWrongKeyStoreConfiguration(location)); }
	public static String getWrongKeyStoreConfiguration(String location) { return m("Wrong keystore configuration, no keystore file at", location); }
	public static LoggableMessageSpi getKeyStoreConfigurationIncorrectLoggable(String location, String type, String provider) { return l(getKeyStoreConfigurationIncorrect(location, type, provider)); }
	public static String getKeyStoreConfigurationIncorrect(String location, String type, String provider) { return m("The keystore could not be opened (location, type, provider)", location, type, provider); }
	public static String getKSAliasNotPresent(String alias) { return m("The keystore alias is not present", alias); }
	public static String getKeyPairNotRetrieved(String alias) { return m("The key pair could not be retrieved for the keystore alias", alias); }
	public static String getKSAliasNotCerEntry(String alias) { return m("The keystore alias is not a certificate entry", alias); }
	public static String getPKICredMapperInitFailed(String cause) { return m("PKI credential mapper management could not initialize", cause); }
	public static void logFailedToReadCredentialResource(LoggerSpi logger, String resId, String initiator, boolean isUser, String action, String credType) {
		logger.error(getFailedToReadCredentialResource(resId, initiator, isUser, action, credType));
	}
	public static LoggableMessageSpi logFailedToReadCredentialResourceLoggable(String resId, String initiator, boolean isUser, String action, String credType) {
		return l(getFailedToReadCredentialResource(resId, initiator, isUser, action, credType));
	}
	private static String getFailedToReadCredentialResource(String resId, String initiator, boolean isUser, String action, String credType) {
		return m("Failed to read the credential mapping (resource, initiator, is user, action, type)", resId, initiator, isUser, action, credType);
	}
	public static String getValueNotFoundResource(String resId, String initiator, boolean isUser, String action, String credType) {
		return m("No credential mapping (resource, initiator, is user, action, type)", resId, initiator, isUser, action, credType);
	}
	public static String getReqParamNotSuppliedPKIMappingManagementOps() { return m("A resource and an initiator name are required"); }
	public static String getSetKeyPairMap() { return m("Could not set the key pair mapping"); }
	public static String getSetPublicCertMap() { return m("Could not set the certificate mapping"); }
	public static String getNoSuchCredListCursorAvail() { return m("No such credential mapping cursor"); }
	public static String getNoSuchResourceMapsCursorRemoteUser() { return m("No such resource mapping cursor"); }
	public static String getInvalidConstraints() { return m("Import takes no constraints"); }
	public static String getInvalidFormat(String format) { return m("Unsupported import/export format", format); }
	public static String getDBMSLoginModuleNotInitialized() { return m("DBMS login module not initialized"); }
	public static String getDBMSConnectionPoolNotUsable() { return m("DBMS connection pool not usable"); }
	public static String getDBMSConnectionNotAvailableFromPool() { return m("No DBMS connection available from the pool"); }
	public static String getDBMSConnectionNotUsable() { return m("DBMS connection not usable"); }
	public static String getDBMSLoginModuleException() { return m("DBMS login module exception"); }
	public static String getDBMSAuthenticationFailed(String user) { return m("DBMS authentication failed", user); }
	public static String getDBMSUnableToQueryInformation(String what) { return m("Unable to query DBMS information", what); }
	public static String getDBMSExceptionFormattingGroups() { return m("Exception formatting DBMS groups"); }
	public static String getDBMSUserNotUnique(String user) { return m("DBMS user not unique", user); }
	public static String getDBMSSQLException(String what) { return m("SQL exception reading DBMS information", what); }
	public static String getDBMSUnexpectedAuthenticationException() { return m("Unexpected DBMS authentication exception"); }
	public static String getDBMSExceptionFormattingUser() { return m("Exception formatting DBMS user"); }
}
