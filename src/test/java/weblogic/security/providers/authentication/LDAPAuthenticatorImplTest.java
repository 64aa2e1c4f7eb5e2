package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bea.common.security.legacy.HostSecurityServices;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

import host.ExampleHost;
import weblogic.management.security.ProviderConfig;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.spi.AuthenticationProvider;

// The management object of the LDAP authenticator "ldap" of example/host.properties, built as the
// host's MBean layer does (after the provider is initialized, over the same configuration bean),
// against the example's directory in an in-memory LDAP server (a fresh one per test: passwords change).
class LDAPAuthenticatorImplTest {
	InMemoryDirectoryServer server;
	AuthenticationProvider provider;
	LDAPAuthenticatorImpl admin;
	LDAPAuthenticatorMBean bean;

	@BeforeEach
	void start() throws Exception {
		Properties example = new Properties();
		try (FileInputStream in = new FileInputStream("example/host.properties")) {
			example.load(in);
		}
		server = ExampleHost.ldapServer(example.getProperty("ldap.ldif"), example.getProperty("ldap.Principal"),
				example.getProperty("ldap.Credential"));
		Map<String, String> values = new HashMap<String, String>();
		for (String key : example.stringPropertyNames()) {
			if (key.startsWith("ldap.")) values.put(key.substring(5), example.getProperty(key));
		}
		values.put("Host", "127.0.0.1");
		values.put("Port", String.valueOf(server.getListenPort()));
		bean = ProviderConfig.create(LDAPAuthenticatorMBean.class, "ldap", values, null);
		provider = (AuthenticationProvider) Class.forName(example.getProperty("ldap.class")).getDeclaredConstructor().newInstance();
		provider.initialize(bean, new HostSecurityServices());
		admin = new LDAPAuthenticatorImpl(ProviderConfig.modelMBean(bean));
	}

	@AfterEach
	void stop() {
		provider.shutdown();
		server.shutDown(true);
	}

	/**
	 * Walks and closes a cursor: "name" or "name dn" per entry. (A cursor closed before its search is
	 * done sends an abandon request that the in-memory server refuses, dropping the connection.)
	 */
	List<String> walk(String cursor, boolean dn) throws Exception {
		List<String> names = new ArrayList<String>();
		for (; admin.haveCurrent(cursor); admin.advance(cursor)) {
			names.add(admin.getCurrentName(cursor) + (dn ? " " + admin.getCurrentDNName(cursor) : ""));
		}
		admin.close(cursor);
		return names;
	}

	void login(String user, String password) throws Exception {
		ExampleHost.login(provider.getLoginModuleConfiguration(), user, password);
	}

	// Users and a group's members listed through the management object.
	@Test
	void listsUsersAndGroupMembers() throws Exception {
		assertEquals(List.of("alice uid=alice,ou=people,dc=example,dc=com", "bob uid=bob,ou=people,dc=example,dc=com"),
				walk(admin.listUsers("*", 0), true));
		assertEquals(List.of("bob"), walk(admin.listUsers("b*", 0), false));
		assertEquals(List.of("developers", "bob"), walk(admin.listGroupMembers("engineering", "*", 0), false));
		assertEquals(List.of("alice"), walk(admin.listGroupMembers("readers", "*", 0), false));
		assertEquals(List.of("developers", "readers"), walk(admin.listMemberGroups("alice"), false));
		assertTrue(admin.userExists("alice"));
		assertFalse(admin.groupExists("nobody"));
	}

	@Test
	void isMemberDirectOrRecursive() throws Exception {
		assertTrue(admin.isMember("developers", "alice", false));
		assertFalse(admin.isMember("staff", "alice", false));
		assertTrue(admin.isMember("staff", "alice", true));
		assertTrue(admin.isMember("staff", "developers", true));
		assertFalse(admin.isMember("developers", "bob", true));
		assertThrows(NotFoundException.class, () -> admin.isMember("nobody", "alice", true));
	}

	@Test
	void changePasswordChecksTheOldOne() throws Exception {
		assertThrows(InvalidParameterException.class, () -> admin.changeUserPassword("alice", "wrong-password", "alice-new-password"));
		login("alice", "alice-password");
		admin.changeUserPassword("alice", "alice-password", "alice-new-password");
		login("alice", "alice-new-password");
		assertThrows(FailedLoginException.class, () -> login("alice", "alice-password"));
		assertThrows(NotFoundException.class, () -> admin.changeUserPassword("nobody", "x", "nobody-password"));
	}

	@Test
	void resetPasswordThenLogin() throws Exception {
		admin.resetUserPassword("bob", "bob-reset-password");
		login("bob", "bob-reset-password");
		assertThrows(InvalidParameterException.class, () -> admin.resetUserPassword("bob", "short"));
		assertThrows(NotFoundException.class, () -> admin.resetUserPassword("nobody", "nobody-password"));
	}

	// The host's configuration changes: a new Credential rebuilds the pool (pooled connections stay
	// bound with the old one), a new ConnectionPoolSize rebuilds both pools.
	@Test
	void configurationChangesRebuildThePools() throws Exception {
		assertEquals(2, walk(admin.listUsers("*", 0), false).size());
		ProviderConfig.update(bean, "Credential", "wrong-secret");
		assertThrows(LDAPAtnDelegateException.class, () -> admin.listUsers("*", 0));
		ProviderConfig.update(bean, "Credential", "manager-secret");
		assertEquals(2, walk(admin.listUsers("*", 0), false).size());
		ProviderConfig.update(bean, "ConnectionPoolSize", "2");
		login("alice", "alice-password");
		assertEquals(2, walk(admin.listUsers("*", 0), false).size());
	}

	@Test
	void badCursorsAndArguments() throws Exception {
		String cursor = admin.listUsers("*", 0);
		walk(cursor, false);
		assertThrows(InvalidCursorException.class, () -> admin.haveCurrent(cursor));
		assertThrows(InvalidCursorException.class, () -> admin.getCurrentName("no-such-cursor"));
		assertThrows(InvalidCursorException.class, () -> admin.getCurrentDNName(null));
		assertThrows(InvalidParameterException.class, () -> admin.listUsers("*", -1));
		assertThrows(InvalidParameterException.class, () -> admin.listGroupMembers(null, "*", 0));
		assertThrows(NotFoundException.class, () -> admin.listGroupMembers("nobody", "*", 0));
	}

	// A group entry without the name attribute is skipped; the groups after it are still listed.
	@Test
	void namelessStaticGroupIsSkipped() throws Exception {
		server.add("dn: ou=nameless,ou=groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "ou: nameless",
				"uniqueMember: uid=alice,ou=people,dc=example,dc=com");
		server.add("dn: ou=testers,ou=groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "ou: testers",
				"cn: testers", "uniqueMember: uid=alice,ou=people,dc=example,dc=com");
		assertEquals(List.of("developers", "testers", "readers"), walk(admin.listMemberGroups("alice"), false));
	}

	// A direct membership named in the user's memberOf counts whatever its place among the values.
	@Test
	void directDynamicMembershipAfterAnother() throws Exception {
		server.modify("dn: uid=bob,ou=people,dc=example,dc=com", "changetype: modify", "replace: memberOf",
				"memberOf: cn=readers,ou=groups,dc=example,dc=com", "memberOf: cn=auditors,ou=groups,dc=example,dc=com");
		assertTrue(admin.isMember("auditors", "bob", false));
		assertFalse(admin.isMember("staff", "bob", false));
	}

	// The delegate's own check of the old password (the account delegates call it directly): on a
	// server that answers searches of bound connections only, a wrong old password leaves the
	// pooled connection bound as the principal for the next operation.
	@Test
	void wrongOldPasswordKeepsThePrincipalBound() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		config.addAdditionalBindCredentials(bean.getPrincipal(), bean.getCredential());
		config.setSchema(null);
		config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
		InMemoryDirectoryServer bound = new InMemoryDirectoryServer(config);
		bound.importFromLDIF(true, "example/ldap.ldif");
		bound.startListening();
		try {
			ProviderConfig.update(bean, "Port", String.valueOf(bound.getListenPort()));
			LDAPAtnDelegate delegate = new LDAPAtnDelegate(bean);
			assertThrows(InvalidParameterException.class, () -> delegate.changeUserPassword("alice", "wrong-password", "alice-new-password"));
			assertTrue(delegate.userExists("bob"));
			delegate.close();
		} finally {
			bound.shutDown(true);
		}
	}
}
