/*
 * Tests the management class of the PKI credential mapper alongside the runtime provider built on
 * the same configuration. admin() initializes a provider, keeps its runtime mapper in a field and
 * returns a management object over the same MBean, so mappings set through the management object
 * can be checked both through its own queries and through the mapper. Listings are read by walking
 * a cursor until it is exhausted and then closing it. One keystore with a key entry and a
 * certificate entry is built once for the whole class; export and import move mappings in the
 * LDIFT format between two providers.
 */
package weblogic.security.providers.credentials;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanException;
import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bea.common.security.legacy.HostSecurityServices;
import com.bea.common.security.legacy.LegacyConfig;

import host.ExampleHost;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;
import weblogic.management.utils.CreateException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.KeyPairCredential;
import weblogic.security.principal.WLSUserImpl;
import weblogic.security.service.HostResource;
import weblogic.security.spi.CredentialMapperV2;
import weblogic.security.spi.CredentialProviderV2;

class PKICredentialMapperImplTest {
	static final String RES = "type=<eis>,application=payroll,module=ledger,eis=bank";
	static final String KEYPAIR = "weblogic.pki.Keypair", CERT = "weblogic.pki.TrustedCertificate";
	/**
	 * Set as the host's encryption key before the keystore pass phrase is encrypted, so the
	 * provider can decrypt the value it is given.
	 */
	static final byte[] HOST_KEY = "0123456789abcdef".getBytes();
	@TempDir
	static Path dir;
	static Path keystore;
	CredentialMapperV2 mapper;

	@BeforeAll
	static void keystore() throws Exception {
		keystore = dir.resolve("credmap.jks");
		// The tests use alice-key as a key pair whose key password follows the comma, and partner
		// as an entry holding only a certificate.
		ExampleHost.makeKeyStore(keystore.toString(), "JKS", "storepass".toCharArray(),
				Map.of("alice-key", "example/pki/alice-key.pem,alice-pw", "partner", "example/pki/partner.pem"));
	}

	/** The host initializes the provider, then its MBean layer builds the management class on the same configuration. */
	PKICredentialMapperImpl admin() throws Exception {
		return admin(new HostSecurityServices());
	}

	PKICredentialMapperImpl admin(HostSecurityServices services) throws Exception {
		services.setEncryptionKey(HOST_KEY);
		Map<String, String> values = new HashMap<String, String>();
		values.put("KeyStoreFileName", keystore.toString());
		// The pass phrase is stored encrypted and then Base64-encoded, which is how the provider
		// reads the KeyStorePassPhraseEncrypted attribute.
		values.put("KeyStorePassPhraseEncrypted",
				Base64.getEncoder().encodeToString(services.getLegacyEncryptorSpi().encryptBytes("storepass".getBytes())));
		// Only LDIFT is accepted; exporting as "LDIF" fails with InvalidParameterException.
		values.put("SupportedImportFormats", "LDIFT");
		values.put("SupportedExportFormats", "LDIFT");
		RealmMBean realm = ProviderConfig.create(RealmMBean.class, "myrealm", new HashMap<String, String>(), null);
		PKICredentialMapperMBean bean = ProviderConfig.create(PKICredentialMapperMBean.class, "pki", values, realm);
		CredentialProviderV2 provider = new PKICredentialMapperProviderImpl();
		provider.initialize(bean, services);
		// Each admin() call replaces this field, so credentials() always queries the provider from
		// the latest call.
		mapper = provider.getCredentialProvider();
		// The management object gets its configuration from the same bean as the provider, and
		// what it sets becomes visible to mapper.
		return new PKICredentialMapperImpl(ProviderConfig.modelMBean(bean));
	}

	Object[] credentials(String user, String resource, String type) {
		Subject s = new Subject();
		s.getPrincipals().add(new WLSUserImpl(user));
		return mapper.getCredentials(null, s, new HostResource(resource), null, type);
	}

	/** Walks a cursor: "resource principal user action type alias" per mapping. */
	static List<String> walk(PKICredentialMapperImpl admin, String cursor) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Cursor protocol: test haveCurrent, read the current row, advance; each row reads as
		// "resource principal isUser action type alias".
		for (; admin.haveCurrent(cursor); admin.advance(cursor)) {
			rows.add(admin.getCurrentResourceId(cursor) + " " + admin.getCurrentInitiatorName(cursor) + " "
					+ admin.isInitiatorUserName(cursor) + " " + admin.getCurrentCredAction(cursor) + " "
					+ admin.getCurrentProperties(cursor).getProperty("credType") + " " + admin.getCurrentCredential(cursor));
		}
		// Closing ends the cursor; any later call on it throws InvalidCursorException.
		admin.close(cursor);
		return rows;
	}

	@Test
	void keyPairMappingSetHereIsWhatProviderReturns() throws Exception {
		PKICredentialMapperImpl admin = admin();
		// Before any mapping exists, a supported type gives an empty array rather than null.
		assertEquals(0, credentials("alice", RES, KEYPAIR).length);
		// The arguments are resource, principal, whether it is a user, action (none here),
		// keystore alias and key password.
		admin.setKeypairCredential(RES, "alice", true, null, "alice-key", "alice-pw".toCharArray());
		Object[] creds = credentials("alice", RES, KEYPAIR);
		assertEquals("RSA", ((KeyPairCredential) creds[0]).getKey().getAlgorithm());
		assertEquals("alice-key", admin.getKeystoreAlias(RES, "alice", true, null, KEYPAIR));
		// An unsupported type yields null, but a supported type with no matching mapping (here
		// action "sign") throws NotFoundException.
		assertNull(admin.getKeystoreAlias(RES, "alice", true, null, "weblogic.UserPassword"));
		assertThrows(NotFoundException.class, () -> admin.getKeystoreAlias(RES, "alice", true, "sign", KEYPAIR));
	}

	@Test
	void mappingsAreCheckedAgainstKeystore() throws Exception {
		PKICredentialMapperImpl admin = admin();
		// Each setter checks the keystore: a wrong key password, a key-pair alias used as a
		// certificate and an empty resource all throw CreateException.
		assertThrows(CreateException.class, () -> admin.setKeypairCredential(RES, "alice", true, null, "alice-key", "wrong".toCharArray()));
		assertThrows(CreateException.class, () -> admin.setCertificateCredential(RES, "alice", true, null, "alice-key"));
		assertThrows(CreateException.class, () -> admin.setKeypairCredential("", "alice", true, null, "alice-key", "alice-pw".toCharArray()));
		admin.setCertificateCredential(RES, "alice", true, null, "partner");
		assertEquals(List.of(RES + " alice true null " + CERT + " partner"), walk(admin, admin.listMappings(RES, CERT)));
		// A certificate mapping gives no key-pair credential.
		assertEquals(0, credentials("alice", RES, KEYPAIR).length);
	}

	@Test
	void listByPatternWithMaximum() throws Exception {
		PKICredentialMapperImpl admin = admin();
		admin.setKeypairCredential(RES, "alice", true, "sign", "alice-key", "alice-pw".toCharArray());
		admin.setKeypairCredential(RES + "2", "traders", false, null, "alice-key", "alice-pw".toCharArray());
		admin.setKeypairCredential("type=<eis>,application=billing", "bob", true, null, "alice-key", "alice-pw".toCharArray());
		admin.setCertificateCredential(RES, "alice", true, null, "partner");
		// The trailing "*" matches RES and RES plus "2" but not the billing resource; the
		// certificate mapping is left out because the type is the key pair.
		assertEquals(List.of(RES + " alice true sign " + KEYPAIR + " alice-key", RES + "2 traders false null " + KEYPAIR + " alice-key"),
				walk(admin, admin.listMappingsByPattern("type=<eis>,application=payroll*", 0, KEYPAIR)));
		// Three key-pair mappings match "*", and the maximum 2 limits the walk to two rows.
		assertEquals(2, walk(admin, admin.listMappingsByPattern("*", 2, KEYPAIR)).size());
		// For an unsupported type no cursor is returned at all.
		assertNull(admin.listMappings(RES, "weblogic.UserPassword"));
	}

	@Test
	void setupRetriedAfterFailedFirstInit() throws Exception {
		// A one-element array lets the anonymous services class read a flag the test flips later.
		boolean[] down = { false };
		// The provider is initialized while the flag is still false, so only the management calls
		// below meet the failure.
		PKICredentialMapperImpl admin = admin(new HostSecurityServices() {
			public LegacyConfig getLegacyConfig() {
				if (down[0]) throw new IllegalStateException("domain configuration not available");
				return super.getLegacyConfig();
			}
		});
		down[0] = true;
		// The management call fails while the configuration is unavailable; the next call, made
		// after it returns, must succeed, so the failed setup must not be kept.
		assertThrows(MBeanException.class, () -> admin.listMappings(RES, KEYPAIR));
		down[0] = false;
		admin.setKeypairCredential(RES, "alice", true, null, "alice-key", "alice-pw".toCharArray());
		assertEquals("alice-key", admin.getKeystoreAlias(RES, "alice", true, null, KEYPAIR));
	}

	@Test
	void removeTwice() throws Exception {
		PKICredentialMapperImpl admin = admin();
		admin.setKeypairCredential(RES, "alice", true, null, "alice-key", "alice-pw".toCharArray());
		admin.removePKICredentialMapping(RES, "alice", true, null, KEYPAIR);
		assertEquals(0, credentials("alice", RES, KEYPAIR).length);
		// After a mapping is removed, removing it again throws NotFoundException instead of
		// passing silently.
		assertThrows(NotFoundException.class, () -> admin.removePKICredentialMapping(RES, "alice", true, null, KEYPAIR));
	}

	@Test
	void invalidCursor() throws Exception {
		PKICredentialMapperImpl admin = admin();
		// With no mappings, a supported type still returns a cursor, which simply has no current
		// row.
		String cursor = admin.listMappings(RES, KEYPAIR);
		assertFalse(admin.haveCurrent(cursor));
		admin.close(cursor);
		assertThrows(InvalidCursorException.class, () -> admin.haveCurrent(cursor));
		assertThrows(InvalidCursorException.class, () -> admin.getCurrentInitiatorName("no-such-cursor"));
		assertThrows(InvalidCursorException.class, () -> admin.advance("no-such-cursor"));
	}

	@Test
	void exportThenImportIntoEmptyStore() throws Exception {
		PKICredentialMapperImpl admin = admin();
		admin.setKeypairCredential(RES, "alice", true, "sign", "alice-key", "alice-pw".toCharArray());
		admin.setCertificateCredential(RES, "alice", true, null, "partner");
		String file = dir.resolve("export.ldif").toString(), clear = dir.resolve("clear.ldif").toString();
		// With null properties the export must not contain the key password; the CLEARTEXT option
		// writes it as keystoreAliasPassword.
		admin.exportData("LDIFT", file, null);
		Properties cleartext = new Properties();
		cleartext.setProperty("passwords", "CLEARTEXT");
		admin.exportData("LDIFT", clear, cleartext);
		assertFalse(Files.readString(Path.of(file)).contains("alice-pw"));
		assertTrue(Files.readString(Path.of(clear)).contains("keystoreAliasPassword: alice-pw"));
		assertThrows(InvalidParameterException.class, () -> admin.exportData("LDIF", file, null));
		List<String> exported = walk(admin, admin.listMappingsByPattern("*", 0, KEYPAIR));
		exported.addAll(walk(admin, admin.listMappingsByPattern("*", 0, CERT)));

		// Each file is imported into a newly initialized provider, and admin() points mapper at
		// that provider as well.
		for (String f : new String[] { file, clear }) {
			PKICredentialMapperImpl other = admin();
			// Import refuses the cleartext option for both files and accepts null properties for
			// both, the cleartext file included.
			assertThrows(InvalidParameterException.class, () -> other.importData("LDIFT", f, cleartext));
			other.importData("LDIFT", f, null);
			List<String> imported = walk(other, other.listMappingsByPattern("*", 0, KEYPAIR));
			imported.addAll(walk(other, other.listMappingsByPattern("*", 0, CERT)));
			// Rows are compared as ordered lists, including the action, the principal kind and the
			// alias.
			assertEquals(exported, imported);
			// The imported key-pair mapping carries the action "sign", so a request without an
			// action finds nothing and one with "sign" finds exactly one.
			assertEquals(0, credentials("alice", RES, KEYPAIR).length);
			Subject s = new Subject();
			s.getPrincipals().add(new WLSUserImpl("alice"));
			assertEquals(1, mapper.getCredentials(null, s, new HostResource(RES),
					ExampleHost.context("com.bea.contextelement.pki.credAction", "sign"), KEYPAIR).length);
		}
	}
}
