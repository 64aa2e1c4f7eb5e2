// Stand-in for the host's provider configuration bean (built by ProviderConfig).
package weblogic.management.security;

import weblogic.descriptor.BeanUpdateListener;

public interface ProviderMBean {
	String getName();

	RealmMBean getRealm();

	void addBeanUpdateListener(BeanUpdateListener listener);
}
