// Stand-in for the host's bootstrap entry converter: turns an LDIF template entry into the data object
// the store keeps for the domain and realm.
package com.bea.common.store.bootstrap;

public interface EntryConverter {
	Object convert(Entry entry, String domainName, String realmName);
}
