// Stand-in for the host's server security message catalog: getX returns the message naming its
// arguments, logX writes it to the host's log (standard error) and returns it, XLoggable returns
// it as a Loggable.
package weblogic.security;

import com.bea.common.logger.internal.CatalogMessage;
import com.bea.common.logger.internal.StderrLogger;
import com.bea.common.logger.spi.LoggerSpi;

import weblogic.logging.Loggable;

public class SecurityLogger {
	private static final LoggerSpi LOG = new StderrLogger("Security");

	private static String m(String text, Object... args) {
		return CatalogMessage.text(text, args);
	}

	private static Loggable l(String text, Object... args) {
		return new Loggable(m(text, args));
	}

	/**
	 * Returns the message text, where WebLogic's generated catalog log methods return the message
	 * ID; messages here carry no catalog ID and no localization.
	 */
	private static String log(String message) {
		LOG.error(message);
		return message;
	}

	public static void logStackTrace(Throwable t) { LOG.error(m("Exception"), t); }
	public static String getCouldNotCreateMapper() { return m("Could not create the user name mapper"); }
	public static String logDigestDataSourceNotInitialized(String ds, String err) { return log(m("The digest replay detection data source could not be initialized (data source, error)", ds, err)); }
	public static String logDigestDataSourceNotFound(String ds) { return log(m("The digest replay detection data source was not found", ds)); }
	public static String getIATypeCanNotBeNull() { return m("The identity assertion token type can not be null"); }
	public static String getIATokenCanNotBeNull() { return m("The identity assertion token can not be null"); }
	public static String getIATypeNotConfigured(String type) { return m("The identity assertion token type is not configured as active", type); }
	public static String getClientNotTrusted(String principal) { return m("The client is not a trusted client principal", principal); }
	public static String getUserNameMapperNotConfig() { return m("No user name mapper is configured"); }
	public static String getUnknownIdentityAssertionType(String type) { return m("Unknown identity assertion token type", type); }
	public static String getNoMappingForUsername() { return m("The token maps to no user name"); }
	public static String getTokenNotTypeAU(String type) { return m("The token is not of type", type); }
	public static String getUnableToVerify(String user) { return m("Unable to verify the signed token of user", user); }
	public static String getTokenNotTypeUsername(String type, String actual, String expected) { return m("Wrong token class for type (type, token class, expected class)", type, actual, expected); }
	public static String getDigestAuthenticationDisabled(String user) { return m("Digest authentication is disabled, refused for user", user); }
	public static String getUnableToVerifyExpired(String user) { return m("The created time of the username token is missing or outside the allowed period, user", user); }
	public static String getUnableToVerifyUsernameToken(String user) { return m("Unable to verify the password digest of the username token of user", user); }
	public static Loggable logDigestDataSourceNoConnectionLoggable(String ds, String err) { return l("No connection from the digest replay detection data source (data source, error)", ds, err); }
	public static Loggable logDigestDataSourceCreateErrorLoggable(String table, String err) { return l("Could not create the digest replay detection table (table, error)", table, err); }
	public static Loggable logDigestDataSourcePrepareErrorLoggable(String sql, String err) { return l("Could not prepare the digest replay detection statement (statement, error)", sql, err); }
	public static String logDigestReplayAttackOccurred(String nonce, String digest) { return log(m("Replayed username token refused (nonce, digest)", nonce, digest)); }
	public static String logDigestReplayDetectionFailed(String digest, String err) { return log(m("Digest replay detection failed (digest, error)", digest, err)); }
}
