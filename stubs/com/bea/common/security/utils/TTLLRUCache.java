// Stand-in for the host's cache: at most maxEntries entries, the least recently used one dropped
// first, each entry expiring ttlSeconds after it was put. Thread-safe.
package com.bea.common.security.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TTLLRUCache {
	private final int maxEntries;
	private final long ttlMillis;
	private final LinkedHashMap<Object, Timed> map;

	private static class Timed {
		final Object value;
		final long expires;

		Timed(Object value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}

	public TTLLRUCache(int maxEntries, int ttlSeconds) {
		this.maxEntries = maxEntries;
		this.ttlMillis = ttlSeconds * 1000L;
		this.map = new LinkedHashMap<Object, Timed>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Object, Timed> eldest) {
				return size() > TTLLRUCache.this.maxEntries;
			}
		};
	}

	public synchronized Object get(Object key) {
		Timed t = map.get(key);
		if (t == null) return null;
		if (t.expires < System.currentTimeMillis()) {
			map.remove(key);
			return null;
		}
		return t.value;
	}

	public synchronized Object put(Object key, Object value) {
		Timed old = map.put(key, new Timed(value, System.currentTimeMillis() + ttlMillis));
		return old == null ? null : old.value;
	}

	public synchronized Object remove(Object key) {
		Timed old = map.remove(key);
		return old == null ? null : old.value;
	}

	public synchronized void clear() {
		map.clear();
	}

	/** The entries not yet expired, as Map.Entry of key and value, taken at the time of the call. */
	public synchronized Iterator iterator() {
		long now = System.currentTimeMillis();
		List<Map.Entry<Object, Object>> entries = new ArrayList<Map.Entry<Object, Object>>();
		for (Map.Entry<Object, Timed> e : map.entrySet()) {
			if (e.getValue().expires >= now) {
				entries.add(new AbstractMap.SimpleEntry<Object, Object>(e.getKey(), e.getValue().value));
			}
		}
		return entries.iterator();
	}
}
