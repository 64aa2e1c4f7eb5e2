// Stand-in for the host's provider utilities: loading the default authenticator's LDIF template
// (DefaultAuthenticatorInit.ldift beside this class) into the embedded LDAP store for a realm, and
// the JAAS control flag named in a provider's configuration, and the check of an import/export format
// and the import and export of the authenticator's users and groups as LDIF templates: LDIF whose
// DNs and values name the realm and domain as ou=@realm@,dc=@domain@ (as the template does), so an
// export from one realm or domain imports into another.
package weblogic.security.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

import com.bea.common.security.SecurityLogger;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.security.RealmMBean;
import weblogic.management.utils.ErrorCollectionException;
import weblogic.management.utils.InvalidParameterException;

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

	private static final String TEMPLATE_REALM = "ou=@realm@,dc=@domain@";

	/** Rejects a format that is not one of the supported ones. */
	public static void checkImportExportDataFormat(String providerKind, String format, String[] supported)
			throws InvalidParameterException {
		if (format == null || supported == null || !Arrays.asList(supported).contains(format)) {
			throw new InvalidParameterException(SecurityLogger.getInvalidFormat(format));
		}
	}

	/**
	 * Adds the users and groups of an exported file to the realm (the entries it lacks); no constraint
	 * is read.
	 */
	public static void importAuthenticatorLDIFT(String filename, Properties constraints, String domainName,
			String realmName) throws ErrorCollectionException {
		try (LDIFReader in = new LDIFReader(filename)) {
			StringBuilder ldif = new StringBuilder();
			Entry entry;
			while ((entry = in.readEntry()) != null) {
				ldif.append(renamed(entry, TEMPLATE_REALM, "ou=" + realmName + ",dc=" + domainName).toLDIFString()).append('\n');
			}
			EmbeddedLDAP.getEmbeddedLDAP().importLDIF(new LDIFReader(new BufferedReader(new StringReader(ldif.toString()))));
		} catch (Exception e) {
			throw new ErrorCollectionException("import from " + filename + " failed", Collections.<Throwable>singletonList(e));
		}
	}

	/**
	 * Writes the realm's ou=people and ou=groups subtrees to the file, parents first, without the
	 * operational attributes the store adds; no constraint is read.
	 */
	public static void exportAuthenticatorLDIFT(String filename, Properties constraints, String domainName,
			String realmName) throws ErrorCollectionException {
		String realmDN = "ou=" + realmName + ",dc=" + domainName;
		StringBuilder ldif = new StringBuilder("# Users and groups of realm " + realmName + ", domain " + domainName + "\n\n");
		try (LDAPConnection conn = new LDAPConnection(EmbeddedLDAP.getEmbeddedLDAPHost(), EmbeddedLDAP.getEmbeddedLDAPPort(),
				"cn=Admin", EmbeddedLDAP.getEmbeddedLDAP().getEmbeddedLDAPMBean().getCredential())) {
			Schema schema = Schema.getDefaultStandardSchema();
			for (String base : new String[] { "ou=people,", "ou=groups," }) {
				List<SearchResultEntry> entries = new ArrayList<SearchResultEntry>(
						conn.search(base + realmDN, SearchScope.SUB, "(objectclass=*)").getSearchEntries());
				entries.sort(Comparator.comparingInt((SearchResultEntry e) -> e.getDN().length()));
				for (SearchResultEntry found : entries) {
					Entry e = new Entry(found.getDN(), found.getAttributes());
					for (Attribute a : found.getAttributes()) {
						AttributeTypeDefinition type = schema.getAttributeType(a.getBaseName());
						if (type != null && type.isOperational()) e.removeAttribute(a.getName());
					}
					ldif.append(renamed(e, realmDN, TEMPLATE_REALM).toLDIFString()).append('\n');
				}
			}
			Files.write(Paths.get(filename), ldif.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new ErrorCollectionException("export to " + filename + " failed", Collections.<Throwable>singletonList(e));
		}
	}

	/** The entry with "from" (any case) replaced by "to" in its DN and in the values naming it. */
	private static Entry renamed(Entry entry, String from, String to) {
		Pattern p = Pattern.compile(Pattern.quote(from), Pattern.CASE_INSENSITIVE);
		String replacement = Matcher.quoteReplacement(to);
		Entry renamed = new Entry(p.matcher(entry.getDN()).replaceAll(replacement));
		for (Attribute a : entry.getAttributes()) {
			String[] values = a.getValues();
			boolean found = false;
			for (int i = 0; i < values.length; i++) {
				found |= p.matcher(values[i]).find();
				values[i] = p.matcher(values[i]).replaceAll(replacement);
			}
			if (found) renamed.addAttribute(a.getName(), values);
			else renamed.addAttribute(a);
		}
		return renamed;
	}
}
