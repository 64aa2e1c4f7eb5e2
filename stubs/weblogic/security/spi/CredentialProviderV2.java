// Stand-in for the host's credential mapping provider SPI: the host initializes the provider and asks
// it for its credential mapper.
package weblogic.security.spi;

import weblogic.management.security.ProviderMBean;

public interface CredentialProviderV2 {
	void initialize(ProviderMBean providerMBean, SecurityServices securityServices);

	void shutdown();

	CredentialMapperV2 getCredentialProvider();
}
