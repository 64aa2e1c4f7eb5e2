/*
 * Tests the runtime PKI credential mapper: the provider loads a generated LDIF template at
 * initialize and resolves mappings to key pairs or certificates from a JKS keystore. Each test
 * gets services whose logger records error messages in errors, so that tests can assert on what
 * was logged. mapper() builds a provider from the keystore path, an encrypted pass phrase and
 * optional flags. The lookups check user and group principals, the resource hierarchy, and the
 * action and algorithm context elements.
 */
package weblogic.security.providers.credentials;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bea.common.logger.internal.StderrLogger;
import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.HostSecurityServices;

import host.ExampleHost;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;
import weblogic.security.KeyPairCredential;
import weblogic.security.PublicCertCredential;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;
import weblogic.security.service.HostResource;
import weblogic.security.spi.CredentialMapperV2;
import weblogic.security.spi.CredentialProviderV2;

class PKICredentialMapperProviderImplTest {
	static final String RES = "type=<eis>,application=payroll,module=ledger,eis=bank";
	static final String KEYPAIR = "weblogic.pki.Keypair", CERT = "weblogic.pki.TrustedCertificate";
	@TempDir
	static Path dir;
	static Path keystore, template;
	HostSecurityServices services;
	/**
	 * Filled by the logger override; each test instance starts with an empty list.
	 */
	final List<String> errors = new ArrayList<String>();

	/**
	 * Builds one LDIF record ended by a blank line; the credAction and keystoreAliasPassword lines
	 * are left out when their argument is null.
	 */
	static String entry(String resource, String principal, boolean user, String action, String type, String alias, String pw) {
		return "dn: cn=" + principal + "\nresource: " + resource + "\nprincipal: " + principal + "\nisUser: " + user
				+ (action == null ? "" : "\ncredAction: " + action) + "\ncredType: " + type + "\nkeystoreAlias: " + alias
				+ (pw == null ? "" : "\nkeystoreAliasPassword: " + pw) + "\n\n";
	}

	@BeforeAll
	static void keystoreAndTemplate() throws Exception {
		keystore = dir.resolve("credmap.jks");
		ExampleHost.makeKeyStore(keystore.toString(), "JKS", "storepass".toCharArray(),
				Map.of("alice-key", "example/pki/alice-key.pem,alice-pw", "partner", "example/pki/partner.pem"));
		// Records: alice with a key pair and a certificate, the group traders, bob on the parent
		// resource without the eis part, and carol with the action "sign".
		template = Files.writeString(dir.resolve("pki.ldif"), entry(RES, "alice", true, null, KEYPAIR, "alice-key", "alice-pw")
				+ entry(RES, "alice", true, null, CERT, "partner", null)
				+ entry(RES, "traders", false, null, KEYPAIR, "alice-key", "alice-pw")
				+ entry("type=<eis>,application=payroll,module=ledger", "bob", true, null, KEYPAIR, "alice-key", "alice-pw")
				+ entry(RES, "carol", true, "sign", KEYPAIR, "alice-key", "alice-pw"));
	}

	@BeforeEach
	void services() {
		// Only error(Object) is recorded; error(Object, Throwable) still writes to standard error.
		services = new HostSecurityServices() {
			public LoggerSpi getLogger(String name) {
				return new StderrLogger(name) {
					public void error(Object message) {
						errors.add(String.valueOf(message));
					}
				};
			}
		};
		// The template key must be set before mapper() initializes a provider on these services.
		services.getBootStrapService().setTemplateFile("PKICredentialMapper", template.toString());
	}

	/** The host loads and initializes the provider with its configuration; flags as "Property=value". */
	static CredentialMapperV2 mapper(HostSecurityServices services, String passPhrase, String... flags) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("KeyStoreFileName", keystore.toString());
		values.put("KeyStorePassPhraseEncrypted",
				Base64.getEncoder().encodeToString(services.getLegacyEncryptorSpi().encryptBytes(passPhrase.getBytes())));
		// Each flag is split at "=" and becomes a configuration attribute, e.g.
		// "UseResourceHierarchy=true".
		for (String f : flags) values.put(f.split("=")[0], f.split("=")[1]);
		RealmMBean realm = ProviderConfig.create(RealmMBean.class, "myrealm", new HashMap<String, String>(), null);
		CredentialProviderV2 provider = (CredentialProviderV2) Class
				.forName("weblogic.security.providers.credentials.PKICredentialMapperProviderImpl").getDeclaredConstructor().newInstance();
		provider.initialize(ProviderConfig.create(PKICredentialMapperMBean.class, "pki", values, realm), services);
		return provider.getCredentialProvider();
	}

	static Subject subject(String user, String... groups) {
		Subject s = new Subject();
		s.getPrincipals().add(new WLSUserImpl(user));
		for (String g : groups) s.getPrincipals().add(new WLSGroupImpl(g));
		return s;
	}

	/**
	 * The context carries the action and algorithm elements; the tests pass the text "null" where
	 * none is wanted.
	 */
	static Object[] get(CredentialMapperV2 m, Subject s, String resource, String type, String action, String algorithm) {
		return m.getCredentials(null, s, new HostResource(resource), ExampleHost.context("com.bea.contextelement.pki.credAction",
				action, "com.bea.contextelement.pki.credAlgorithm", algorithm), type);
	}

	@Test
	void mappedUserGetsKeyPairFromKeystore() throws Exception {
		CredentialMapperV2 mapper = mapper(services, "storepass");
		Object[] creds = mapper.getCredentials(null, subject("alice"), new HostResource(RES), null, KEYPAIR);
		assertEquals(1, creds.length);
		KeyPairCredential kp = (KeyPairCredential) creds[0];
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(Files.newInputStream(keystore), "storepass".toCharArray());
		// The returned key must equal the one read straight from the keystore with the alias
		// password.
		assertEquals(ks.getKey("alice-key", "alice-pw".toCharArray()), kp.getKey());
		assertEquals("CN=alice,O=Example", ((X509Certificate) kp.getCertificateChain()[0]).getSubjectX500Principal().getName());
		assertTrue(mapper.getCredential(null, "alice", new HostResource(RES), null, KEYPAIR) instanceof KeyPairCredential);
		// An unsupported credential type gives null, not an empty array.
		assertNull(mapper.getCredentials(null, subject("alice"), new HostResource(RES), null, "weblogic.UserPassword"));
		// A successful lookup must log no errors.
		assertTrue(errors.isEmpty(), errors.toString());
	}

	@Test
	void trustedCertificateMapping() throws Exception {
		Object[] creds = mapper(services, "storepass").getCredentials(null, subject("alice"), new HostResource(RES), null, CERT);
		assertEquals("CN=partner,O=Example",
				((X509Certificate) ((PublicCertCredential) creds[0]).getCertificate()).getSubjectX500Principal().getName());
	}

	@Test
	void groupMappingOnlyWithGroupFlag() throws Exception {
		// traders is a group mapping (isUser false), so dave gets it through his group only when
		// UseInitiatorGroupNames is on.
		assertEquals(1, get(mapper(services, "storepass", "UseInitiatorGroupNames=true"), subject("dave", "traders"), RES, KEYPAIR, "null", "null").length);
		assertEquals(0, get(mapper(services, "storepass"), subject("dave", "traders"), RES, KEYPAIR, "null", "null").length);
	}

	@Test
	void parentResourceOnlyWithHierarchy() throws Exception {
		// bob is mapped on the parent resource only, so a request for RES finds him only with
		// UseResourceHierarchy on.
		assertEquals(1, get(mapper(services, "storepass", "UseResourceHierarchy=true"), subject("bob"), RES, KEYPAIR, "null", "null").length);
		assertEquals(0, get(mapper(services, "storepass"), subject("bob"), RES, KEYPAIR, "null", "null").length);
	}

	@Test
	void actionAndAlgorithmFilter() throws Exception {
		CredentialMapperV2 mapper = mapper(services, "storepass");
		// carol's mapping has the action "sign": a request with that action matches, while
		// "encrypt" or no action finds nothing.
		assertEquals(1, get(mapper, subject("carol"), RES, KEYPAIR, "sign", "null").length);
		assertEquals(0, get(mapper, subject("carol"), RES, KEYPAIR, "encrypt", "null").length);
		assertEquals(0, get(mapper, subject("carol"), RES, KEYPAIR, "null", "null").length);
		// an action with no mapping of its own falls back to the mapping without an action
		assertEquals(1, get(mapper, subject("alice"), RES, KEYPAIR, "sign", "RSA").length);
		// An EC algorithm rules out alice's RSA key pair but does not filter her certificate
		// mapping.
		assertEquals(0, get(mapper, subject("alice"), RES, KEYPAIR, "null", "EC").length);
		assertEquals(1, get(mapper, subject("alice"), RES, CERT, "null", "EC").length);
	}

	@Test
	void wrongPassPhraseGivesNoCredentialAndLogsError() throws Exception {
		// A wrong pass phrase makes the lookup return null and logs an error about the pass
		// phrase.
		assertNull(mapper(services, "wrong").getCredentials(null, subject("alice"), new HostResource(RES), null, KEYPAIR));
		assertTrue(errors.stream().anyMatch(e -> e.contains("pass phrase is not correct")), errors.toString());
	}
}
