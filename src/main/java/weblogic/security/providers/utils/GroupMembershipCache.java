package weblogic.security.providers.utils;

import com.bea.common.security.utils.TTLLRUCache;

import java.util.Vector;

/**
 * Caches the groups found below a group, by group name, for a limited time. Group names are
 * compared without regard to case unless caseSensitiveNames is set.
 */
public class GroupMembershipCache {

	private final TTLLRUCache cache;
	private final boolean caseSensitiveNames;

	public GroupMembershipCache(int maxEntries, int ttlSeconds, boolean caseSensitiveNames) {
		this.cache = new TTLLRUCache(maxEntries, ttlSeconds);
		this.caseSensitiveNames = caseSensitiveNames;
	}

	/**
	 * Returns null when the group is not cached or its entry has expired.
	 */
	public Vector getGroupMembership(String groupName) {
		return (Vector) cache.get(key(groupName));
	}

	public void putGroupMembership(String groupName, Vector groups) {
		cache.put(key(groupName), groups);
	}

	public void removeEntry(String groupName) {
		cache.remove(key(groupName));
	}

	public void clear() {
		cache.clear();
	}

	private String key(String groupName) {
		return caseSensitiveNames ? groupName : groupName.toLowerCase();
	}
}
