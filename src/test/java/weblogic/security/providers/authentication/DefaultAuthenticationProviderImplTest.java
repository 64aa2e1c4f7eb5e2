/*
 * Drives the default authenticator end to end. Each test starts the embedded store from the
 * example properties, builds the provider's configuration beans, initializes the provider
 * reflectively and imports the example users. It then logs in through JAAS or asks the provider
 * for UsernameToken digests and derived keys. The static properties are loaded once before any
 * test, and DefaultAuthenticatorImplTest reads them and values through this class.
 */
package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.*;
import static weblogic.security.providers.authentication.LDAPAuthenticationProviderImplTest.names;
import static weblogic.security.providers.authentication.LDAPAuthenticationProviderImplTest.set;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bea.common.security.legacy.HostSecurityServices;
import com.unboundid.ldif.LDIFReader;

import host.ExampleHost;
import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.configuration.EmbeddedLDAPMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;
import weblogic.security.spi.DigestNotAvailableException;

// The default authenticator "default" of example/host.properties on a fresh embedded LDAP store
// holding the example's users (example/embedded.ldif), logging in through JAAS as the host does.
class DefaultAuthenticationProviderImplTest {
	static final Properties example = new Properties();
	/**
	 * Every provider built during a test goes here, so the after-each hook shuts each one down
	 * even when an assertion failed midway.
	 */
	final List<DefaultAuthenticationProviderImpl> started = new ArrayList<DefaultAuthenticationProviderImpl>();

	@BeforeAll
	static void load() throws Exception {
		try (FileInputStream in = new FileInputStream("example/host.properties")) {
			example.load(in);
		}
	}

	@AfterEach
	void shutdown() {
		for (DefaultAuthenticationProviderImpl provider : started) provider.shutdown();
	}

	/**
	 * Keeps the properties under a prefix, with the prefix and its dot stripped. With name
	 * "default", the key "default.PasswordDigestEnabled" becomes "PasswordDigestEnabled", while
	 * "defaultX.y" does not match because the dot is part of the test.
	 */
	static Map<String, String> values(String name) {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : example.stringPropertyNames()) {
			if (key.startsWith(name + ".")) values.put(key.substring(name.length() + 1), example.getProperty(key));
		}
		return values;
	}

	/**
	 * Starts the embedded store, loads and initializes the provider as the host does (the example's
	 * values changed by name/value pairs), then writes the example's users and groups into the store.
	 */
	DefaultAuthenticationProviderImpl provider(String... changes) throws Exception {
		String domain = example.getProperty("domain");
		ManagementService.setServer(domain, true);
		EmbeddedLDAP.start(domain, ProviderConfig.create(EmbeddedLDAPMBean.class, "embeddedldap", values("embeddedldap"), null));
		Map<String, String> values = values("default");
		// changes holds alternating names and values, and each pair overrides the example's value
		// for that name. An odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < changes.length; i += 2) values.put(changes[i], changes[i + 1]);
		// The realm takes its name from the example and has no attributes; it becomes the parent
		// of the provider bean.
		RealmMBean realm = ProviderConfig.create(RealmMBean.class, example.getProperty("realm"), new HashMap<String, String>(), null);
		Object bean = ProviderConfig.create(DefaultAuthenticatorMBean.class, "default", values, realm);
		HostSecurityServices services = new HostSecurityServices();
		services.setDomainName(domain);
		// The class comes from the example's default.class, so a ClassCastException here means the
		// properties name another class.
		DefaultAuthenticationProviderImpl provider = (DefaultAuthenticationProviderImpl) Class
				.forName(example.getProperty("default.class")).getDeclaredConstructor().newInstance();
		provider.initialize((DefaultAuthenticatorMBean) bean, services);
		// Recorded right after initialize, so shutdown still runs if the import below fails.
		started.add(provider);
		// Entries are written only after the provider is initialized, so how passwords get stored
		// follows its PasswordDigestEnabled setting, which noDigestsUnlessEnabled relies on.
		EmbeddedLDAP.getEmbeddedLDAP().importLDIF(new LDIFReader(example.getProperty("embeddedldap.ldif")));
		return provider;
	}

	/**
	 * SHA-1 over the UTF-8 bytes of the parts in order, with no separators, so sha1("a", "b")
	 * equals the digest of "ab".
	 */
	static byte[] sha1(String... parts) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		for (String part : parts) sha1.update(part.getBytes(StandardCharsets.UTF_8));
		return sha1.digest();
	}

	// Name and password against the store (kept encrypted, as digests are enabled); carol is in
	// operators, which is in support.
	@Test
	void passwordLoginGivesUserAndNestedGroups() throws Exception {
		DefaultAuthenticationProviderImpl provider = provider();
		assertEquals(set("carol", "operators", "support"),
				names(ExampleHost.login(provider.getLoginModuleConfiguration(), "carol", "carol-password")));
		assertEquals(set("dave", "support"),
				names(ExampleHost.login(provider.getLoginModuleConfiguration(), "dave", "dave-password")));
		// A known user with another user's password and an unknown user both fail with
		// FailedLoginException specifically.
		assertThrows(FailedLoginException.class,
				() -> ExampleHost.login(provider.getLoginModuleConfiguration(), "carol", "dave-password"));
		assertThrows(FailedLoginException.class,
				() -> ExampleHost.login(provider.getLoginModuleConfiguration(), "nobody", "carol-password"));
	}

	@Test
	void assertionLoginGivesUserAndNestedGroups() throws Exception {
		DefaultAuthenticationProviderImpl provider = provider();
		assertEquals(set("carol", "operators", "support"),
				names(ExampleHost.login(provider.getAssertionModuleConfiguration(), "carol", null)));
		// The assertion module takes only a name, with a null password; an unknown name fails with
		// some LoginException.
		assertThrows(LoginException.class, () -> ExampleHost.login(provider.getAssertionModuleConfiguration(), "nobody", null));
	}

	// The UsernameToken formulas over the stored password.
	@Test
	void digestAndDerivedKeyComeFromTheStoredPassword() throws Exception {
		DefaultAuthenticationProviderImpl provider = provider();
		String created = "2026-01-01T00:00:00Z";
		// The expected digest is SHA-1 over nonce, then created, then the password.
		assertArrayEquals(sha1("n0nce", created, "carol-password"),
				provider.getPasswordDigest("carol", "n0nce".getBytes(StandardCharsets.UTF_8), created));
		// The expected key for iteration count 3 is SHA-1 over password plus salt, then two more
		// SHA-1 rounds over that result, three hashes in all.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MessageDigest.getInstance("SHA-1")
				.digest(sha1("carol-password", "salt"))),
				provider.getDerivedKey("carol", "salt".getBytes(StandardCharsets.UTF_8), 3));
		// An unknown user has no stored password, so both calls throw whatever nonce or salt is
		// given.
		assertThrows(DigestNotAvailableException.class, () -> provider.getPasswordDigest("nobody", new byte[1], created));
		assertThrows(DigestNotAvailableException.class, () -> provider.getDerivedKey("nobody", new byte[1], 3));
	}

	// Without PasswordDigestEnabled the store keeps passwords as written: logins work, digests don't.
	@Test
	void noDigestsUnlessEnabled() throws Exception {
		// The override pair changes PasswordDigestEnabled for this provider only.
		DefaultAuthenticationProviderImpl provider = provider("PasswordDigestEnabled", "false");
		assertEquals(set("dave", "support"),
				names(ExampleHost.login(provider.getLoginModuleConfiguration(), "dave", "dave-password")));
		assertThrows(DigestNotAvailableException.class,
				() -> provider.getPasswordDigest("dave", new byte[1], "2026-01-01T00:00:00Z"));
		assertThrows(DigestNotAvailableException.class, () -> provider.getDerivedKey("dave", new byte[1], 3));
	}
}
