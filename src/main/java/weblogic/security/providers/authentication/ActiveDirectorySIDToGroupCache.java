package weblogic.security.providers.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Group names by encoded SID, at most maxEntries of them, the least recently used dropped first.
 * An empty name marks a SID known to have no group. Thread-safe.
 */
class ActiveDirectorySIDToGroupCache {

	private final Map<String, String> groups;

	ActiveDirectorySIDToGroupCache(final int maxEntries) {
		groups = new LinkedHashMap<String, String>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
				return size() > maxEntries;
			}
		};
	}

	/**
	 * Returns null when the SID is not cached.
	 */
	synchronized String getGroupName(String encodedSID) {
		return groups.get(encodedSID);
	}

	synchronized void putGroupName(String encodedSID, String groupName) {
		groups.put(encodedSID, groupName);
	}
}
