// The example host: plays the host security framework's part. It reads the host configuration, loads
// each configured provider by name with its configuration object, initializes it with the host's
// services, then reads commands one a line from standard input and prints each result.
package host;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.modelmbean.ModelMBean;
import javax.resource.spi.security.PasswordCredential;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import com.bea.common.security.legacy.HostSecurityServices;
import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.configuration.EmbeddedLDAPMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.security.CSSWLSECURITYPROVIDERSBeanInfoFactory;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.IdentityAsserter;
import weblogic.security.WSUserPasswordDigest;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.acl.internal.ClusterRealm;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.spi.WSPasswordDigest;
import weblogic.security.KeyPairCredential;
import weblogic.security.PublicCertCredential;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;
import weblogic.security.service.ContextHandler;
import weblogic.security.service.HostResource;
import weblogic.security.spi.CredentialMapperV2;
import weblogic.security.spi.CredentialProviderV2;
import weblogic.security.providers.authentication.AuthenticationSecurityHelper;
import weblogic.security.providers.authentication.LDAPIdnAstnDelegate;
import weblogic.security.providers.authentication.LDAPX509IdentityAsserterMBean;
import weblogic.security.providers.authentication.shared.DBMSAuthenticatorDelegate;
import weblogic.management.security.ProviderMBean;
import weblogic.security.utils.AccountUtil;
import weblogic.security.utils.CSSDelegatesCombiner;
import weblogic.security.utils.LdapAccountDelegate;

public class ExampleHost {
	final Properties config;
	final HostSecurityServices services = new HostSecurityServices();
	final RealmMBean realm;
	/** Provider instances and their configuration objects (and the X.509 lookup's, "x509"), by name in the config. */
	final Map<String, Object> providers = new LinkedHashMap<String, Object>();
	final Map<String, Object> configs = new LinkedHashMap<String, Object>();
	/** Login module configurations by name, for "login" and for "assert". */
	final Map<String, AppConfigurationEntry> loginModules = new HashMap<String, AppConfigurationEntry>();
	final Map<String, AppConfigurationEntry> assertionModules = new HashMap<String, AppConfigurationEntry>();

	public ExampleHost(Properties config) {
		this.config = config;
		this.realm = ProviderConfig.create(RealmMBean.class, config.getProperty("realm", "myrealm"),
				new HashMap<String, String>(), null);
	}

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/host.properties")) {
			config.load(in);
		}
		ExampleHost host = new ExampleHost(config);
		host.start();
		host.run(new BufferedReader(new InputStreamReader(System.in)), System.out);
		System.exit(0);
	}

	/** The configuration values of one provider: the properties "<name>.<Property>". */
	Map<String, String> values(String name) {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : config.stringPropertyNames()) {
			if (key.startsWith(name + ".")) values.put(key.substring(name.length() + 1), config.getProperty(key));
		}
		return values;
	}

	/** Loads and initializes every provider named in "providers". */
	void start() throws Exception {
		startEmbeddedLdap();
		startServices();
		dataSources();
		AccountUtil.setAccountSearch(Boolean.parseBoolean(config.getProperty("accountSearch")));
		for (String name : config.getProperty("providers", "").trim().split("\\s*,\\s*")) {
			if (name.isEmpty()) continue;
			if (config.getProperty(name + ".ldif") != null) startLdapServer(name);
			Class type = Class.forName(config.getProperty(name + ".class"));
			Object bean = ProviderConfig.create(Class.forName(config.getProperty(name + ".config")), name, values(name), realm);
			Constructor ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object provider = ctor.newInstance();
			for (Method m : type.getMethods()) {
				if (m.getName().equals("initialize") && m.getParameterCount() == 2) {
					m.invoke(provider, bean, services);
					break;
				}
			}
			providers.put(name, provider);
			configs.put(name, bean);
			if (provider instanceof AuthenticationProvider) {
				loginModules.put(name, ((AuthenticationProvider) provider).getLoginModuleConfiguration());
				assertionModules.put(name, ((AuthenticationProvider) provider).getAssertionModuleConfiguration());
			}
		}
		loadEmbeddedLdap();
		startManagers();
		sqlLoginModule();
		x509Lookup();
		accountDelegates();
	}

	/**
	 * The account delegates the authenticators registered (account search on): each is given its
	 * account schema, the "accounts-<name>.<key>" values, and is the management object "accounts-<name>".
	 */
	void accountDelegates() {
		for (Map.Entry<String, Object> e : configs.entrySet()) {
			if (!(e.getValue() instanceof ProviderMBean)) continue;
			LdapAccountDelegate delegate = CSSDelegatesCombiner.getInstance().getDelegate((ProviderMBean) e.getValue(),
					LdapAccountDelegate.AtnDelegateCaller.Authenticator);
			if (delegate == null) continue;
			Properties schema = new Properties();
			schema.putAll(values("accounts-" + e.getKey()));
			delegate.setGlobalConfigProperties(schema);
			managers.put("accounts-" + e.getKey(), delegate);
		}
	}

	/** Starts the host's embedded LDAP store for the domain, configured by the "embeddedldap.<Property>" values. */
	void startEmbeddedLdap() throws Exception {
		ManagementService.setServer(config.getProperty("domain"), Boolean.parseBoolean(config.getProperty("adminServer")));
		EmbeddedLDAP.start(config.getProperty("domain"),
				ProviderConfig.create(EmbeddedLDAPMBean.class, "embeddedldap", values("embeddedldap"), null));
	}

	/**
	 * Writes the entries of "embeddedldap.ldif" into the embedded store. This runs after the providers
	 * start, so the passwords are kept encrypted when the default authenticator has PasswordDigestEnabled.
	 */
	void loadEmbeddedLdap() throws Exception {
		String ldif = config.getProperty("embeddedldap.ldif");
		if (ldif != null) EmbeddedLDAP.getEmbeddedLDAP().importLDIF(new LDIFReader(ldif));
	}

	/** The first configured provider that serves WS password digests. */
	WSPasswordDigest passwordDigest() {
		for (Object provider : providers.values()) {
			if (provider instanceof WSPasswordDigest) return (WSPasswordDigest) provider;
		}
		throw new IllegalArgumentException("no provider serves password digests");
	}

	/** Binds each data source in "datasources" in JNDI by name: an H2 database loaded from its script. */
	void dataSources() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		InitialContext jndi = new InitialContext();
		for (String name : config.getProperty("datasources", "").trim().split("\\s*,\\s*")) {
			if (name.isEmpty()) continue;
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL(config.getProperty("datasource." + name + ".url"));
			String script = config.getProperty("datasource." + name + ".script");
			if (script != null) {
				try (Connection c = ds.getConnection(); FileReader in = new FileReader(script)) {
					RunScript.execute(c, in);
				}
			}
			jndi.rebind(name, ds);
		}
	}

	/**
	 * The SQL login module: the provider that would create its delegate is not part of the project,
	 * so the host builds the delegate from the "sql.<Setting>" values and puts it under the option key.
	 */
	void sqlLoginModule() {
		Map<String, String> v = values("sql");
		if (v.isEmpty()) return;
		DBMSAuthenticatorDelegate delegate = new DBMSAuthenticatorDelegate(services.getLogger("sql"), v.get("DataSourceName"),
				v.get("SQLGetUsersPassword"), v.get("SQLUserExists"), v.get("SQLListMemberGroups"),
				Boolean.parseBoolean(v.get("VerifyUserInLocalStore")), Integer.parseInt(v.get("MaxGroupMembershipSearchLevel")),
				Boolean.parseBoolean(v.get("GroupMembershipCaching")), Boolean.parseBoolean(v.get("NamesCaseSensitive")));
		Map<String, Object> options = new HashMap<String, Object>();
		options.put(DBMSAuthenticatorDelegate.class.getName(), delegate);
		String module = "weblogic.security.providers.authentication.shared.DBMSAtnLoginModuleImpl";
		loginModules.put("sql", new AppConfigurationEntry(module, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options));
		options = new HashMap<String, Object>(options);
		options.put("IdentityAssertion", "true");
		assertionModules.put("sql", new AppConfigurationEntry(module, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options));
	}

	/** Runs one login module through LoginContext, answering its name and password callbacks. */
	public static Subject login(AppConfigurationEntry entry, String user, String password) throws LoginException {
		return login(entry, (Callback[] callbacks) -> {
			for (Callback cb : callbacks) {
				if (cb instanceof NameCallback) ((NameCallback) cb).setName(user);
				else if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword(password.toCharArray());
				else throw new UnsupportedCallbackException(cb);
			}
		});
	}

	/** Runs one login module through LoginContext with the given callback handler. */
	public static Subject login(AppConfigurationEntry entry, CallbackHandler handler) throws LoginException {
		Subject subject = new Subject();
		Configuration conf = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { entry };
			}
		};
		new LoginContext("host", subject, handler, conf).login();
		return subject;
	}

	void run(BufferedReader in, PrintStream out) throws Exception {
		String line;
		while ((line = in.readLine()) != null) {
			String[] cmd = line.trim().split("\\s+");
			if (cmd[0].isEmpty()) continue;
			try {
				command(cmd, out);
			} catch (InvocationTargetException e) {
				out.println("error: " + e.getTargetException().getMessage());
			} catch (Exception e) {
				out.println("error: " + e.getMessage());
			}
		}
	}

	void command(String[] cmd, PrintStream out) throws Exception {
		switch (cmd[0]) {
		case "beaninfo": {
			CSSWLSECURITYPROVIDERSBeanInfoFactory factory = (CSSWLSECURITYPROVIDERSBeanInfoFactory) Class
					.forName("weblogic.management.security.CSSWLSECURITYPROVIDERSBeanInfoFactory")
					.getMethod("getInstance").invoke(null);
			if (cmd.length > 1) {
				String info = factory.getImplementationClassName(cmd[1]);
				out.println(info == null ? "no BeanInfo for " + cmd[1] : info);
			} else {
				out.println("interfaces: " + Arrays.toString(factory.getInterfaces()));
				out.println("with role info: " + Arrays.toString(factory.getInterfacesWithRoleInfo()));
				out.println("timestamp: " + factory.getRoleInfoImplementationFactoryTimestamp());
			}
			break;
		}
		case "typesystem": {
			Class holder = Class.forName("talletix.system.s60A7E23A944C4BA20464D9F1116FB0CB.TypeSystemHolder");
			out.println(holder.getField("typeSystem").get(null).getClass().getName());
			break;
		}
		case "credential": {
			// the initiator: the user, then its groups after commas
			String[] names = cmd[3].split(",");
			Subject initiator = new Subject();
			initiator.getPrincipals().add(new WLSUserImpl(names[0]));
			for (int i = 1; i < names.length; i++) initiator.getPrincipals().add(new WLSGroupImpl(names[i]));
			CredentialMapperV2 mapper = ((CredentialProviderV2) providers.get("credmap-" + cmd[1])).getCredentialProvider();
			Object[] credentials = cmd[1].equals("default")
					? mapper.getCredentials(null, initiator, new HostResource(cmd[2]), null,
							cmd.length > 4 ? cmd[4] : "weblogic.UserPassword")
					: mapper.getCredentials(null, initiator, new HostResource(cmd[2]),
							context("com.bea.contextelement.pki.credAction", cmd.length > 5 ? cmd[5] : "null",
									"com.bea.contextelement.pki.credAlgorithm", cmd.length > 6 ? cmd[6] : "null"),
							cmd[4]);
			if (credentials == null) out.println("no credentials of that type");
			else if (credentials.length == 0) out.println("no credential for " + names[0]);
			for (Object c : credentials == null ? new Object[0] : credentials) out.println(show(c));
			break;
		}
		case "invoke": {
			invoke(cmd, out);
			break;
		}
		case "set": {
			Object bean = configs.get(cmd[1]);
			if (bean == null) throw new IllegalArgumentException("no configuration " + cmd[1]);
			ProviderConfig.update(bean, cmd[2], cmd[3]);
			out.println("done");
			break;
		}
		case "login": {
			AppConfigurationEntry entry = loginModules.get(cmd[1]);
			if (entry == null) throw new IllegalArgumentException("no login module " + cmd[1]);
			Subject subject = login(entry, cmd[2], cmd[3]);
			out.println(new ArrayList<Object>(subject.getPrincipals()));
			// the user's accounts, a list among the private credentials
			for (Object c : subject.getPrivateCredentials()) if (c instanceof List) out.println("accounts: " + c);
			break;
		}
		case "assert": {
			AppConfigurationEntry entry = assertionModules.get(cmd[1]);
			if (entry == null) throw new IllegalArgumentException("no assertion module " + cmd[1]);
			out.println("asserted " + cmd[2] + ": " + new ArrayList<Object>(login(entry, cmd[2], null).getPrincipals()));
			break;
		}
		case "x509-lookup": {
			if (x509 == null) throw new IllegalStateException("no x509 lookup configured");
			X509Certificate cert;
			try (FileInputStream in = new FileInputStream(cmd[1])) {
				cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
			out.println(cert.getSubjectX500Principal() + " -> " + x509.assertIdentity(new X509Certificate[] { cert }));
			break;
		}
		case "digest": {
			byte[] digest = passwordDigest().getPasswordDigest(cmd[1], Base64.getDecoder().decode(cmd[2]), cmd[3]);
			out.println(Base64.getEncoder().encodeToString(digest));
			break;
		}
		case "derived-key": {
			byte[] key = passwordDigest().getDerivedKey(cmd[1], Base64.getDecoder().decode(cmd[2]), Integer.parseInt(cmd[3]));
			out.println(Base64.getEncoder().encodeToString(key));
			break;
		}
		case "identity": {
			IdentityAsserter asserter = identityAsserter();
			Object token = identityToken(cmd[1], Arrays.copyOfRange(cmd, 2, cmd.length));
			AuthenticatedSubject caller = new AuthenticatedSubject();
			if (config.getProperty("caller") != null) caller.getPrincipals().add(new WLSUserImpl(config.getProperty("caller")));
			CallbackHandler handler = SecurityServiceManager.runAs(caller, () -> asserter.assertIdentity(cmd[1], token));
			if (handler == null) {
				out.println("asserted no user (no callback handler)");
				break;
			}
			NameCallback name = new NameCallback("username: ");
			handler.handle(new Callback[] { name });
			out.println("asserted " + name.getName() + ": "
					+ new ArrayList<Object>(login(assertionModules.get("default"), handler).getPrincipals()));
			break;
		}
		default:
			out.println("unknown command: " + cmd[0]);
		}
	}

	/** Starts the in-memory LDAP server of a provider from "<name>.ldif" and points its Host and Port at it. */
	void startLdapServer(String name) throws Exception {
		InMemoryDirectoryServer server = ldapServer(config.getProperty(name + ".ldif"),
				config.getProperty(name + ".Principal"), config.getProperty(name + ".Credential"));
		config.setProperty(name + ".Host", "127.0.0.1");
		config.setProperty(name + ".Port", String.valueOf(server.getListenPort()));
	}

	/**
	 * Starts an in-memory LDAP server on 127.0.0.1 on a free port, loaded from the LDIF file (its first
	 * entry is the base), that also accepts binds as principal with credential. Schema checking is off:
	 * the directories use object classes (groupOfURLs) that the standard schema lacks.
	 */
	public static InMemoryDirectoryServer ldapServer(String ldif, String principal, String credential) throws Exception {
		String base;
		try (LDIFReader reader = new LDIFReader(ldif)) {
			base = reader.readEntry().getDN();
		}
		InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig(base);
		serverConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		serverConfig.addAdditionalBindCredentials(principal, credential);
		serverConfig.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(serverConfig);
		server.importFromLDIF(true, ldif);
		server.startListening();
		return server;
	}

	/** The LDAP X.509 lookup delegate, made from the "x509.<Setting>" values. */
	LDAPIdnAstnDelegate x509;

	/**
	 * The LDAP X.509 lookup: the provider that would hold its delegate is not part of the project, so the
	 * host starts its LDAP server from "x509.ldif", hands the configuration's security helper the host's
	 * services and creates the delegate, as that provider would.
	 */
	void x509Lookup() throws Exception {
		if (config.getProperty("x509.ldif") == null) return;
		startLdapServer("x509");
		LDAPX509IdentityAsserterMBean bean = ProviderConfig.create(LDAPX509IdentityAsserterMBean.class, "x509",
				values("x509"), realm);
		AuthenticationSecurityHelper.getInstance(bean).setExtendedSecurityServices(services);
		x509 = new LDAPIdnAstnDelegate(bean);
		configs.put("x509", bean);
	}

	/** Management objects by name: the providers themselves and the "managers" the MBean layer builds. */
	final Map<String, Object> managers = new LinkedHashMap<String, Object>();

	/** Host services set up before the providers: domain, encryption key, bootstrap template files. */
	void startServices() throws Exception {
		services.getLegacyConfig().setDomainName(config.getProperty("domain", "mydomain"));
		if (config.getProperty("encryptionKey") != null) {
			services.setEncryptionKey(Base64.getDecoder().decode(config.getProperty("encryptionKey").trim()));
		}
		for (String key : config.stringPropertyNames()) {
			if (key.startsWith("template.")) services.getBootStrapService().setTemplateFile(key.substring(9), config.getProperty(key));
		}
		if (config.getProperty("keystore") != null) {
			Map<String, String> entries = new HashMap<String, String>();
			for (String key : config.stringPropertyNames()) {
				if (key.startsWith("keystore.alias.")) entries.put(key.substring(15), config.getProperty(key));
			}
			makeKeyStore(config.getProperty("keystore"), "JKS", config.getProperty("keystore.passphrase").toCharArray(), entries);
		}
	}

	/**
	 * Makes a keystore file with the JDK's KeyStore API from PEM files: entries maps an alias to
	 * "<PEM file>[,<key password>]"; a PEM with a private key gives a key entry (its certificates the
	 * chain), one with only a certificate a trusted certificate entry.
	 */
	public static void makeKeyStore(String file, String type, char[] passPhrase, Map<String, String> entries) throws Exception {
		KeyStore keystore = KeyStore.getInstance(type);
		keystore.load(null, passPhrase);
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			String[] spec = entry.getValue().split(",");
			List<Certificate> chain = new ArrayList<Certificate>();
			PrivateKey key = null;
			Matcher m = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]*)-----END").matcher(Files.readString(Paths.get(spec[0])));
			while (m.find()) {
				byte[] der = Base64.getMimeDecoder().decode(m.group(2));
				if (m.group(1).equals("CERTIFICATE")) chain.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
				else key = privateKey(der);
			}
			if (key != null) keystore.setKeyEntry(entry.getKey(), key, spec[1].toCharArray(), chain.toArray(new Certificate[0]));
			else keystore.setCertificateEntry(entry.getKey(), chain.get(0));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			keystore.store(out, passPhrase);
		}
	}

	/** A PKCS#8 private key, RSA or EC. */
	static PrivateKey privateKey(byte[] der) throws Exception {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		} catch (InvalidKeySpecException e) {
			return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
		}
	}

	/** Builds each management object "<name>.class" with the model MBean of provider "<name>.provider". */
	void startManagers() throws Exception {
		for (String name : config.getProperty("managers", "").trim().split("\\s*,\\s*")) {
			if (name.isEmpty()) continue;
			Object bean = configs.get(config.getProperty(name + ".provider"));
			managers.put(name, Class.forName(config.getProperty(name + ".class")).getConstructor(ModelMBean.class)
					.newInstance(ProviderConfig.modelMBean(bean)));
		}
	}

	/** A request context holding the given name/value pairs whose value is not "null". */
	public static ContextHandler context(String... pairs) {
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (!pairs[i + 1].equals("null")) values.put(pairs[i], pairs[i + 1]);
		}
		return new ContextHandler() {
			public String[] getNames() {
				return values.keySet().toArray(new String[0]);
			}

			public Object getValue(String name) {
				return values.get(name);
			}
		};
	}

	/**
	 * invoke <target> <operation> <args...>: calls the operation by name with the arguments converted
	 * to its parameter types ("null" gives null); a cursor returned by a list operation is walked.
	 */
	void invoke(String[] cmd, PrintStream out) throws Exception {
		Object target = managers.containsKey(cmd[1]) ? managers.get(cmd[1]) : providers.get(cmd[1]);
		if (target == null) throw new IllegalArgumentException("no management object " + cmd[1]);
		String[] args = Arrays.copyOfRange(cmd, 3, cmd.length);
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(cmd[2]) || m.getParameterCount() != args.length) continue;
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) values[i] = convert(args[i], m.getParameterTypes()[i]);
			Object result = m.invoke(target, values);
			if (m.getReturnType() == void.class) out.println("done");
			else if (cmd[2].startsWith("list") && result instanceof String) walk(target, (String) result, out);
			else out.println(show(result));
			return;
		}
		throw new IllegalArgumentException("no operation " + cmd[2] + " with " + args.length + " arguments");
	}

	static Object convert(String arg, Class type) {
		if (arg.equals("null")) return null;
		if (type == boolean.class) return Boolean.parseBoolean(arg);
		if (type == int.class) return Integer.parseInt(arg);
		if (type == long.class) return Long.parseLong(arg);
		if (type == char[].class) return arg.toCharArray();
		if (type.isEnum()) return Enum.valueOf(type, arg);
		if (type == String[].class) return arg.split(",");
		if (type == Properties.class) {
			Properties p = new Properties();
			for (String pair : arg.split(",")) p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			return p;
		}
		return arg;
	}

	/**
	 * Walks a cursor with haveCurrent/advance/close (an account delegate's hasNext/advanceCursor/closeCursor),
	 * printing what getCurrent*() and isInitiator*() give.
	 */
	void walk(Object target, String cursor, PrintStream out) throws Exception {
		Class type = target.getClass();
		boolean account = target instanceof LdapAccountDelegate;
		List<Method> getters = new ArrayList<Method>();
		for (Method m : type.getMethods()) {
			if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class
					&& (m.getName().startsWith("getCurrent") || m.getName().startsWith("isInitiator"))) getters.add(m);
		}
		getters.sort((a, b) -> a.getName().compareTo(b.getName()));
		int n = 0;
		while ((Boolean) type.getMethod(account ? "hasNext" : "haveCurrent", String.class).invoke(target, cursor)) {
			StringBuilder line = new StringBuilder();
			for (Method m : getters) {
				line.append(line.length() == 0 ? "" : ", ").append(m.getName().replaceFirst("^(getCurrent|is)", ""))
						.append("=").append(show(m.invoke(target, cursor)));
			}
			out.println(line);
			n++;
			type.getMethod(account ? "advanceCursor" : "advance", String.class).invoke(target, cursor);
		}
		type.getMethod(account ? "closeCursor" : "close", String.class).invoke(target, cursor);
		out.println(n + " listed");
	}

	/** A result for printing: credentials by their parts, certificates by their subject. */
	static String show(Object o) {
		if (o instanceof Object[]) {
			StringBuilder b = new StringBuilder();
			for (Object e : (Object[]) o) b.append(b.length() == 0 ? "" : "; ").append(show(e));
			return "[" + b + "]";
		}
		if (o instanceof PasswordCredential) {
			PasswordCredential c = (PasswordCredential) o;
			return "remote user " + c.getUserName() + ", password " + new String(c.getPassword());
		}
		if (o instanceof KeyPairCredential) {
			KeyPairCredential c = (KeyPairCredential) o;
			return "key pair: " + c.getKey().getAlgorithm() + " key, chain " + show(c.getCertificateChain());
		}
		if (o instanceof PublicCertCredential) return "trusted certificate " + show(((PublicCertCredential) o).getCertificate());
		if (o instanceof LdapAccountDelegate.EntryHolder) {
			LdapAccountDelegate.EntryHolder e = (LdapAccountDelegate.EntryHolder) o;
			return e.getName() + ", dn " + e.getDN() + ", guid " + e.getGuid() + ", store " + e.getStoreName();
		}
		if (o instanceof X509Certificate) return ((X509Certificate) o).getSubjectX500Principal().getName();
		return String.valueOf(o);
	}

	/** The identity asserter of the first configured provider that has one. */
	IdentityAsserter identityAsserter() {
		for (Object provider : providers.values()) {
			if (provider instanceof AuthenticationProvider && ((AuthenticationProvider) provider).getIdentityAsserter() != null) {
				return ((AuthenticationProvider) provider).getIdentityAsserter();
			}
		}
		throw new IllegalArgumentException("no provider asserts identities");
	}

	/**
	 * The token the host hands the identity asserter for a type: the certificates of a PEM file, the
	 * DER form of a distinguished name, a user token the host signs, a username token (user, Base64
	 * nonce, created time, Base64 password digest), else the text itself.
	 */
	static Object identityToken(String type, String[] args) throws Exception {
		switch (type) {
		case "X.509":
		case "CSI.X509CertChain":
			try (FileInputStream in = new FileInputStream(args[0])) {
				return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
			}
		case "CSI.DistinguishedName":
			return new X500Principal(String.join(" ", args), Map.of("E", "1.2.840.113549.1.9.1")).getEncoded();
		case "AuthenticatedUser":
			return ClusterRealm.THE_ONE.sign(args[0]);
		case "wsse:PasswordDigest":
			return new WSUserPasswordDigest(args[0], args[3], args[1], args[2]);
		default:
			return String.join(" ", args);
		}
	}
}
