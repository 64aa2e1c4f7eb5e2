// Stand-in for the host's provider utilities: loading the default authenticator's LDIF template
// (DefaultAuthenticatorInit.ldift beside this class) into the embedded LDAP store for a realm, and
// the JAAS control flag named in a provider's configuration.
package weblogic.security.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

import com.unboundid.ldif.LDIFReader;

import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.security.RealmMBean;

public class ProviderUtils {
	private static final String AUTHENTICATOR_TEMPLATE = "DefaultAuthenticatorInit.ldift";

	/** Adds the template's entries for the realm that the store lacks, so loading again changes nothing. */
	public static void loadLDIFAuthenticatorTemplate(String domainName, RealmMBean realm) {
		try (InputStream in = ProviderUtils.class.getResourceAsStream(AUTHENTICATOR_TEMPLATE)) {
			String template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String ldif = template.replace("@domain@", domainName).replace("@realm@", realm.getName());
			EmbeddedLDAP.getEmbeddedLDAP().importLDIF(new LDIFReader(new BufferedReader(new StringReader(ldif))));
		} catch (Exception e) {
			throw new IllegalStateException("Loading the authenticator template for realm " + realm.getName()
					+ " failed: " + e.getMessage(), e);
		}
	}

	public static LoginModuleControlFlag getLoginModuleControlFlag(String flag) {
		if ("REQUIRED".equalsIgnoreCase(flag)) return LoginModuleControlFlag.REQUIRED;
		if ("REQUISITE".equalsIgnoreCase(flag)) return LoginModuleControlFlag.REQUISITE;
		if ("SUFFICIENT".equalsIgnoreCase(flag)) return LoginModuleControlFlag.SUFFICIENT;
		if ("OPTIONAL".equalsIgnoreCase(flag)) return LoginModuleControlFlag.OPTIONAL;
		throw new IllegalArgumentException("Unknown control flag " + flag);
	}
}
