/*
 * Holds a SQL authenticator's settings and checks passwords. The constructor builds one
 * DBMSDatabaseConnectionPool from the data source name and the three queries, and each connection
 * it checks out carries them. verifyPassword calls getPasswordAlgorithm to tell clear text from a
 * digest before comparing. Group lists can be cached by name in a Hashtable held by this instance.
 */
package weblogic.security.providers.authentication.shared;

import com.bea.common.logger.spi.LoggerSpi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings and helpers of a SQL authenticator that DBMSAtnLoginModuleImpl uses. Passwords are
 * stored in clear text or as "{ALGORITHM}" followed by the Base64 digest of the password.
 */
public class DBMSAuthenticatorDelegate {
	private LoggerSpi logger = null;
	private DBMSDatabaseConnectionPool pool = null;
	private boolean verifyUserInLocalStore = false;
	private int maxGroupMembershipRecursionLimit = -1;
	private boolean groupMembershipCaching = false;
	private boolean namesCaseSensitive = true;
	/**
	 * Keyed by the exact group name; an entry stays until a later put for that name, and neither
	 * cache method consults groupMembershipCaching.
	 */
	private Hashtable groupMembershipCache = new Hashtable();

	/**
	 * @param maxGroupMembershipRecursionLimit -1 for unlimited nesting, 0 for direct groups only
	 */
	public DBMSAuthenticatorDelegate(LoggerSpi logger, String dataSourceName, String passwordQuery, String userExistsQuery,
			String memberGroupsQuery, boolean verifyUserInLocalStore, int maxGroupMembershipRecursionLimit,
			boolean groupMembershipCaching, boolean namesCaseSensitive) {
		this.logger = logger;
		// The pool's constructor catches a data source failure and logs it, leaving the pool
		// uninitialized, so this constructor does not throw for it.
		this.pool = new DBMSDatabaseConnectionPool(logger, dataSourceName, passwordQuery, userExistsQuery, memberGroupsQuery);
		this.verifyUserInLocalStore = verifyUserInLocalStore;
		this.maxGroupMembershipRecursionLimit = maxGroupMembershipRecursionLimit;
		this.groupMembershipCaching = groupMembershipCaching;
		this.namesCaseSensitive = namesCaseSensitive;
	}

	/**
	 * The digest algorithm of a stored password, or null for a clear-text one.
	 */
	static String getPasswordAlgorithm(String storedPassword) throws UnknownPasswordTypeException {
		// Only a value starting with '{' and holding a '}' has an algorithm: "{SHA-256}..." gives
		// end 8 and algorithm "SHA-256", while "secret" gives null.
		int end = storedPassword.indexOf('}');
		if (!storedPassword.startsWith("{") || end < 0) return null;
		String algorithm = storedPassword.substring(1, end);
		try {
			// Only checks that the platform supports the name, so an unknown one fails here rather
			// than during comparison.
			MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new UnknownPasswordTypeException("Unknown password algorithm: " + algorithm);
		}
		return algorithm;
	}

	public LoggerSpi getLogger() {
		return logger;
	}

	public DBMSDatabaseConnectionPool getDatabaseConnectionPool() {
		return pool;
	}

	public boolean getVerifyUserInLocalStore() {
		return verifyUserInLocalStore;
	}

	/**
	 * Returns the name unchanged; a subclass may override it to reformat names.
	 */
	public String formatUser(DBMSDatabaseConnection dbConn, String userName) {
		return userName;
	}

	/**
	 * Compares the supplied password with the stored one; false when nothing is stored.
	 */
	public boolean verifyPassword(String userName, DBMSDatabaseConnection dbConn, String password, String storedPassword)
			throws UnknownPasswordTypeException, NoSuchAlgorithmException {
		if (storedPassword == null) return false;
		String algorithm = getPasswordAlgorithm(storedPassword);
		if (algorithm == null) return storedPassword.equals(password);
		byte[] digest = MessageDigest.getInstance(algorithm).digest(password.getBytes(StandardCharsets.UTF_8));
		// Skipping the name and both braces leaves the Base64 text: for "{SHA-256}…" that is 7 + 2
		// = 9 characters, and the encoded digest is compared byte for byte with it.
		byte[] stored = storedPassword.substring(algorithm.length() + 2).getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(stored, Base64.getEncoder().encode(digest));
	}

	public Vector formatGroups(String userOrGroupName, DBMSDatabaseConnection dbConn, Vector groups) {
		return groups;
	}

	public int getMaxGroupMembershipRecursionLimit() {
		return maxGroupMembershipRecursionLimit;
	}

	public boolean supportsGroupMembershipCaching() {
		return groupMembershipCaching;
	}

	public Vector getGroupMembershipFromCache(String groupName) {
		return (Vector) groupMembershipCache.get(groupName);
	}

	public void addGroupMembershipToCache(String groupName, Vector groups) {
		groupMembershipCache.put(groupName, groups);
	}

	public boolean getNamesCaseSensitive() {
		return namesCaseSensitive;
	}
}
