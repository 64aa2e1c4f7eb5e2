// Stand-in for the host's LDIF template entry: a DN and its attribute values, in order.
package com.bea.common.store.bootstrap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entry {
	private final String dn;
	private final Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();

	public Entry(String dn) {
		this.dn = dn;
	}

	public String getDn() {
		return dn;
	}

	/** The first value of the attribute, or null. */
	public String get(String name) {
		List<String> values = attributes.get(name);
		return values == null ? null : values.get(0);
	}

	public void put(String name, String value) {
		attributes.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
	}

	public Map<String, List<String>> getAttributes() {
		return attributes;
	}
}
