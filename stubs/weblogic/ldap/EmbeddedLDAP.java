// Stand-in for the host's embedded LDAP store: an UnboundID in-memory directory for the domain (base
// dc=<domain>) listening on 127.0.0.1 on a free port, administered as cn=Admin with the credential of
// its EmbeddedLDAPMBean, and the server that CSSPlatformProxy's local connections reach. Schema
// checking is off (the store keeps attributes the standard schema lacks). After
// setPasswords2WayEncrypted, passwords written are stored encrypted with the domain encryption
// service (ClearOrEncryptedService), and binds still check them.
package weblogic.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.utils.CSSPlatformProxy;
import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryPasswordEncoder;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import weblogic.management.configuration.EmbeddedLDAPMBean;
import weblogic.security.internal.SerializedSystemIni;
import weblogic.security.internal.encryption.ClearOrEncryptedService;

public class EmbeddedLDAP {
	private static final String PASSWORD_ATTRIBUTE = "userPassword";
	private static EmbeddedLDAP instance;

	private final InMemoryDirectoryServer server;
	private final EmbeddedLDAPMBean mbean;
	private final LegacyEncryptorSpi encryptionService = SerializedSystemIni.getEncryptionService();
	private final ClearOrEncryptedService passwords = new ClearOrEncryptedService(encryptionService);
	private volatile boolean passwords2WayEncrypted;

	private EmbeddedLDAP(String domainName, EmbeddedLDAPMBean mbean) throws LDAPException {
		this.mbean = mbean;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=" + domainName);
		try {
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("embedded",
					InetAddress.getByName("127.0.0.1"), 0, null));
		} catch (IOException e) {
			throw new LDAPException(ResultCode.LOCAL_ERROR, e);
		}
		config.addAdditionalBindCredentials("cn=Admin", mbean.getCredential());
		config.setSchema(null);
		config.setPasswordEncoders(null, new EncryptedPasswordEncoder());
		config.addInMemoryOperationInterceptor(new PasswordWriteInterceptor());
		server = new InMemoryDirectoryServer(config);
		server.startListening();
	}

	/** Host start-up: starts the store (in place of one started before) and points local connections at it. */
	public static synchronized EmbeddedLDAP start(String domainName, EmbeddedLDAPMBean mbean) throws LDAPException {
		if (instance != null) instance.server.shutDown(true);
		instance = new EmbeddedLDAP(domainName, mbean);
		CSSPlatformProxy.getInstance().setLocalLDAPServer(getEmbeddedLDAPHost(), getEmbeddedLDAPPort());
		return instance;
	}

	public static synchronized EmbeddedLDAP getEmbeddedLDAP() {
		return instance;
	}

	public static String getEmbeddedLDAPHost() {
		return "127.0.0.1";
	}

	public static int getEmbeddedLDAPPort() {
		return getEmbeddedLDAP().server.getListenPort();
	}

	public static boolean getEmbeddedLDAPUseSSL() {
		return false;
	}

	public EmbeddedLDAPMBean getEmbeddedLDAPMBean() {
		return mbean;
	}

	public void setPasswords2WayEncrypted() {
		passwords2WayEncrypted = true;
	}

	/**
	 * Adds the entries of the LDIF that are not in the store yet, written as cn=Admin through the
	 * listener like any client's; returns the number added.
	 */
	public int importLDIF(LDIFReader ldif) throws IOException, LDIFException, LDAPException {
		int added = 0;
		try (LDAPConnection conn = new LDAPConnection(getEmbeddedLDAPHost(), server.getListenPort(), "cn=Admin",
				mbean.getCredential())) {
			Entry entry;
			while ((entry = ldif.readEntry()) != null) {
				if (conn.getEntry(entry.getDN(), "1.1") == null) {
					conn.add(entry);
					added++;
				}
			}
		}
		return added;
	}

	/** Encrypts clear password values while passwords are to be kept 2-way encrypted. */
	private Attribute encrypted(Attribute attribute) {
		if (!passwords2WayEncrypted || !attribute.getBaseName().equalsIgnoreCase(PASSWORD_ATTRIBUTE)) return attribute;
		String[] values = attribute.getValues();
		for (int i = 0; i < values.length; i++) {
			if (!passwords.isEncrypted(values[i])) values[i] = passwords.encrypt(values[i]);
		}
		return new Attribute(attribute.getName(), values);
	}

	private class PasswordWriteInterceptor extends InMemoryOperationInterceptor {
		public void processAddRequest(InMemoryInterceptedAddRequest request) {
			List<Attribute> attributes = new ArrayList<Attribute>();
			for (Attribute a : request.getRequest().getAttributes()) attributes.add(encrypted(a));
			AddRequest add = new AddRequest(request.getRequest().getDN(), attributes);
			add.setControls(request.getRequest().getControls());
			request.setRequest(add);
		}

		public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
			List<Modification> mods = new ArrayList<Modification>();
			for (Modification m : request.getRequest().getModifications()) {
				// Values to delete are matched as stored, so only added or replacing values are encrypted.
				Attribute a = m.getModificationType() == ModificationType.DELETE ? m.getAttribute() : encrypted(m.getAttribute());
				mods.add(a == m.getAttribute() ? m : new Modification(m.getModificationType(), a.getName(), a.getValues()));
			}
			ModifyRequest modify = new ModifyRequest(request.getRequest().getDN(), mods);
			modify.setControls(request.getRequest().getControls());
			request.setRequest(modify);
		}
	}

	/** Checks binds against, and gives back the clear text of, passwords stored encrypted ("{AES}"). */
	private class EncryptedPasswordEncoder extends InMemoryPasswordEncoder {
		EncryptedPasswordEncoder() {
			super(ClearOrEncryptedService.PREFIX, Base64PasswordEncoderOutputFormatter.getInstance());
		}

		protected byte[] encodePassword(byte[] clear, ReadOnlyEntry entry, List<Modification> mods) {
			return encryptionService.encryptBytes(clear);
		}

		protected void ensurePreEncodedPasswordAppearsValid(byte[] encoded, ReadOnlyEntry entry, List<Modification> mods)
				throws LDAPException {
			extractClearPassword(encoded, entry);
		}

		protected boolean passwordMatches(byte[] clear, byte[] encoded, ReadOnlyEntry entry) throws LDAPException {
			return Arrays.equals(clear, extractClearPassword(encoded, entry));
		}

		protected byte[] extractClearPassword(byte[] encoded, ReadOnlyEntry entry) throws LDAPException {
			try {
				return encryptionService.decryptBytes(encoded);
			} catch (IllegalArgumentException e) {
				throw new LDAPException(ResultCode.INVALID_ATTRIBUTE_SYNTAX, e.getMessage());
			}
		}

		public void toString(StringBuilder b) {
			b.append("EncryptedPasswordEncoder");
		}
	}
}
