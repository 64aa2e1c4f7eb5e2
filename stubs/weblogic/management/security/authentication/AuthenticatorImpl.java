// Stand-in for the host's management base class of authenticators: built by the host's MBean layer
// with the provider's model MBean; getProxy() gives the provider's configuration object.
package weblogic.management.security.authentication;

import javax.management.MBeanException;
import javax.management.modelmbean.ModelMBean;

import weblogic.management.security.ProviderConfig;

public class AuthenticatorImpl {
	private final ModelMBean base;

	public AuthenticatorImpl(ModelMBean base) throws MBeanException {
		this.base = base;
	}

	public Object getProxy() throws MBeanException {
		try {
			return ProviderConfig.bean(base);
		} catch (Exception e) {
			throw new MBeanException(e);
		}
	}
}
