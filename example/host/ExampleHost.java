// The example host: plays the host security framework's part. It reads the host configuration, loads
// each configured provider by name with its configuration object, initializes it with the host's
// services, then reads commands one a line from standard input and prints each result.
package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.bea.common.security.legacy.HostSecurityServices;
import weblogic.management.security.CSSWLSECURITYPROVIDERSBeanInfoFactory;
import weblogic.management.security.ProviderConfig;
import weblogic.management.security.RealmMBean;

public class ExampleHost {
	final Properties config;
	final HostSecurityServices services = new HostSecurityServices();
	final RealmMBean realm;
	/** Provider instances and their configuration objects, by the provider's name in the config. */
	final Map<String, Object> providers = new LinkedHashMap<String, Object>();
	final Map<String, Object> configs = new LinkedHashMap<String, Object>();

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
		for (String name : config.getProperty("providers", "").trim().split("\\s*,\\s*")) {
			if (name.isEmpty()) continue;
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
		}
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
		default:
			out.println("unknown command: " + cmd[0]);
		}
	}
}
