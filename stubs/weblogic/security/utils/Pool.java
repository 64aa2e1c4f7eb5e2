// Stand-in for the host's object pool: makes instances through its Factory on demand (never blocks),
// keeps at most size returned ones for reuse, and stays usable after close(), which destroys the
// idle ones.
package weblogic.security.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Pool {
	private final Factory factory;
	private final int size;
	private final LinkedList<Object> idle = new LinkedList<Object>();

	public Pool(Factory factory, int size) {
		this.factory = factory;
		this.size = size;
	}

	public Object getInstance() throws InvocationTargetException {
		synchronized (idle) {
			if (!idle.isEmpty()) return idle.removeFirst();
		}
		return factory.newInstance();
	}

	public void returnInstance(Object obj) {
		if (obj == null) return;
		synchronized (idle) {
			if (idle.size() < size) {
				idle.addLast(obj);
				return;
			}
		}
		factory.destroyInstance(obj);
	}

	public void close() {
		List<Object> closing;
		synchronized (idle) {
			closing = new ArrayList<Object>(idle);
			idle.clear();
		}
		for (Object obj : closing) {
			factory.destroyInstance(obj);
		}
	}
}
