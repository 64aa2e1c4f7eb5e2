/*
 * Tests the default identity asserter. Once for the class, the embedded store is started, the
 * default authenticator is initialized over the example users, and an H2 replay-detection database
 * is created from the example script and bound in JNDI as replayDS. Each test builds an asserter
 * and passes a token through assertAs under a chosen caller. The resulting callback handler is
 * read either directly for the user name, or through a login with the authenticator's assertion
 * module to collect the user and group principals. The cases are certificate chains, distinguished
 * names, signed authenticated users, UsernameToken digests with expiry and replay, and the limits
 * on types and callers.
 */
package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.x500.X500Principal;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.AfterAll;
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
import weblogic.security.WSUserPasswordDigest;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.acl.internal.AuthenticatedUser;
import weblogic.security.acl.internal.ClusterRealm;
import weblogic.security.principal.WLSUserImpl;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.spi.IdentityAssertionException;

// The identity asserter "asserter" of example/host.properties, with the example's default
// authenticator on a fresh embedded store and the replay detection data source bound by name.
class DefaultIdentityAsserterProviderImplTest {
	/**
	 * This class's own copy of the example, loaded in start before anything reads it.
	 */
	static final Properties example = new Properties();
	/**
	 * Shared by all tests: the realm is the parent of every asserter bean, and the authenticator
	 * maps asserted names to groups in names.
	 */
	static RealmMBean realm;
	static DefaultAuthenticationProviderImpl authenticator;
	final List<DefaultIdentityAsserterProviderImpl> started = new ArrayList<DefaultIdentityAsserterProviderImpl>();

	/**
	 * Same prefix filter as in DefaultAuthenticationProviderImplTest: a key "asserter.X" becomes
	 * "X".
	 */
	static Map<String, String> values(String name) {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : example.stringPropertyNames()) {
			if (key.startsWith(name + ".")) values.put(key.substring(name.length() + 1), example.getProperty(key));
		}
		return values;
	}

	@BeforeAll
	static void start() throws Exception {
		try (FileInputStream in = new FileInputStream("example/host.properties")) {
			example.load(in);
		}
		String domain = example.getProperty("domain");
		ManagementService.setServer(domain, true);
		EmbeddedLDAP.start(domain, ProviderConfig.create(EmbeddedLDAPMBean.class, "embeddedldap", values("embeddedldap"), null));
		realm = ProviderConfig.create(RealmMBean.class, example.getProperty("realm"), new HashMap<String, String>(), null);
		HostSecurityServices services = new HostSecurityServices();
		services.setDomainName(domain);
		authenticator = new DefaultAuthenticationProviderImpl();
		authenticator.initialize(ProviderConfig.create(DefaultAuthenticatorMBean.class, "default", values("default"), realm), services);
		EmbeddedLDAP.getEmbeddedLDAP().importLDIF(new LDIFReader(example.getProperty("embeddedldap.ldif")));

		// Set before any InitialContext is created, so the rebinds and lookups in these tests go
		// through this factory.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(example.getProperty("datasource.replayDS.url"));
		// Runs the example's script against the database at the example URL before the data source
		// is bound under its name.
		try (Connection c = ds.getConnection(); FileReader in = new FileReader(example.getProperty("datasource.replayDS.script"))) {
			RunScript.execute(c, in);
		}
		// rebind replaces any object already bound to the name instead of failing.
		new InitialContext().rebind("replayDS", ds);
	}

	@AfterAll
	static void stop() {
		// Asserters are shut down after each test; the shared authenticator only after all tests.
		authenticator.shutdown();
	}

	@AfterEach
	void shutdown() {
		for (DefaultIdentityAsserterProviderImpl provider : started) provider.shutdown();
	}

	/** Loads and initializes the asserter as the host does, the example's values changed by name/value pairs. */
	DefaultIdentityAsserterProviderImpl asserter(String... changes) throws Exception {
		Map<String, String> values = values("asserter");
		// Alternating name/value pairs override the example's values; later pairs win.
		for (int i = 0; i < changes.length; i += 2) values.put(changes[i], changes[i + 1]);
		DefaultIdentityAsserterProviderImpl provider = (DefaultIdentityAsserterProviderImpl) Class
				.forName(example.getProperty("asserter.class")).getDeclaredConstructor().newInstance();
		HostSecurityServices services = new HostSecurityServices();
		services.setDomainName(example.getProperty("domain"));
		provider.initialize(ProviderConfig.create(DefaultIdentityAsserterMBean.class, "asserter", values, realm), services);
		started.add(provider);
		return provider;
	}

	/** Asserts the token as the host does, running as the given caller (none for null). */
	static CallbackHandler assertAs(String caller, DefaultIdentityAsserterProviderImpl provider, String type, Object token)
			throws Exception {
		// The subject holds one user principal when a caller is given and none otherwise.
		// assertIdentity runs inside runAs, so that subject is the current caller during the
		// assertion.
		AuthenticatedSubject subject = new AuthenticatedSubject();
		if (caller != null) subject.getPrincipals().add(new WLSUserImpl(caller));
		return SecurityServiceManager.runAs(subject, () -> provider.getIdentityAsserter().assertIdentity(type, token));
	}

	static String name(CallbackHandler handler) throws Exception {
		// Only the name is requested; the prompt text does not affect the result.
		NameCallback name = new NameCallback("username: ");
		handler.handle(new Callback[] { name });
		return name.getName();
	}

	static Set<String> names(CallbackHandler handler) throws Exception {
		Set<String> names = new TreeSet<String>();
		// Logging in with the asserter's handler through the assertion module gives the user plus
		// all its groups from the store.
		for (Principal p : ExampleHost.login(authenticator.getAssertionModuleConfiguration(), handler).getPrincipals()) {
			names.add(p.getName());
		}
		return names;
	}

	/**
	 * Builds a token as a client would: a random 16-byte nonce, then Base64 of SHA-1 over nonce,
	 * created and password. The random nonce keeps each token distinct, so only a reused token
	 * counts as a replay.
	 */
	static WSUserPasswordDigest usernameToken(String user, String password, String created) throws Exception {
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(nonce);
		sha1.update(created.getBytes(StandardCharsets.UTF_8));
		// digest(bytes) adds the password as the last update before finishing.
		byte[] digest = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
		return new WSUserPasswordDigest(user, Base64.getEncoder().encodeToString(digest),
				Base64.getEncoder().encodeToString(nonce), created);
	}

	// The chain maps through its E attribute cut at "@" to carol, whom the default
	// authenticator's assertion module gives her groups.
	@Test
	void x509ChainAssertsToMappedUserAndGroups() throws Exception {
		X509Certificate[] chain;
		try (FileInputStream in = new FileInputStream("example/pki/carol.pem")) {
			chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
		}
		CallbackHandler handler = assertAs(null, asserter(), "X.509", chain);
		assertEquals("carol", name(handler));
		assertEquals(Set.of("carol", "operators", "support"), names(handler));
	}

	@Test
	void onlyActiveTypesFromTrustedCallers() throws Exception {
		// Only two types are active, so the AuthenticatedUser assertion below is refused even from
		// the caller server.
		DefaultIdentityAsserterProviderImpl provider = asserter("ActiveTypes", "X.509, CSI.PrincipalName");
		assertThrows(IdentityAssertionException.class,
				() -> assertAs("server", provider, "AuthenticatedUser", ClusterRealm.THE_ONE.sign("carol")));
		// CSI.PrincipalName is refused from mallory and from no caller, but accepted from server.
		assertThrows(IdentityAssertionException.class, () -> assertAs("mallory", provider, "CSI.PrincipalName", "dave"));
		assertThrows(IdentityAssertionException.class, () -> assertAs(null, provider, "CSI.PrincipalName", "dave"));
		assertEquals("dave", name(assertAs("server", provider, "CSI.PrincipalName", "dave")));
	}

	@Test
	void distinguishedNameMapsThroughTheDelimitedAttribute() throws Exception {
		DefaultIdentityAsserterProviderImpl provider = asserter();
		// The DN carries an EMAILADDRESS attribute whose part before "@" is dave.
		byte[] dn = new X500Principal("EMAILADDRESS=dave@example.com, CN=Dave, O=Example").getEncoded();
		assertEquals(Set.of("dave", "support"), names(assertAs("server", provider, "CSI.DistinguishedName", dn)));
		byte[] noMail = new X500Principal("CN=dave, O=Example").getEncoded();
		// Without that attribute there is no name to map, so the assertion fails even though CN is
		// dave.
		assertThrows(IdentityAssertionException.class, () -> assertAs("server", provider, "CSI.DistinguishedName", noMail));
	}

	@Test
	void onlyTheHostsSignatureAssertsAnAuthenticatedUser() throws Exception {
		DefaultIdentityAsserterProviderImpl provider = asserter();
		// A token signed for carol asserts carol even with no caller.
		assertEquals("carol", name(assertAs(null, provider, "AuthenticatedUser", ClusterRealm.THE_ONE.sign("carol"))));
		// The forged token names carol but carries the signature made for dave, so it does not
		// match.
		AuthenticatedUser forged = new AuthenticatedUser("carol", ClusterRealm.THE_ONE.sign("dave").getSignature());
		assertThrows(IdentityAssertionException.class, () -> assertAs(null, provider, "AuthenticatedUser", forged));
	}

	// The digest over the stored password, created within the period (300 s in the example), accepted once.
	@Test
	void passwordDigestChecksPasswordCreatedTimeAndReplay() throws Exception {
		DefaultIdentityAsserterProviderImpl provider = asserter();
		// Instant.toString gives the ISO-8601 UTC form that the token's created field holds.
		String now = Instant.now().toString();
		WSUserPasswordDigest token = usernameToken("carol", "carol-password", now);
		assertEquals(Set.of("carol", "operators", "support"), names(assertAs(null, provider, "wsse:PasswordDigest", token)));
		IdentityAssertionException replay = assertThrows(IdentityAssertionException.class,
				() -> assertAs(null, provider, "wsse:PasswordDigest", token));
		// The message tells a replay apart from the other failures.
		assertTrue(replay.getMessage().startsWith("Replayed"), replay.getMessage());
		// A wrong password with a fresh nonce fails on the digest rather than on replay.
		assertThrows(IdentityAssertionException.class,
				() -> assertAs(null, provider, "wsse:PasswordDigest", usernameToken("carol", "dave-password", now)));
		// Created 600 s ago, twice the example's period, so the token has expired.
		String old = Instant.now().minusSeconds(600).toString();
		assertThrows(IdentityAssertionException.class,
				() -> assertAs(null, provider, "wsse:PasswordDigest", usernameToken("carol", "carol-password", old)));
		// A period of more than 2^31 ms.
		DefaultIdentityAsserterProviderImpl longPeriod = asserter("DigestExpirationTimePeriod", "3000000");
		assertEquals("carol", name(assertAs(null, longPeriod, "wsse:PasswordDigest", usernameToken("carol", "carol-password", now))));
	}

	// The replay checks of several assertions leave no statement open on the data source's connection.
	@Test
	void replayDetectionClosesItsStatements() throws Exception {
		DataSource replay = (DataSource) new InitialContext().lookup("replayDS");
		List<Statement> statements = new ArrayList<Statement>();
		try (Connection conn = replay.getConnection()) {
			// The proxy connection forwards every call to the real one and records each Statement
			// returned.
			Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { Connection.class }, (proxy, method, args) -> {
						Object result = method.invoke(conn, args);
						if (result instanceof Statement) statements.add((Statement) result);
						return result;
					});
			// The proxy data source hands out that same recording connection on every call, and
			// binding it under a second name points the asserter below at it.
			new InitialContext().rebind("recordingDS", Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { DataSource.class }, (proxy, method, args) -> recording));
			DefaultIdentityAsserterProviderImpl provider = asserter("DigestDataSourceName", "recordingDS");
			// Three fresh tokens mean three replay checks.
			for (int i = 0; i < 3; i++) {
				String now = Instant.now().toString();
				assertEquals("carol", name(assertAs(null, provider, "wsse:PasswordDigest", usernameToken("carol", "carol-password", now))));
			}
			// Only statements made through the recording connection are checked; the try closes
			// the real connection afterwards.
			for (Statement statement : statements) assertTrue(statement.isClosed());
		}
	}

	// Two callers asserting their own tokens at the same time are both accepted.
	@Test
	void concurrentPasswordDigestsAreAccepted() throws Exception {
		DefaultIdentityAsserterProviderImpl provider = asserter();
		// Two threads take 200 tasks, so assertions of distinct tokens overlap on the shared
		// asserter and its replay store.
		ExecutorService callers = Executors.newFixedThreadPool(2);
		try {
			List<Future<CallbackHandler>> results = new ArrayList<Future<CallbackHandler>>();
			for (int i = 0; i < 200; i++) {
				// Each token is built on the test thread before it is submitted, with its own
				// nonce, so none replays another.
				WSUserPasswordDigest token = usernameToken("carol", "carol-password", Instant.now().toString());
				results.add(callers.submit(() -> assertAs(null, provider, "wsse:PasswordDigest", token)));
			}
			// get rethrows a failed assertion as ExecutionException, which fails the test.
			for (Future<CallbackHandler> result : results) assertEquals("carol", name(result.get()));
		} finally {
			// shutdown accepts no new tasks; every result has already been awaited.
			callers.shutdown();
		}
	}
}
