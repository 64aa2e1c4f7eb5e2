/*
 * Tests the database login module the way the host runs it: each test builds a delegate holding
 * the password, user and group queries, wraps it in a JAAS configuration entry and logs in through
 * a LoginContext. The principals the subject ends up with are compared with expected user and
 * group sets. All tests share one H2 in-memory database, loaded once from the example script plus
 * extra rows for edge cases. The database reaches the delegate only through the JNDI name testDS.
 */
package weblogic.security.providers.authentication.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.security.Principal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bea.common.logger.internal.StderrLogger;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

class DBMSAtnLoginModuleImplTest {
	// The example's database, plus a user with an unknown password algorithm, a name on two rows, and
	// users in a cycle of groups (Red in Blue, Blue in Green, Green in Red).
	@BeforeAll
	static void database() throws Exception {
		// This must be set before the first InitialContext is built, both below and wherever the
		// data-source name given to the delegate is looked up.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes;
		// otherwise closing the connection at the end of the try block would drop the tables
		// before any test runs.
		ds.setURL("jdbc:h2:mem:dbmstest;DB_CLOSE_DELAY=-1");
		try (Connection c = ds.getConnection(); FileReader in = new FileReader("example/sql/users.sql"); Statement s = c.createStatement()) {
			RunScript.execute(c, in);
			s.execute("INSERT INTO USERS VALUES ('carol', '{MD7}abc'), ('dave', 'one'), ('dave', 'two')");
			s.execute("INSERT INTO USERS VALUES ('erin', 'erinpassword'), ('frank', 'frankpassword')");
			// Rows are (group, member), matching the group query that selects G_NAME by G_MEMBER:
			// erin is in Red and frank in Green, and the three groups contain one another in a
			// ring.
			s.execute("INSERT INTO GROUPMEMBERS VALUES ('Red', 'erin'), ('Green', 'frank'), ('Blue', 'Red'), ('Green', 'Blue'), ('Red', 'Green')");
		}
		// rebind replaces any earlier binding of the name instead of failing when it is already
		// bound.
		new InitialContext().rebind("testDS", ds);
	}

	/**
	 * Builds a delegate with the three queries and the given user check, nesting limit and
	 * caching; the tests show -1 follows nested groups and 0 returns direct groups only.
	 */
	static DBMSAuthenticatorDelegate delegate(String dataSource, boolean verifyUser, int recursionLimit, boolean caching) {
		return new DBMSAuthenticatorDelegate(new StderrLogger("test"), dataSource, "SELECT U_PASSWORD FROM USERS WHERE U_NAME = ?",
				"SELECT U_NAME FROM USERS WHERE U_NAME = ?", "SELECT G_NAME FROM GROUPMEMBERS WHERE G_MEMBER = ?", verifyUser,
				recursionLimit, caching, true);
	}

	// The host's way: LoginContext over an entry holding the delegate under the option key.
	static Set<Principal> login(DBMSAuthenticatorDelegate delegate, String user, String password) throws LoginException {
		Map<String, Object> options = new HashMap<String, Object>();
		// The login module finds its delegate in the options under this key, so the key must match
		// the delegate's full class name exactly.
		options.put("weblogic.security.providers.authentication.shared.DBMSAuthenticatorDelegate", delegate);
		// A null password selects identity assertion, where the handler sets no password.
		if (password == null) options.put("IdentityAssertion", "true");
		AppConfigurationEntry entry = new AppConfigurationEntry(DBMSAtnLoginModuleImpl.class.getName(),
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
		Subject subject = new Subject();
		// The handler treats callbacks[0] as the name and callbacks[1] as the password, and
		// touches the password callback only when a password was given.
		new LoginContext("sql", subject, (Callback[] callbacks) -> {
			((NameCallback) callbacks[0]).setName(user);
			if (password != null) ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
		}, new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { entry };
			}
		}).login();
		return new HashSet<Principal>(subject.getPrincipals());
	}

	/**
	 * The expected-set comparisons rely on user and group principals being equal when their names
	 * are equal.
	 */
	static Set<Principal> principals(String user, String... groups) {
		Set<Principal> set = new HashSet<Principal>();
		set.add(new WLSUserImpl(user));
		for (String g : groups) set.add(new WLSGroupImpl(g));
		return set;
	}

	@Test
	void loginGivesUserAndNestedGroups() throws Exception {
		assertEquals(principals("alice", "Admins", "Staff"), login(delegate("testDS", true, -1, true), "alice", "alicepassword"));
	}

	@Test
	void passwordsAreCheckedInClearAndHashed() throws Exception {
		DBMSAuthenticatorDelegate d = delegate("testDS", true, -1, true);
		assertEquals(principals("bob", "Staff"), login(d, "bob", "bobpassword"));
		// A wrong password for a known user, another user's password and an unknown user must each
		// fail with FailedLoginException rather than some other LoginException.
		assertThrows(FailedLoginException.class, () -> login(d, "bob", "alicepassword"));
		assertThrows(FailedLoginException.class, () -> login(d, "alice", "bobpassword"));
		assertThrows(FailedLoginException.class, () -> login(d, "nobody", "alicepassword"));
	}

	@Test
	void unknownPasswordAlgorithmFailsTheLogin() {
		LoginException e = assertThrows(LoginException.class, () -> login(delegate("testDS", true, -1, true), "carol", "abc"));
		// The cause shows up only in the message text, so the check looks for the exception name
		// there.
		assertTrue(e.getMessage().contains("UnknownPasswordTypeException"), e.getMessage());
	}

	@Test
	void nameOnTwoRowsFailsLoginAndAssertion() {
		DBMSAuthenticatorDelegate d = delegate("testDS", true, -1, true);
		// The password login and the identity-assertion path (null password) must both refuse a
		// name that matches two rows.
		for (String password : Arrays.asList("one", null)) {
			LoginException e = assertThrows(LoginException.class, () -> login(d, "dave", password));
			assertTrue(e.getMessage().contains("NotUniqueException"), e.getMessage());
		}
	}

	@Test
	void passwordIsLookedUpUnderTheFormattedName() throws Exception {
		// The anonymous subclass lowercases the name used for lookups, so "ALICE" finds alice's
		// row while the resulting principal keeps the name as typed.
		DBMSAuthenticatorDelegate d = new DBMSAuthenticatorDelegate(new StderrLogger("test"), "testDS", "SELECT U_PASSWORD FROM USERS WHERE U_NAME = ?",
				"SELECT U_NAME FROM USERS WHERE U_NAME = ?", "SELECT G_NAME FROM GROUPMEMBERS WHERE G_MEMBER = ?", true, -1, true, true) {
			public String formatUser(DBMSDatabaseConnection dbConn, String userName) {
				return userName.toLowerCase();
			}
		};
		assertTrue(login(d, "ALICE", "alicepassword").contains(new WLSUserImpl("ALICE")));
		assertTrue(login(d, "ALICE", null).contains(new WLSUserImpl("ALICE")));
		assertThrows(FailedLoginException.class, () -> login(d, "ALICE", "bobpassword"));
	}

	@Test
	void cycleOfGroupsEndsTheNestedSearch() throws Exception {
		// Trace for erin: Red, then Blue (which contains Red), then Green (which contains Blue),
		// then Red again, where the search must stop; each group appears once, with or without
		// caching.
		for (boolean caching : new boolean[] { false, true }) {
			DBMSAuthenticatorDelegate d = delegate("testDS", true, -1, caching);
			assertEquals(principals("erin", "Red", "Blue", "Green"), login(d, "erin", "erinpassword"));
			assertEquals(principals("frank", "Red", "Blue", "Green"), login(d, "frank", "frankpassword"));
		}
	}

	@Test
	void recursionLimitZeroGivesDirectGroupsOnly() throws Exception {
		// With limit 0 only Admins, the direct group, comes back; with -1 the nested Staff is
		// added.
		assertEquals(principals("alice", "Admins"), login(delegate("testDS", true, 0, false), "alice", "alicepassword"));
		assertEquals(principals("alice", "Admins", "Staff"), login(delegate("testDS", true, -1, false), "alice", "alicepassword"));
	}

	@Test
	void assertionChecksTheUserWhenVerifyingInTheStore() throws Exception {
		// When the user is verified in the store, assertion for an unknown user fails; without
		// verification the name alone is accepted and gets no groups.
		assertEquals(principals("alice", "Admins", "Staff"), login(delegate("testDS", true, -1, true), "alice", null));
		assertThrows(FailedLoginException.class, () -> login(delegate("testDS", true, -1, true), "nobody", null));
		assertEquals(principals("nobody"), login(delegate("testDS", false, -1, true), "nobody", null));
	}

	@Test
	void unknownDataSourceMakesThePoolUnusable() {
		LoginException e = assertThrows(LoginException.class, () -> login(delegate("noSuchDS", true, -1, true), "alice", "alicepassword"));
		// Looking up a name that is not bound fails the login with this exact message.
		assertEquals("DBMS connection pool not usable", e.getMessage());
	}
}
