/*
 * Tests the default authenticator's management object over a live provider. Before each test the
 * embedded store is started, a provider is initialized for myrealm and wrapped in a
 * DefaultAuthenticatorImpl built from its configuration's model MBean, and the example users are
 * imported. Tests create, change and remove users and groups through that object. They check the
 * results by logging in through the provider's JAAS login module, or by walking the object's
 * cursors. The example properties are loaded through DefaultAuthenticationProviderImplTest before
 * any test here.
 */
package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.*;
import static weblogic.security.providers.authentication.LDAPAuthenticationProviderImplTest.names;
import static weblogic.security.providers.authentication.LDAPAuthenticationProviderImplTest.set;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanException;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bea.common.security.legacy.HostSecurityServices;
import com.bea.common.security.utils.CSSPlatformProxy;
import com.unboundid.ldif.LDIFReader;

import host.ExampleHost;
import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.configuration.EmbeddedLDAPMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;

// The management class of the default authenticator as the host's MBean layer builds it, on the
// configuration of the provider "default" of example/host.properties, over a fresh embedded store.
class DefaultAuthenticatorImplTest {
	/**
	 * A fresh directory per test, which holds the export file.
	 */
	@TempDir
	Path dir;
	final List<DefaultAuthenticationProviderImpl> started = new ArrayList<DefaultAuthenticationProviderImpl>();
	/**
	 * The provider most recently built by admin, used by the login checks; started keeps all of
	 * them so each is shut down.
	 */
	DefaultAuthenticationProviderImpl provider;
	DefaultAuthenticatorImpl admin;

	@BeforeAll
	static void load() throws Exception {
		DefaultAuthenticationProviderImplTest.load();
	}

	@BeforeEach
	void start() throws Exception {
		String domain = DefaultAuthenticationProviderImplTest.example.getProperty("domain");
		ManagementService.setServer(domain, true);
		EmbeddedLDAP.start(domain, ProviderConfig.create(EmbeddedLDAPMBean.class, "embeddedldap",
				DefaultAuthenticationProviderImplTest.values("embeddedldap"), null));
		// admin also sets provider and records it in started; the users are imported only after
		// that, in the same order DefaultAuthenticationProviderImplTest uses.
		admin = admin("myrealm");
		EmbeddedLDAP.getEmbeddedLDAP().importLDIF(
				new LDIFReader(DefaultAuthenticationProviderImplTest.example.getProperty("embeddedldap.ldif")));
	}

	@AfterEach
	void shutdown() {
		for (DefaultAuthenticationProviderImpl p : started) p.shutdown();
	}

	/** Initializes the provider for the realm, then builds the management object on its configuration. */
	DefaultAuthenticatorImpl admin(String realmName) throws Exception {
		RealmMBean realm = ProviderConfig.create(RealmMBean.class, realmName, new HashMap<String, String>(), null);
		Map<String, String> values = DefaultAuthenticationProviderImplTest.values("default");
		DefaultAuthenticatorMBean bean = ProviderConfig.create(DefaultAuthenticatorMBean.class, "default", values, realm);
		HostSecurityServices services = new HostSecurityServices();
		services.setDomainName(DefaultAuthenticationProviderImplTest.example.getProperty("domain"));
		provider = new DefaultAuthenticationProviderImpl();
		provider.initialize(bean, services);
		started.add(provider);
		// The management object sees the configuration only through the model MBean made from the
		// bean.
		return new DefaultAuthenticatorImpl(ProviderConfig.modelMBean(bean));
	}

	/**
	 * Drains a cursor by repeating getCurrentName and advance while haveCurrent holds, then closes
	 * it, so the cursor must not be used afterwards. A TreeSet is used, so the cursor's order and
	 * any repeats do not matter.
	 */
	static Set<String> walk(DefaultAuthenticatorImpl admin, String cursor) throws Exception {
		Set<String> names = new TreeSet<String>();
		for (; admin.haveCurrent(cursor); admin.advance(cursor)) names.add(admin.getCurrentName(cursor));
		admin.close(cursor);
		return names;
	}

	// A user and group made here log in through the default authenticator's login module.
	@Test
	void createdUserLogsInWithItsGroup() throws Exception {
		admin.createUser("erin", "erin-password", "Erin");
		admin.createGroup("auditors", "Auditors");
		admin.addMemberToGroup("auditors", "erin");
		assertEquals(set("erin", "auditors"),
				names(ExampleHost.login(provider.getLoginModuleConfiguration(), "erin", "erin-password")));
		assertTrue(admin.isMember("auditors", "erin", true));
		// listMemberGroups returns a cursor name, which walk consumes and closes.
		assertEquals(set("auditors"), walk(admin, admin.listMemberGroups("erin")));
		assertEquals("Erin", admin.getUserDescription("erin"));
	}

	@Test
	void removeMemberGroupAndUser() throws Exception {
		admin.createUser("erin", "erin-password", "Erin");
		admin.createGroup("auditors", "Auditors");
		admin.addMemberToGroup("auditors", "erin");
		admin.removeMemberFromGroup("auditors", "erin");
		assertFalse(admin.isMember("auditors", "erin", true));
		admin.removeGroup("auditors");
		assertFalse(admin.groupExists("auditors"));
		admin.removeUser("erin");
		assertFalse(admin.userExists("erin"));
		assertThrows(FailedLoginException.class,
				() -> ExampleHost.login(provider.getLoginModuleConfiguration(), "erin", "erin-password"));
	}

	@Test
	void duplicateUserShortPasswordAndUnknownUserAreRejected() throws Exception {
		// carol already exists from the imported example data.
		assertThrows(AlreadyExistsException.class, () -> admin.createUser("carol", "other-password", null));
		// The password "short" is rejected, and no partial user is left behind, as the next line
		// checks.
		assertThrows(InvalidParameterException.class, () -> admin.createUser("frank", "short", null));
		assertFalse(admin.userExists("frank"));
		assertThrows(InvalidParameterException.class, () -> admin.resetUserPassword("carol", "short"));
		// A wrong old password is reported as InvalidParameterException rather than as a login
		// failure.
		assertThrows(InvalidParameterException.class, () -> admin.changeUserPassword("carol", "wrong-password", "new-password"));
		assertThrows(NotFoundException.class, () -> admin.removeUser("nobody"));
		assertThrows(NotFoundException.class, () -> admin.getUserAttributeValue("nobody", "mail"));
		// With the right old password the change goes through, and the new password then logs in
		// with carol's groups unchanged.
		admin.changeUserPassword("carol", "carol-password", "carol-password2");
		assertEquals(set("carol", "operators", "support"),
				names(ExampleHost.login(provider.getLoginModuleConfiguration(), "carol", "carol-password2")));
	}

	@Test
	void userAttributeIsSetAndReadBack() throws Exception {
		assertTrue(admin.isUserAttributeNameSupported("mail"));
		admin.setUserAttributeValue("carol", "mail", "carol@example.com");
		assertEquals("carol@example.com", admin.getUserAttributeValue("carol", "mail"));
		// userpassword is refused as an ordinary attribute write.
		assertThrows(InvalidParameterException.class, () -> admin.setUserAttributeValue("carol", "userpassword", "x"));
	}

	// A first call whose setup fails (the store's local connection refused) leaves no half-made
	// delegate: once the store is up (started afresh), the next call sets the realm up again.
	@Test
	void failedSetupIsRetriedByTheNextCall() throws Exception {
		int closed;
		// Binding a socket on port 0 and closing it yields a local port with nothing listening, so
		// the next store connection through the proxy is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		CSSPlatformProxy.getInstance().setLocalLDAPServer("127.0.0.1", closed);
		// The refused connection surfaces from the management call wrapped in MBeanException.
		assertThrows(MBeanException.class, () -> admin.userExists("carol"));
		// The store is started afresh with the configuration bean it already had, and createUser
		// then sets the realm up again.
		EmbeddedLDAP.start(DefaultAuthenticationProviderImplTest.example.getProperty("domain"),
				EmbeddedLDAP.getEmbeddedLDAP().getEmbeddedLDAPMBean());
		admin.createUser("erin", "erin-password", "Erin");
		assertTrue(admin.userExists("erin"));
	}

	// The export names realm and domain relatively, so it imports into another (empty) realm.
	@Test
	void exportImportsIntoAnEmptyRealm() throws Exception {
		// The path only names the output; the format comes from the first argument of exportData.
		String file = dir.resolve("users.ldift").toString();
		admin.exportData("LDIFT", file, null);
		// Exporting as LDIF rather than LDIFT is rejected with InvalidParameterException.
		assertThrows(InvalidParameterException.class, () -> admin.exportData("LDIF", file, null));
		// A second admin call replaces provider with one initialized for otherrealm, while the
		// first provider stays in started.
		DefaultAuthenticatorImpl other = admin("otherrealm");
		// The new realm lists no users before the import.
		assertEquals(set(), walk(other, other.listUsers("*", 0)));
		other.importData("LDIFT", file, null);
		assertEquals(set("carol", "dave"), walk(other, other.listUsers("*", 0)));
		assertEquals(set("operators", "support"), walk(other, other.listGroups("*", 0)));
		// support's members are the group operators and the user dave. carol belongs only through
		// operators, which the recursive isMember below still finds.
		assertEquals(set("operators", "dave"), walk(other, other.listGroupMembers("support", "*", 0)));
		assertTrue(other.isMember("support", "carol", true));
		// provider is now the otherrealm one, so this login shows that carol's password and nested
		// groups came across in the import.
		assertEquals(set("carol", "operators", "support"),
				names(ExampleHost.login(provider.getLoginModuleConfiguration(), "carol", "carol-password")));
	}

	// A user in no group (no wlsMemberOf) removed from a group: nothing to remove, no error.
	@Test
	void removingAUserInNoGroupChangesNothing() throws Exception {
		admin.createUser("erin", "erin-password", "Erin");
		admin.createGroup("auditors", "Auditors");
		// No exception is expected here.
		admin.removeMemberFromGroup("auditors", "erin");
		assertFalse(admin.isMember("auditors", "erin", true));
	}
}
