package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bea.common.security.legacy.HostSecurityServices;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldif.LDIFReader;

import host.ExampleHost;
import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.configuration.EmbeddedLDAPMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.utils.AccountUtil;
import weblogic.security.utils.CSSDelegatesCombiner;
import weblogic.security.utils.LdapAccountDelegate;
import weblogic.security.utils.LdapAccountDelegate.AtnDelegateCaller;

// With account search on, as the host switches it: the account delegates that the default
// authenticator (embedded store, example/embedded.ldif) and the LDAP authenticator (example/ldap.ldif)
// register, reached through the host's registry and given their schema from example/host.properties.
class LdapAccountDelegateImplTest {
	static final Properties example = new Properties();
	static final CSSDelegatesCombiner registry = CSSDelegatesCombiner.getInstance();
	final List<AuthenticationProvider> started = new ArrayList<AuthenticationProvider>();
	final List<InMemoryDirectoryServer> servers = new ArrayList<InMemoryDirectoryServer>();
	final RealmMBean realm = ProviderConfig.create(RealmMBean.class, "myrealm", new HashMap<String, String>(), null);
	ProviderMBean bean;

	@BeforeAll
	static void load() throws Exception {
		try (FileInputStream in = new FileInputStream("example/host.properties")) {
			example.load(in);
		}
	}

	@BeforeEach
	void accountSearchOn() {
		AccountUtil.setAccountSearch(Boolean.parseBoolean(example.getProperty("accountSearch")));
	}

	@AfterEach
	void shutdown() {
		for (AuthenticationProvider provider : started) provider.shutdown();
		for (InMemoryDirectoryServer server : servers) server.shutDown(true);
		AccountUtil.setAccountSearch(false);
	}

	static Map<String, String> values(String name) {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : example.stringPropertyNames()) {
			if (key.startsWith(name + ".")) values.put(key.substring(name.length() + 1), example.getProperty(key));
		}
		return values;
	}

	/** Starts provider "name" as the host does; gives the account delegate it registered its schema. */
	LdapAccountDelegate start(String name, Map<String, String> values) throws Exception {
		bean = (ProviderMBean) ProviderConfig.create(Class.forName(example.getProperty(name + ".config")), name, values, realm);
		HostSecurityServices services = new HostSecurityServices();
		services.setDomainName(example.getProperty("domain"));
		AuthenticationProvider provider = (AuthenticationProvider) Class.forName(example.getProperty(name + ".class"))
				.getDeclaredConstructor().newInstance();
		provider.initialize(bean, services);
		started.add(provider);
		LdapAccountDelegate accounts = registry.getDelegate(bean, AtnDelegateCaller.Authenticator);
		Properties schema = new Properties();
		schema.putAll(values("accounts-" + name));
		accounts.setGlobalConfigProperties(schema);
		return accounts;
	}

	/** The default authenticator on a fresh embedded store holding the example's users and groups. */
	LdapAccountDelegate embedded() throws Exception {
		ManagementService.setServer("mydomain", true);
		EmbeddedLDAP.start("mydomain", ProviderConfig.create(EmbeddedLDAPMBean.class, "embeddedldap", values("embeddedldap"), null));
		LdapAccountDelegate accounts = start("default", values("default"));
		EmbeddedLDAP.getEmbeddedLDAP().importLDIF(new LDIFReader(example.getProperty("embeddedldap.ldif")));
		return accounts;
	}

	LdapAccountDelegate ldap() throws Exception {
		InMemoryDirectoryServer server = ExampleHost.ldapServer(example.getProperty("ldap.ldif"),
				example.getProperty("ldap.Principal"), example.getProperty("ldap.Credential"));
		servers.add(server);
		Map<String, String> values = values("ldap");
		values.put("Host", "127.0.0.1");
		values.put("Port", String.valueOf(server.getListenPort()));
		return start("ldap", values);
	}

	Subject login(String user) throws Exception {
		return ExampleHost.login(started.get(0).getLoginModuleConfiguration(), user, user + "-password");
	}

	/** The user's accounts: the list the login module puts among the Subject's private credentials. */
	static List<WLSGroupImpl> accounts(Subject subject) {
		return (List<WLSGroupImpl>) subject.getPrivateCredentials(List.class).iterator().next();
	}

	static List<String> names(List<? extends Principal> principals) {
		List<String> names = new ArrayList<String>();
		for (Principal p : principals) names.add(p.getName());
		return names;
	}

	static List<String> walk(LdapAccountDelegate accounts, String cursor) throws Exception {
		List<String> names = new ArrayList<String>();
		for (; accounts.hasNext(cursor); accounts.advanceCursor(cursor)) names.add(accounts.getCurrentNameOfCursor(cursor));
		accounts.closeCursor(cursor);
		return names;
	}

	// An account created in the store, a user added, the account's users listed, and the
	// user's login Subject holding the account principal (name, then GUID, then DN, as the host's
	// PrincipalFactory takes them) with the virtual account administrators group.
	@Test
	void accountJoinsTheUsersLoginSubject() throws Exception {
		LdapAccountDelegate accounts = embedded();
		accounts.createAccount("acme", "Acme");
		accounts.addUsertoAccounts("carol", new String[] { "acme" });
		assertEquals(List.of("carol"), walk(accounts, accounts.listAccountUsers("acme", "*", 0)));
		Subject carol = login("carol");
		assertEquals(List.of("acme"), names(accounts(carol)));
		assertEquals("cn=acme,ou=accounts,ou=myrealm,dc=mydomain", accounts(carol).get(0).getDn());
		assertTrue(carol.getPrincipals().contains(new WLSGroupImpl("AccountAdministrators_virtual")));
		assertEquals(List.of(), accounts(login("dave")));
	}

	// isUserinAccount, then the user removed from the account and the account deleted.
	@Test
	void membershipRemovalAndDeletion() throws Exception {
		LdapAccountDelegate accounts = embedded();
		accounts.addUsertoAccounts("carol", new String[] { "acme", "ops" });
		accounts.addUsertoAccounts("dave", new String[] { "ops" });
		assertTrue(accounts.isUserinAccount("carol", "acme"));
		assertFalse(accounts.isUserinAccount("dave", "acme"));

		accounts.deleteUserFromAccounts("carol", new String[] { "acme" });
		assertFalse(accounts.isUserinAccount("carol", "acme"));
		assertEquals(List.of("ops"), names(accounts(login("carol"))));

		accounts.deleteAccount("ops");
		assertEquals(List.of("acme"), walk(accounts, accounts.listAccounts("*", 0)));
		assertNull(accounts.getEntry("ops", LdapAccountDelegate.Id.Account));
		assertEquals(List.of(), accounts(login("dave")));
		assertFalse(login("dave").getPrincipals().contains(new WLSGroupImpl("AccountAdministrators_virtual")));
	}

	// The LDAP store's static account found by pattern, its members listed, and a user's accounts from itself and its groups.
	@Test
	void staticAccountsOfUsersAndGroups() throws Exception {
		LdapAccountDelegate accounts = ldap();
		assertEquals(List.of("payroll"), walk(accounts, accounts.listAccounts("pay*", 0)));
		assertEquals(List.of("alice", "auditors"), walk(accounts, accounts.listAccountUsers("payroll", "*", 0)));
		assertEquals(List.of("payroll"), names(accounts(login("alice"))));
		assertEquals(List.of("payroll"), names(accounts(login("bob"))));
		assertTrue(accounts.isUserinAccount("alice", "payroll"));
		assertThrows(UnsupportedOperationException.class, () -> accounts.createAccount("acme", "Acme"));
	}

	// An account's properties given a second time stay with the account; the shared account search keeps its base DN.
	@Test
	void accountPropertiesLeaveTheSharedSchema() throws Exception {
		LdapAccountDelegate accounts = ldap();
		Properties props = new Properties();
		props.setProperty(LdapAccountDelegateImpl.ACCOUNT_BASE_DN, "ou=elsewhere,dc=example,dc=com");
		accounts.setAccountConfigProperties("payroll", props);
		accounts.setAccountConfigProperties("payroll", props);
		assertEquals(List.of("payroll"), walk(accounts, accounts.listAccounts("*", 0)));
	}

	// Each delegate is unregistered under the caller kind it was registered with, leaving the others.
	@Test
	void cleanupRemovesTheDelegateItRegistered() throws Exception {
		embedded();
		EmbeddedLDAPAtnDelegate atnDelegate = new EmbeddedLDAPAtnDelegate((DefaultAuthenticatorMBean) bean,
				(DefaultAuthenticatorMBean) bean, "myrealm", "mydomain", false);
		LdapAccountDelegate asserter = EmbeddedLdapAccountDelegateImpl.createAccountDelegate(bean,
				(DefaultAuthenticatorMBean) bean, "myrealm", "mydomain", false, atnDelegate, AtnDelegateCaller.Assertor);
		assertSame(asserter, registry.getDelegate(bean, AtnDelegateCaller.Assertor));
		asserter.cleanupRegister();
		atnDelegate.close();
		assertNull(registry.getDelegate(bean, AtnDelegateCaller.Assertor));
		assertNotNull(registry.getDelegate(bean, AtnDelegateCaller.Authenticator));
		started.remove(0).shutdown();
		assertNull(registry.getDelegate(bean, AtnDelegateCaller.Authenticator));

		ldap().cleanupRegister();
		assertNull(registry.getDelegate(bean, AtnDelegateCaller.Authenticator));
	}
}
