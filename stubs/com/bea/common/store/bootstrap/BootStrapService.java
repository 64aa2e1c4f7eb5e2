// Stand-in for the host's bootstrap service: loads a provider's LDIF template (the file the host
// configuration names for that kind of provider) into the store, once per domain and realm; imports and
// exports PKI mappings as LDIF template files.
package com.bea.common.store.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.store.service.StoreService;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.ldif.TrailingSpaceBehavior;

import weblogic.management.security.RealmMBean;
import weblogic.management.utils.ErrorCollectionException;

public class BootStrapService {
	public static final String CREDENTIAL_MAPPER = "CredentialMapper", PKI_CREDENTIAL_MAPPER = "PKICredentialMapper";
	private final Map<String, String> templates = new HashMap<String, String>();
	private final Set<String> loaded = new HashSet<String>();

	/** Names the template file of a kind of provider ("CredentialMapper", "PKICredentialMapper"). */
	public void setTemplateFile(String kind, String fileName) {
		templates.put(kind, fileName);
	}

	public void loadLDIFCredentialMapperTemplate(LoggerSpi log, BootStrapPersistence persistence,
			EntryConverter converter, String domainName, RealmMBean realm) {
		for (Entry entry : template(log, CREDENTIAL_MAPPER, domainName, realm.getName())) {
			try {
				persistence.persist(converter.convert(entry, domainName, realm.getName()));
			} catch (RuntimeException e) {
				log.error("template entry " + entry.getDn() + " not loaded", e);
			}
		}
	}

	public void loadLDIFPKICredentialMapperTemplate(LoggerSpi log, StoreService store, EntryConverter converter,
			String domainName, String realmName) {
		for (Entry entry : template(log, PKI_CREDENTIAL_MAPPER, domainName, realmName)) {
			try {
				store.store(converter.convert(entry, domainName, realmName));
			} catch (RuntimeException e) {
				log.error("template entry " + entry.getDn() + " not loaded", e);
			}
		}
	}

	/** Reads the mappings of an LDIF template file into the store; the failing entries are collected. */
	public void importPKICredentialMapperLDIFT(LoggerSpi log, StoreService store, EntryConverter converter,
			String fileName, String domainName, String realmName) throws ErrorCollectionException {
		List<Throwable> errors = new ArrayList<Throwable>();
		try {
			for (Entry entry : read(fileName)) {
				try {
					store.store(converter.convert(entry, domainName, realmName));
				} catch (RuntimeException e) {
					errors.add(e);
				}
			}
		} catch (IOException e) {
			errors.add(e);
		}
		if (!errors.isEmpty()) throw new ErrorCollectionException("import from " + fileName + " failed", errors);
	}

	/** Writes the entries (none for null) to an LDIF template file. */
	public void exportPKICredentialMapperLDIFT(LoggerSpi log, String fileName, String domainName, String realmName,
			List<Entry> entries) throws ErrorCollectionException {
		StringBuilder b = new StringBuilder("# PKI credential mappings of realm " + realmName + ", domain " + domainName + "\n");
		for (Entry entry : entries == null ? Collections.<Entry>emptyList() : entries) {
			com.unboundid.ldap.sdk.Entry ldif = new com.unboundid.ldap.sdk.Entry(entry.getDn());
			for (Map.Entry<String, List<String>> a : entry.getAttributes().entrySet()) {
				ldif.addAttribute(a.getKey(), a.getValue().toArray(new String[0]));
			}
			b.append('\n').append(ldif.toLDIFString());
		}
		try {
			Files.write(Paths.get(fileName), b.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ErrorCollectionException("export to " + fileName + " failed", Collections.<Throwable>singletonList(e));
		}
	}

	/** The template's entries the first time for this kind, domain and realm; none after that. */
	private synchronized List<Entry> template(LoggerSpi log, String kind, String domainName, String realmName) {
		String file = templates.get(kind);
		if (file == null || !loaded.add(kind + "/" + domainName + "/" + realmName)) return Collections.emptyList();
		try {
			return read(file);
		} catch (IOException e) {
			log.error("cannot read the " + kind + " template " + file, e);
			return Collections.emptyList();
		}
	}

	/** Reads the LDIF entries of a file, trailing spaces of values stripped. */
	static List<Entry> read(String file) throws IOException {
		List<Entry> entries = new ArrayList<Entry>();
		try (LDIFReader in = new LDIFReader(file)) {
			in.setTrailingSpaceBehavior(TrailingSpaceBehavior.STRIP);
			com.unboundid.ldap.sdk.Entry ldif;
			while ((ldif = in.readEntry()) != null) {
				Entry entry = new Entry(ldif.getDN());
				for (Attribute a : ldif.getAttributes()) {
					for (String value : a.getValues()) entry.put(a.getName(), value);
				}
				entries.add(entry);
			}
		} catch (LDIFException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
		return entries;
	}
}
