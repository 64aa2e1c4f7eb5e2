// Stand-in for the host's configuration beans: a proxy over a configuration interface whose getters
// read the value named like the getter ("getHost" and "isSSLEnabled" read "Host" and "SSLEnabled"),
// converted to the getter's type. getName() falls back to the provider's name, getRealm() gives the
// realm, addBeanUpdateListener keeps the listener for update().
package weblogic.management.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;

public class ProviderConfig implements InvocationHandler {
	private final String name;
	private final Map<String, String> values;
	private final RealmMBean realm;
	private final List<BeanUpdateListener> listeners = new ArrayList<BeanUpdateListener>();

	private ProviderConfig(String name, Map<String, String> values, RealmMBean realm) {
		this.name = name;
		this.values = values;
		this.realm = realm;
	}

	public static <T> T create(Class<T> type, String name, Map<String, String> values, RealmMBean realm) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
				new ProviderConfig(name, values, realm)));
	}

	/** Changes a value and tells the listeners, as the host does on a configuration change. */
	public static void update(Object bean, String property, String value) throws Exception {
		ProviderConfig config = (ProviderConfig) Proxy.getInvocationHandler(bean);
		config.values.put(property, value);
		BeanUpdateEvent event = new BeanUpdateEvent(bean,
				new BeanUpdateEvent.PropertyUpdate[] { new BeanUpdateEvent.PropertyUpdate(property) });
		for (BeanUpdateListener listener : new ArrayList<BeanUpdateListener>(config.listeners)) {
			listener.prepareUpdate(event);
			listener.activateUpdate(event);
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String m = method.getName();
		if (m.equals("addBeanUpdateListener")) {
			listeners.add((BeanUpdateListener) args[0]);
			return null;
		}
		if (m.equals("getRealm")) return realm;
		if (m.equals("toString")) return name;
		if (m.equals("hashCode")) return System.identityHashCode(proxy);
		if (m.equals("equals")) return proxy == args[0];
		String property = m.startsWith("is") ? m.substring(2) : m.startsWith("get") ? m.substring(3) : m;
		String value = values.get(property);
		if (value == null && property.equals("Name")) value = name;
		return convert(value, method.getReturnType());
	}

	private static Object convert(String value, Class type) {
		if (type == boolean.class || type == Boolean.class) return value != null && Boolean.parseBoolean(value.trim());
		if (type == int.class || type == Integer.class) return value == null ? 0 : Integer.parseInt(value.trim());
		if (type == long.class || type == Long.class) return value == null ? 0L : Long.parseLong(value.trim());
		if (value == null) return null;
		if (type == byte[].class) return java.util.Base64.getDecoder().decode(value.trim()); // byte[] values are base64
		if (type == String[].class) return value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*");
		return value;
	}

	/** The host's model MBean for a configuration bean: the bean sits in its descriptor's "proxy" field. */
	public static javax.management.modelmbean.ModelMBean modelMBean(Object bean) throws Exception {
		javax.management.modelmbean.DescriptorSupport descriptor = new javax.management.modelmbean.DescriptorSupport(
				new String[] { "name=" + bean, "descriptorType=mbean" });
		descriptor.setField("proxy", bean);
		return new javax.management.modelmbean.RequiredModelMBean(new javax.management.modelmbean.ModelMBeanInfoSupport(
				bean.getClass().getName(), String.valueOf(bean), null, null, null, null, descriptor));
	}

	/** The configuration bean of a model MBean made by modelMBean(). */
	public static Object bean(javax.management.modelmbean.ModelMBean base) throws Exception {
		return ((javax.management.modelmbean.ModelMBeanInfo) base.getMBeanInfo()).getMBeanDescriptor().getFieldValue("proxy");
	}
}
