// Stand-in for the host's pool factory: makes and destroys the pooled objects.
package weblogic.security.utils;

import java.lang.reflect.InvocationTargetException;

public interface Factory {
	Object newInstance() throws InvocationTargetException;

	void destroyInstance(Object obj);
}
