package weblogic.security.providers.utils;

import com.bea.common.security.legacy.ExtendedSecurityServices;

import java.util.IdentityHashMap;
import java.util.Map;

import weblogic.management.security.ProviderMBean;

/**
 * Registry of the host services each provider was initialized with, by the provider's MBean.
 */
public class SecurityHelper {
	private static final Map<ProviderMBean, ExtendedSecurityServices> services =
		new IdentityHashMap<ProviderMBean, ExtendedSecurityServices>();

	/** Registers the services under the MBean; null removes the registration. */
	public static synchronized void setExtendedSecurityServices(ProviderMBean mbean, ExtendedSecurityServices ess) {
		if (ess == null) {
			services.remove(mbean);
		} else {
			services.put(mbean, ess);
		}
	}
}
