/*
 * Tests the default credential mapper through the host's path: a template LDIF file is registered
 * with the bootstrap service, and the provider is created by class name and initialized with its
 * MBean and services. The tests then ask for user-and-password credentials, either by subject or
 * by a single user name. A fresh temporary directory and provider are made for each test, so
 * mappings added or removed in one test do not reach another. One test also copies and deletes
 * mappings between application versions through the provider itself.
 */
package weblogic.security.providers.credentials;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bea.common.security.legacy.HostSecurityServices;

import weblogic.management.security.ProviderConfig;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;
import weblogic.security.service.HostResource;
import weblogic.security.spi.CredentialMapperV2;
import weblogic.security.spi.CredentialProviderV2;

class DefaultCredentialMapperProviderImplTest {
	static final String RES = "type=<eis>,application=payroll,module=ledger,eis=hrdb";
	/**
	 * Two LDIF records for the same resource, separated by a blank line; a comment line stands
	 * before the second record, and the tests expect bob's mapping to load anyway.
	 */
	static final String TEMPLATE = "dn: cn=alice\nresource: " + RES + "\nuser: alice\nremoteUser: hr_alice\nremotePassword: a-secret\n\n"
			+ "# comment\ndn: cn=bob\nresource: " + RES + "\nuser: bob\nremoteUser: hr_bob\nremotePassword: b-secret\n";
	@TempDir
	Path dir;
	CredentialProviderV2 provider;
	CredentialMapperV2 mapper;

	// The host loads the provider by name and initializes it with its configuration and services.
	@BeforeEach
	void start() throws Exception {
		Path template = Files.writeString(dir.resolve("credmap.ldif"), TEMPLATE);
		HostSecurityServices services = new HostSecurityServices();
		// The template is registered under the "CredentialMapper" key before initialize, and the
		// tests expect the provider to read its mappings from this file then.
		services.getBootStrapService().setTemplateFile("CredentialMapper", template.toString());
		RealmMBean realm = ProviderConfig.create(RealmMBean.class, "myrealm", new HashMap<String, String>(), null);
		ProviderMBean bean = ProviderConfig.create(ProviderMBean.class, "credmap", new HashMap<String, String>(), realm);
		// The provider is loaded by class name through its no-argument constructor, as the host
		// does.
		provider = (CredentialProviderV2) Class.forName("weblogic.security.providers.credentials.DefaultCredentialMapperProviderImpl")
				.getDeclaredConstructor().newInstance();
		provider.initialize(bean, services);
		mapper = provider.getCredentialProvider();
	}

	static Subject subject(String... users) {
		Subject s = new Subject();
		for (String u : users) s.getPrincipals().add(new WLSUserImpl(u));
		// Every subject also carries a group principal, so lookups run on subjects that mix users
		// and groups.
		s.getPrincipals().add(new WLSGroupImpl("staff"));
		return s;
	}

	static String show(Object c) {
		PasswordCredential p = (PasswordCredential) c;
		return p.getUserName() + "/" + new String(p.getPassword());
	}

	@Test
	void mappedUserGetsRemoteUserAndPassword() {
		// The first argument and the context are null. Only a user principal mapped for the
		// resource yields a PasswordCredential.
		Object[] creds = mapper.getCredentials(null, subject("alice"), new HostResource(RES), null, "weblogic.UserPassword");
		assertEquals(1, creds.length);
		assertEquals("hr_alice/a-secret", show(creds[0]));
		assertEquals("hr_bob/b-secret", show(mapper.getCredential(null, "bob", new HostResource(RES), null, "weblogic.UserPassword")));
	}

	@Test
	void unmappedUserOtherTypeOrResourceGiveNothing() {
		// An unmapped user or another resource gives an empty array, while an unsupported
		// credential type gives null; getCredential returns null for both kinds of miss.
		assertEquals(0, mapper.getCredentials(null, subject("dave"), new HostResource(RES), null, "weblogic.UserPassword").length);
		assertEquals(0, mapper.getCredentials(null, subject("alice"), new HostResource(RES + "2"), null, "weblogic.UserPassword").length);
		assertNull(mapper.getCredentials(null, subject("alice"), new HostResource(RES), null, "weblogic.pki.Keypair"));
		assertNull(mapper.getCredential(null, "alice", new HostResource(RES), null, "weblogic.pki.Keypair"));
		assertNull(mapper.getCredential(null, "dave", new HostResource(RES), null, "weblogic.UserPassword"));
	}

	@Test
	void subjectWithTwoMappedUsersGetsBoth() {
		// dave has no mapping, so only two credentials come back; their order is not checked, only
		// that they differ.
		Object[] creds = mapper.getCredentials(null, subject("alice", "bob", "dave"), new HostResource(RES), null, "weblogic.UserPassword");
		assertEquals(2, creds.length);
		assertNotEquals(show(creds[0]), show(creds[1]));
	}

	@Test
	void applicationVersionCopiedThenDeleted() throws Exception {
		DefaultCredentialMapperProviderImpl versions = (DefaultCredentialMapperProviderImpl) provider;
		String v2 = "type=<eis>,application=payroll#v2,module=ledger,eis=hrdb";
		// With no source application, the new version gets no mappings; passing "payroll" as the
		// source copies its mappings onto the resource named with "payroll#v2".
		versions.createApplicationVersion("payroll#v2", null);
		assertNull(mapper.getCredential(null, "alice", new HostResource(v2), null, "weblogic.UserPassword"));
		versions.createApplicationVersion("payroll#v2", "payroll");
		assertEquals("hr_alice/a-secret", show(mapper.getCredential(null, "alice", new HostResource(v2), null, "weblogic.UserPassword")));
		// Deleting the version removes only the copied mappings; deleting the application
		// afterwards removes the original ones for both users.
		versions.deleteApplicationVersion("payroll#v2");
		assertNull(mapper.getCredential(null, "alice", new HostResource(v2), null, "weblogic.UserPassword"));
		assertNotNull(mapper.getCredential(null, "alice", new HostResource(RES), null, "weblogic.UserPassword"));
		versions.deleteApplication("payroll");
		assertEquals(0, mapper.getCredentials(null, subject("alice", "bob"), new HostResource(RES), null, "weblogic.UserPassword").length);
	}
}
