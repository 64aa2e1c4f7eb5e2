// The example host: plays the host security framework's part. It reads the host configuration, loads
// each configured provider by name with its configuration object, initializes it with the host's
// services, then reads commands one a line from standard input and prints each result.
package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import com.bea.common.security.legacy.HostSecurityServices;
import weblogic.management.security.CSSWLSECURITYPROVIDERSBeanInfoFactory;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.providers.authentication.AuthenticationSecurityHelper;
import weblogic.security.providers.authentication.LDAPIdnAstnDelegate;
import weblogic.security.providers.authentication.LDAPX509IdentityAsserterMBean;
import weblogic.security.providers.authentication.shared.DBMSAuthenticatorDelegate;

public class ExampleHost {
	final Properties config;
	final HostSecurityServices services = new HostSecurityServices();
	final RealmMBean realm;
	/** Provider instances and their configuration objects, by the provider's name in the config. */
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
		services.setDomainName(config.getProperty("domain"));
		dataSources();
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
		sqlLoginModule();
		x509Lookup();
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
		Subject subject = new Subject();
		Configuration conf = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { entry };
			}
		};
		new LoginContext("host", subject, (Callback[] callbacks) -> {
			for (Callback cb : callbacks) {
				if (cb instanceof NameCallback) ((NameCallback) cb).setName(user);
				else if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword(password.toCharArray());
				else throw new UnsupportedCallbackException(cb);
			}
		}, conf).login();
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
		case "login": {
			AppConfigurationEntry entry = loginModules.get(cmd[1]);
			if (entry == null) throw new IllegalArgumentException("no login module " + cmd[1]);
			out.println(new ArrayList<Object>(login(entry, cmd[2], cmd[3]).getPrincipals()));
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
	}
}
