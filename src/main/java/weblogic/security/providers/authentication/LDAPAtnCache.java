/*
 * Caches LDAP lookup results for users, groups and accounts in one TTLLRUCache, keyed by a type
 * prefix plus the name. Each key maps to a single mutable Entry that holds a DN, a guid and
 * membership lists. Each put method fills only its own fields of that Entry through
 * findOrCreateEntry, so separate puts for the same name build up one Entry. Getters take the read
 * lock and return null when the key is absent or the field is unset. Puts, removals and clears
 * take the write lock.
 */
package weblogic.security.providers.authentication;

import com.bea.common.security.utils.TTLLRUCache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is a TTL LRU cache for LDAP authentictor and its subclasses.
 */

class LDAPAtnCache {

    /**
     * The prefixes give each kind its own key space: user "alice" becomes "User:alice" and group
     * "alice" becomes "Group:alice", so the two never share an Entry. The bulk clear methods pick
     * entries by these same prefixes.
     */
    private static final String USER_KEY_PREFIX = "User:";
    private static final String GROUP_KEY_PREFIX = "Group:";
    private static final String ACCOUNT_KEY_PREFIX = "Account:";
    public static final String NON_EXIST = "_NOT_EXIST_";

    /**
     * Maps the prefixed String keys to Entry values, with size and age limits taken from the
     * constructor arguments.
     */
    private TTLLRUCache cache;

    /**
     * Chooses which prefix getkey applies, so removeEntry can target one kind of entry.
     */
    enum Type {
        User,
        Group,
        Account,
    }

    // locks
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Getters can hold the read lock at the same time; the write lock shuts everyone else out
     * while an Entry is created or its fields change.
     */
    private final Lock readlock = readWriteLock.readLock();
    private final Lock writelock = readWriteLock.writeLock();

    /**
     * Both limits are passed unchanged to TTLLRUCache.
     */
    LDAPAtnCache(int maxCacheSize, int cacheTTL) {
        this.cache = new TTLLRUCache(maxCacheSize, cacheTTL);
    }
    
    /**
     * @param user user name
     * @return the cached DN of the user. If not cached, return null;
     */
    String getUserDN(String user,boolean authenticatingWithFilter) {
        try {
            readlock.lock();
            Entry e = (Entry) cache.get(getUserKey(user));
            if (e == null) {
                return null;
            } else {
                // An Entry stored without filter authentication does not satisfy a lookup that
                // requires it. Stored false and queried true gives null; stored true serves both
                // kinds of query.
                if(authenticatingWithFilter && !e.authenticatingWithFilter) {
                    return null;
                }
                return e.DN;
            }
        } finally {
            readlock.unlock();
        }
    }

    void putUserDN(String user, boolean authenticatingWithFilter, String userDN) {
        try {
            writelock.lock();
            // The DN and the flag are both overwritten, so a later put with false downgrades an
            // Entry that was stored with true.
            Entry e = findOrCreateEntry(getUserKey(user));
            e.DN = userDN;
            e.authenticatingWithFilter = authenticatingWithFilter;
        } finally {
            writelock.unlock();
        }
    }
    
    String getGUID(String name, boolean isUser) {
        // isUser picks the user or group key; account guids go through getAccountGuid instead.
        String key = isUser? getUserKey(name) : getGroupKey(name);
        try {
            readlock.lock();
            Entry e = (Entry) cache.get(key);
            if (e == null) {
                return null;
            } else {
                return e.guid;
            }
        } finally {
            readlock.unlock();
        }    
    }
    
    void putGUID(String name, boolean isUser, String guid) {
        String key = isUser? getUserKey(name) : getGroupKey(name);
        try {
            writelock.lock();
            Entry e = findOrCreateEntry(key);
            // Only the guid changes; the DN and lists already on the Entry are kept.
            e.guid = guid;
        } finally {
            writelock.unlock(); 
        }
    }

    /**
     * Reads the same guid field as getGUID, but from the Entry under the Account key.
     */
    String getAccountGuid(String name) {
        String key = getAccountKey(name);

        try {
            readlock.lock();
            Entry e = (Entry) cache.get(key);
            if (e == null) {
                return null;
            } else {
                return e.guid;
            }
        } finally {
            readlock.unlock();
        }
    }

    void putAccountGuid(String name, String guid) {
        try {
            writelock.lock();
            String key = getAccountKey(name);
            Entry e = findOrCreateEntry(key);
            e.guid = guid;
        } finally {
            writelock.unlock();
        }
    }


    /**
     * @param groupName group name
     * @return the group DN
     */
    String getGroupDN(String groupName) {

        try {
            readlock.lock();
            Entry e = (Entry) cache.get(getGroupKey(groupName));
            if (e == null) {
                return null;
            } else {
                return e.DN;
            }
        } finally {
            readlock.unlock();
        }
    }

    void putGroupDN(String groupName, String groupDN) {
        try {
            writelock.lock();
            Entry e = findOrCreateEntry(getGroupKey(groupName));
            e.DN = groupDN;
        } finally {
            writelock.unlock();
        }
    }
    

    List<String> getUserMemberGroups(String user) {
        try {
            readlock.lock();
            Entry e = (Entry) cache.get(getUserKey(user));
            if (e == null) {
                return null;
            } else {
                // The stored list itself is returned, not a copy. null means the list was never
                // cached or was reset by a clear method.
                return e.memberGroups;
            }
        } finally {
            readlock.unlock();
        }
    }

    void putUserMemberGroups(String user, List<String> memberGroups) {
        try {
            writelock.lock();
            Entry e = findOrCreateEntry(getUserKey(user));
            // The list hangs on the user's Entry beside its DN, so removing that Entry loses both.
            e.memberGroups = memberGroups;
        } finally { 
            writelock.unlock();
        }
    }

    /**
     * @param accountName account name
     * @return the cached DN of the account. If not cached, return null;
     */
    String getAccountDN(String accountName) {
        try {
            readlock.lock();
            Entry e = (Entry) cache.get(getAccountKey(accountName));
            if (e == null) {
                return null;
            } else {
                return e.DN;
            }
        } finally {
            readlock.unlock();
        }
    }

    void putAccountDN(String accountName, String accountDN) {
        try {
            writelock.lock();
            Entry e = findOrCreateEntry(getAccountKey(accountName));
            e.DN = accountDN;
        } finally {
            writelock.unlock();
        }
    }

    List<String> getUserMemberAccounts(String user) {
        try {
            readlock.lock();
            Entry e = (Entry) cache.get(getUserKey(user));

            if (e == null) {
                return null;
            }
            else {
                // memberAccounts is kept apart from groupAccounts, which lives on group entries.
                return e.memberAccounts;
            }
        }
        finally {
            readlock.unlock();
        }
    }

    void putUserMemberAccounts(String user, List<String> memberAccounts) {
        try {
            writelock.lock();
            Entry e = findOrCreateEntry(getUserKey(user));
            e.memberAccounts = memberAccounts;
        }
        finally {
            writelock.unlock();
        }
    }

    List<String> getGroupMemberAccounts(String group) {
        try {
            readlock.lock();
            Entry e = (Entry)cache.get(getGroupKey(group));

            if (e == null)
                return null;

            else
                return e.groupAccounts;

        } finally {
            readlock.unlock();
        }
    }

    void putGroupMemberAccounts(String group, List<String> groupAccounts) {
        try {
            writelock.lock();
            Entry e = findOrCreateEntry(getGroupKey(group));
            // Sets only the group Entry's account list; user entries' memberAccounts are
            // untouched.
            e.groupAccounts = groupAccounts;
        } finally {
            writelock.unlock();
        }
    }

    
    void clear() {
        try {
            writelock.lock();
            // Drops every entry of every kind under the write lock.
            cache.clear();
        } finally {
            writelock.unlock();
        }
    }
    
    /**
     * Removes the whole Entry, with its DN, guid and all lists, and returns it, or null if the key
     * was absent.
     */
    Entry removeEntry(String name, Type type) {
        try {
            // The key is built before locking because building it needs no cache access.
            String key = this.getkey(name, type);
            writelock.lock();
            return (Entry) cache.remove(key);
        } finally {
            writelock.unlock();
        }
    }
    
    void clearUserMemberGroups(String user) {
        try {
            String key = getUserKey(user);
            writelock.lock();
            Entry e = (Entry) cache.get(key);
            // Only the list is reset, and no Entry is created when the key is absent. Afterwards
            // getUserMemberGroups returns null while getUserDN still hits.
            if (e != null && e.memberGroups != null) {
                e.memberGroups = null;
            }
        } finally {
            writelock.unlock();
        }
    }

    void clearAllUserMemberGroups() {
        try {
            writelock.lock();
            // The loop runs under the write lock, so no get or put sees a half-cleared cache. Only
            // entries whose key starts with "User:" are changed.
            Iterator itr = cache.iterator();
            while (itr.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<Object, Object> etr = (Map.Entry<Object, Object>) itr.next();
                String key = (String) etr.getKey();
                if (key != null && key.startsWith(USER_KEY_PREFIX)) {
                    Entry e = (Entry) etr.getValue();
                    if (e != null) {
                        e.memberGroups = null;
                    }
                }
            }
        } finally {
            writelock.unlock();
        }
    }

    /**
     * The default branch returns the name without a prefix; it is reached only if Type gains a
     * constant that this switch does not list.
     */
    String getkey(String name, Type type) {
        String key;
        switch (type) {
            case User:
                key = getUserKey(name);
                break;
            case Group:
                key = getGroupKey(name);
                break;
            case Account:
                key = getAccountKey(name);
                break;
            default:
                key = name;
        }
        return key;
    }

    private String getUserKey(String user) {
        return USER_KEY_PREFIX + user;
    }
    
    private String getGroupKey(String group) {
        return GROUP_KEY_PREFIX + group;
    }

    private String getAccountKey(String account) {
        return ACCOUNT_KEY_PREFIX + account;
    }

    /**
     * Callers hold the write lock, because this is a get followed by a put. Without the lock, two
     * threads could each create an Entry and one Entry's fields would be lost. The Entry is put
     * once and then changed in place.
     */
    private Entry findOrCreateEntry(Object key) {
        Entry e = (Entry) cache.get(key);
        if (e == null) {
            e = new Entry();
            cache.put(key, e);
        }
        return  e;
    }

    /**
     * This method will clear accounts associated with the given user from the cache.
     * @param user user name
     */
    void clearUserMemberAccounts(String user) {
        try {
            String key = getUserKey(user);
            writelock.lock();
            // As in clearUserMemberGroups, an absent key is left absent.
            Entry e = (Entry) cache.get(key);
            if (e != null && e.memberAccounts != null) {
                e.memberAccounts = null;
            }
        } finally {
            writelock.unlock();
        }
    }

    /**
     * This method will clear accounts associated with the given group from the cache.
     * @param group group name
     */
    void clearGroupMemberAccounts(String group) {
        try {
            String key = getGroupKey(group);
            writelock.lock();
            // Resets only the group's groupAccounts; the DN and guid of the group stay cached.
            Entry e = (Entry) cache.get(key);
            if (e != null && e.groupAccounts != null) {
                e.groupAccounts = null;
            }
        } finally {
            writelock.unlock();
        }
    }

    /**
     * This method clears accounts for all users and groups in the cache.
     */
    void clearAllMemberAccounts() {
        try {
            writelock.lock();
            // Both account lists are reset on user and group entries, whichever of the two each
            // entry uses. Entries under the "Account:" prefix are skipped.
            Iterator itr = cache.iterator();
            while (itr.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<Object, Object> etr = (Map.Entry<Object, Object>) itr.next();
                String key = (String) etr.getKey();
                if (key != null && (key.startsWith(USER_KEY_PREFIX) || key.startsWith(GROUP_KEY_PREFIX))) {
                    Entry e = (Entry) etr.getValue();
                    if (e != null) {
                        e.memberAccounts = null;
                        e.groupAccounts = null;
                    }
                }
            }
        } finally {
            writelock.unlock();
        }
    }



    /**
     * One Entry exists per cache key. A null field means that value is not cached, and each put
     * method sets only the fields it owns.
     */
    static class Entry {
        // user, group or account DN;
        String DN = null;
        String guid = null;
        // user member groups
        List<String> memberGroups = null;
        // user supported accounts
        List<String> memberAccounts = null;

        // group's supported accounts
        List<String> groupAccounts = null;
        
        /**
         * Set by putUserDN and checked by getUserDN; other methods ignore it.
         */
        boolean authenticatingWithFilter=false;
        
        /**
         * Because the constructor is private, only LDAPAtnCache creates entries, through
         * findOrCreateEntry.
         */
        private Entry() {
        }
    }

}
