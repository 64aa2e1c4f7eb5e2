/*
 * Keeps one helper per provider MBean object in a static registry, so the runtime provider and the
 * management code that hold the same MBean reach the same instance. The runtime side must call
 * setExtendedSecurityServices before any getter that reads the services, and releaseMe drops the
 * entry again.
 */
package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;

import java.util.IdentityHashMap;
import java.util.Map;

import weblogic.management.security.ProviderMBean;
import weblogic.security.providers.utils.Utils;

/**
 * One helper per provider configuration: the runtime provider sets the host services on it, and the
 * management class finds it again through the same configuration object.
 */
public class CredentialSecurityHelper {
	/**
	 * Identity map: keys match by reference, so two distinct MBean objects that are equal still
	 * get separate helpers.
	 */
	private static final Map<ProviderMBean, CredentialSecurityHelper> helpers =
		new IdentityHashMap<ProviderMBean, CredentialSecurityHelper>();

	private final ProviderMBean mbean;
	private ExtendedSecurityServices services;

	private CredentialSecurityHelper(ProviderMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Static synchronized, so it holds the same class lock that releaseMe takes, and a get
	 * followed by a put cannot interleave with another creation or removal.
	 */
	public static synchronized CredentialSecurityHelper getInstance(ProviderMBean mbean) {
		CredentialSecurityHelper helper = helpers.get(mbean);
		if (helper == null) {
			helper = new CredentialSecurityHelper(mbean);
			helpers.put(mbean, helper);
		}
		return helper;
	}

	public void setExtendedSecurityServices(ExtendedSecurityServices services) {
		this.services = services;
	}

	public ExtendedSecurityServices getExtendedSecurityServices() {
		return services;
	}

	public LoggerSpi getCMServiceLogger() {
		return services.getLogger("com.bea.common.security.service.CredentialMappingService");
	}

	public String getDomainName() {
		return services.getLegacyConfig().getDomainName();
	}

	public String getRootDirectory() {
		return services.getLegacyConfig().getRootDirectory();
	}

	public String getServerName() {
		return services.getLegacyConfig().getServerName();
	}

	public LegacyEncryptorSpi getLegacyEncryptorSpi() {
		return Utils.getLegacyEncryptorSpi(services);
	}

	public String getRealmName() {
		return mbean.getRealm().getName();
	}

	/** Drops this helper from the registry. */
	public void releaseMe() {
		synchronized (CredentialSecurityHelper.class) {
			helpers.remove(mbean);
		}
	}
}
