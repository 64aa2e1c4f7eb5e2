// Stand-in for the host's JNDI naming: one in-process name tree, where the host binds its data
// sources (rebind) and providers look them up (lookup).
package weblogic.jndi;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {
	private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(WLInitialContextFactory.class.getClassLoader(), new Class[] { Context.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "lookup": {
						Object bound = BINDINGS.get(args[0].toString());
						if (bound == null) throw new NameNotFoundException(args[0].toString());
						return bound;
					}
					case "rebind":
						BINDINGS.put(args[0].toString(), args[1]);
						return null;
					case "close":
						return null;
					default:
						throw new OperationNotSupportedException(method.getName());
					}
				});
	}
}
