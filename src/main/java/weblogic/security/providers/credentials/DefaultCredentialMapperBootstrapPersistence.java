/*
 * Hands each object produced by the bootstrap conversion straight to the store service, with no
 * checks or changes of its own.
 */
package weblogic.security.providers.credentials;

import com.bea.common.store.bootstrap.BootStrapPersistence;
import com.bea.common.store.service.StoreService;

/**
 * Writes the converted template mappings into the host store.
 */
public class DefaultCredentialMapperBootstrapPersistence implements BootStrapPersistence {
	private final StoreService store;

	public DefaultCredentialMapperBootstrapPersistence(StoreService store) {
		this.store = store;
	}

	public void persist(Object object) {
		store.store(object);
	}
}
