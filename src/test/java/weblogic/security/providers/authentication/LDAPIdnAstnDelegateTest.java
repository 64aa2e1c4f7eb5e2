package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bea.common.security.legacy.HostSecurityServices;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import host.ExampleHost;
import weblogic.management.security.ProviderConfig;
import weblogic.security.spi.IdentityAssertionException;

// The X.509 lookup "x509" of example/host.properties against the example's directory (example/x509.ldif,
// where carol holds example/x509-carol.pem) in an in-memory LDAP server, the delegate made as the host does.
class LDAPIdnAstnDelegateTest {
	static final Properties example = new Properties();
	static InMemoryDirectoryServer server;
	final List<LDAPIdnAstnDelegate> started = new ArrayList<LDAPIdnAstnDelegate>();
	LDAPX509IdentityAsserterMBean bean;

	@BeforeAll
	static void startServer() throws Exception {
		try (FileInputStream in = new FileInputStream("example/host.properties")) {
			example.load(in);
		}
		server = ExampleHost.ldapServer(example.getProperty("x509.ldif"), example.getProperty("x509.Principal"),
				example.getProperty("x509.Credential"));
	}

	@AfterAll
	static void stopServer() {
		server.shutDown(true);
	}

	@AfterEach
	void close() {
		for (LDAPIdnAstnDelegate delegate : started) delegate.close();
	}

	/** The delegate made as the host does, with the example's values changed by name/value pairs. */
	LDAPIdnAstnDelegate delegate(String... changes) {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : example.stringPropertyNames()) {
			if (key.startsWith("x509.")) values.put(key.substring(5), example.getProperty(key));
		}
		values.put("Host", "127.0.0.1");
		values.put("Port", String.valueOf(server.getListenPort()));
		for (int i = 0; i < changes.length; i += 2) values.put(changes[i], changes[i + 1]);
		bean = ProviderConfig.create(LDAPX509IdentityAsserterMBean.class, "x509", values, null);
		AuthenticationSecurityHelper.getInstance(bean).setExtendedSecurityServices(new HostSecurityServices());
		LDAPIdnAstnDelegate delegate = new LDAPIdnAstnDelegate(bean);
		started.add(delegate);
		return delegate;
	}

	static X509Certificate[] chain(String pem) throws Exception {
		try (InputStream in = pem.startsWith("/") ? LDAPIdnAstnDelegateTest.class.getResourceAsStream(pem)
				: new FileInputStream(pem)) {
			return new X509Certificate[] { (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in) };
		}
	}

	// The base DN from the subject's OU, the filter from its CN, the stored certificate matched.
	@Test
	void certificateMapsToItsUser() throws Exception {
		assertEquals("carol", delegate().assertIdentity(chain("example/x509-carol.pem")));
	}

	// Same subject, other key: the entry is found but holds another certificate; without a certificate
	// attribute the filter match alone decides; an entry without the attribute is refused.
	@Test
	void storedCertificateMustMatch() throws Exception {
		X509Certificate[] other = chain("/x509/other-carol.pem");
		IdentityAssertionException e = assertThrows(IdentityAssertionException.class,
				() -> delegate().assertIdentity(other));
		assertTrue(e.getMessage().contains("No matching certificate"), e.getMessage());
		assertEquals("carol", delegate("CertificateAttribute", null).assertIdentity(other));
		e = assertThrows(IdentityAssertionException.class,
				() -> delegate("CertificateAttribute", "userSMIMECertificate").assertIdentity(other));
		assertTrue(e.getMessage().contains("No certificate found"), e.getMessage());
	}

	@Test
	void noMatchingEntryGivesNull() throws Exception {
		assertNull(delegate().assertIdentity(chain("/x509/nobody.pem")));
	}

	@Test
	void tokenMustBeCertificateArray() throws Exception {
		IdentityAssertionException e = assertThrows(IdentityAssertionException.class,
				() -> delegate().assertIdentity("carol"));
		assertTrue(e.getMessage().contains("java.lang.String"), e.getMessage());
	}

	// Pooled connections stay bound with the old credential, so only a rebuilt pool sees the change.
	@Test
	void credentialUpdateRebuildsPool() throws Exception {
		LDAPIdnAstnDelegate delegate = delegate();
		X509Certificate[] carol = chain("example/x509-carol.pem");
		assertEquals("carol", delegate.assertIdentity(carol));
		ProviderConfig.update(bean, "Credential", "wrong");
		IdentityAssertionException e = assertThrows(IdentityAssertionException.class, () -> delegate.assertIdentity(carol));
		assertTrue(e.getMessage().contains("No connection"), e.getMessage());
		ProviderConfig.update(bean, "Credential", example.getProperty("x509.Credential"));
		assertEquals("carol", delegate.assertIdentity(carol));
	}
}
