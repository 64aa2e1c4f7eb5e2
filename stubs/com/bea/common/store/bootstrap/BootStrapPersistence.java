// Stand-in for the host's bootstrap persistence: writes a converted template entry into the store.
package com.bea.common.store.bootstrap;

public interface BootStrapPersistence {
	void persist(Object object);
}
