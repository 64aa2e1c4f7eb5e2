// Stand-in for the host's credential mapper SPI: credentials of a type for an initiator and a resource.
package weblogic.security.spi;

import javax.security.auth.Subject;

import weblogic.security.service.ContextHandler;

public interface CredentialMapperV2 {
	Object[] getCredentials(Subject requestor, Subject initiator, Resource resource, ContextHandler handler,
			String credType);

	Object getCredential(Subject requestor, String initiator, Resource resource, ContextHandler handler,
			String credType);
}
