// Stand-in for the host's authentication provider SPI.
package weblogic.security.spi;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.management.security.ProviderMBean;

/**
 * Declares initialize, getDescription and shutdown itself, where WebLogic's interface inherits
 * them from SecurityProvider, so implementing this stub does not make a class a SecurityProvider.
 */
public interface AuthenticationProvider {
	void initialize(ProviderMBean mbean, SecurityServices services);

	String getDescription();

	void shutdown();

	AppConfigurationEntry getLoginModuleConfiguration();

	AppConfigurationEntry getAssertionModuleConfiguration();

	PrincipalValidator getPrincipalValidator();

	IdentityAsserter getIdentityAsserter();
}
