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
