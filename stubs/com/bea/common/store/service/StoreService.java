// Stand-in for the host's persistent policy and credential store: an in-process store of data objects
// that keeps what is written for the host's life; storing an object equal to a stored one replaces it.
package com.bea.common.store.service;

import java.util.ArrayList;
import java.util.List;

public class StoreService {
	private final List<Object> objects = new ArrayList<Object>();

	public synchronized void store(Object object) {
		objects.remove(object);
		objects.add(object);
	}

	public synchronized boolean remove(Object object) {
		return objects.remove(object);
	}

	/** The stored objects of a type, in the order they were stored. */
	public synchronized <T> List<T> getAll(Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Object o : objects) {
			if (type.isInstance(o)) all.add(type.cast(o));
		}
		return all;
	}
}
