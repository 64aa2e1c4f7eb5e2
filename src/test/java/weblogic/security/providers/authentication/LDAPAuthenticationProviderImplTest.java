package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.Principal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bea.common.security.legacy.HostSecurityServices;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import host.ExampleHost;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.WLSUser;
import weblogic.security.utils.AccountUtil;

// The LDAP authenticator "ldap" of example/host.properties against the example's directory
// (example/ldap.ldif) in an in-memory LDAP server, logging in through JAAS as the host does.
class LDAPAuthenticationProviderImplTest {
	static final Properties example = new Properties();
	static InMemoryDirectoryServer server;
	static final RealmMBean realm = ProviderConfig.create(RealmMBean.class, "myrealm", new HashMap<String, String>(), null);
	final List<AuthenticationProvider> started = new ArrayList<AuthenticationProvider>();

	@BeforeAll
	static void startServer() throws Exception {
		try (FileInputStream in = new FileInputStream("example/host.properties")) {
			example.load(in);
		}
		server = ExampleHost.ldapServer(example.getProperty("ldap.ldif"), example.getProperty("ldap.Principal"),
				example.getProperty("ldap.Credential"));
	}

	@AfterAll
	static void stopServer() {
		server.shutDown(true);
	}

	@AfterEach
	void shutdown() {
		for (AuthenticationProvider provider : started) provider.shutdown();
	}

	/** The provider loaded and initialized as the host does, with the example's values changed by name/value pairs. */
	AuthenticationProvider provider(String... changes) throws Exception {
		return provider(LDAPAuthenticatorMBean.class, changes);
	}

	/** The same, with the configuration built over the given interface. */
	AuthenticationProvider provider(Class<? extends LDAPAuthenticatorMBean> config, String... changes) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : example.stringPropertyNames()) {
			if (key.startsWith("ldap.")) values.put(key.substring(5), example.getProperty(key));
		}
		values.put("Host", "127.0.0.1");
		values.put("Port", String.valueOf(server.getListenPort()));
		for (int i = 0; i < changes.length; i += 2) values.put(changes[i], changes[i + 1]);
		Object bean = ProviderConfig.create(config, "ldap", values, realm);
		AuthenticationProvider provider = (AuthenticationProvider) Class.forName(example.getProperty("ldap.class"))
				.getDeclaredConstructor().newInstance();
		provider.initialize((LDAPAuthenticatorMBean) bean, new HostSecurityServices());
		started.add(provider);
		return provider;
	}

	/** A JAAS login with the provider's login module, or its assertion module when password is null. */
	static Subject login(AuthenticationProvider provider, String user, String password) throws LoginException {
		return ExampleHost.login(password == null ? provider.getAssertionModuleConfiguration()
				: provider.getLoginModuleConfiguration(), user, password);
	}

	static Set<String> names(Subject subject) {
		Set<String> names = new TreeSet<String>();
		for (Principal p : subject.getPrincipals()) names.add(p.getName());
		return names;
	}

	static Set<String> set(String... names) {
		return new TreeSet<String>(List.of(names));
	}

	// The user with her static, nested static and member-URL groups; bob's group from his memberOf.
	@Test
	void passwordLoginGivesUserAndAllGroups() throws Exception {
		AuthenticationProvider provider = provider();
		Subject alice = login(provider, "alice", "alice-password");
		assertEquals(set("alice", "developers", "engineering", "staff", "readers"), names(alice));
		assertEquals(1, alice.getPrincipals(WLSUser.class).size());
		assertEquals(alice.getPrincipals(WLSUser.class), alice.getPrivateCredentials(WLSUser.class));
		assertEquals(set("bob", "engineering", "staff", "auditors"), names(login(provider, "bob", "bob-password")));
	}

	// Only the name is given; with UseRetrievedUserNameAsPrincipal the directory's spelling is the principal.
	@Test
	void assertionLoginGivesUserAndGroups() throws Exception {
		assertEquals(set("alice", "developers", "engineering", "staff", "readers"),
				names(login(provider(), "alice", null)));
		assertThrows(LoginException.class, () -> login(provider(), "nobody", null));
		assertEquals(set("alice", "developers", "engineering", "staff", "readers"),
				names(login(provider("UseRetrievedUserNameAsPrincipal", "true"), "ALICE", null)));
	}

	@Test
	void badCredentialsFail() throws Exception {
		AuthenticationProvider provider = provider();
		assertThrows(FailedLoginException.class, () -> login(provider, "alice", "wrong"));
		assertThrows(FailedLoginException.class, () -> login(provider, "nobody", "alice-password"));
		LoginException empty = assertThrows(LoginException.class, () -> login(provider, "alice", ""));
		assertTrue(empty.getMessage().contains("Password not supplied"), empty.getMessage());
	}

	// Limited searching follows MaxGroupMembershipSearchLevel levels of nesting below the direct groups
	// (unlimited, above, finds staff too).
	@Test
	void limitedNestingStopsAtTheLevel() throws Exception {
		assertEquals(set("alice", "developers", "engineering", "readers"), names(login(
				provider("GroupMembershipSearching", "limited", "MaxGroupMembershipSearchLevel", "1"), "alice", "alice-password")));
	}

	@Test
	void loginWorksWithCachingOff() throws Exception {
		AuthenticationProvider provider = provider("EnableGroupMembershipLookupHierarchyCaching", "false", "CacheEnabled", "false");
		for (int i = 0; i < 2; i++) {
			assertEquals(set("alice", "developers", "engineering", "staff", "readers"),
					names(login(provider, "alice", "alice-password")));
		}
	}

	@Test
	void unreachableServerIsReportedAsSuch() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		AuthenticationProvider provider = provider("Port", String.valueOf(closedPort));
		assertThrows(LoginServerUnavailableException.class, () -> login(provider, "alice", "alice-password"));
		assertThrows(LoginServerUnavailableException.class, () -> login(provider, "alice", null));
	}

	// Account search on: alice's commit adds her groups and, as she has an account, the virtual account
	// administrators group; when another module's commit then fails, JAAS aborts this one, which takes
	// them all out of the Subject again.
	@Test
	void abortAfterCommitEmptiesTheSubject() throws Exception {
		AccountUtil.setAccountSearch(true);
		try {
			Map<String, ?> options = provider().getLoginModuleConfiguration().getOptions();
			Properties schema = new Properties();
			schema.setProperty("accountBaseDn", example.getProperty("accounts-ldap.accountBaseDn"));
			((LDAPAtnDelegate) options.get(LDAPAtnDelegate.class.getName())).getAccountDelegate().setGlobalConfigProperties(schema);
			Subject subject = new Subject();
			LDAPAtnLoginModuleImpl module = new LDAPAtnLoginModuleImpl();
			module.initialize(subject, callbacks -> {
				((NameCallback) callbacks[0]).setName("alice");
				((PasswordCallback) callbacks[1]).setPassword("alice-password".toCharArray());
			}, new HashMap<String, Object>(), options);
			assertTrue(module.login() && module.commit());
			assertTrue(names(subject).contains(LDAPAtnLoginModuleImpl.ACCOUNT_ADMIN_V));
			module.abort();
			assertEquals(set(), names(subject));
		} finally {
			AccountUtil.setAccountSearch(false);
		}
	}

	// A server that answers every search with timeLimitExceeded: the user lookup is tried a limited
	// number of times, then the login fails.
	@Test
	void searchErrorsEndTheLogin() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		config.addAdditionalBindCredentials(example.getProperty("ldap.Principal"), example.getProperty("ldap.Credential"));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
				throw new LDAPException(ResultCode.TIME_LIMIT_EXCEEDED);
			}
		});
		InMemoryDirectoryServer failing = new InMemoryDirectoryServer(config);
		failing.startListening();
		try {
			AuthenticationProvider provider = provider("Port", String.valueOf(failing.getListenPort()));
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(FailedLoginException.class, () -> login(provider, "alice", "alice-password")));
		} finally {
			failing.shutDown(true);
		}
	}

	// With token groups (Active Directory), the login's group lookup for a user entry without
	// tokenGroups gives no groups and returns its connection to the pool once: the next two
	// connections differ. (The login's user search takes a matching rule the test server lacks.)
	@Test
	void tokenGroupLookupReturnsItsConnectionOnce() throws Exception {
		LDAPAuthenticationProviderImpl provider = (LDAPAuthenticationProviderImpl) provider(
				ActiveDirectoryAuthenticatorMBean.class, "UseTokenGroupsForGroupMembershipLookup", "true");
		Vector groups = new Vector();
		provider.delegate.oneShotGroupMembershipLookup("alice", groups);
		assertEquals(0, groups.size());
		assertNotSame(provider.delegate.getConnection(), provider.delegate.getConnection());
	}
}
