// Stand-in for the host's SPI of providers that follow application versions.
package weblogic.security.spi;

public interface VersionableApplicationProvider {
	void createApplicationVersion(String appIdentifier, String sourceAppIdentifier)
			throws ApplicationVersionCreationException;

	void deleteApplicationVersion(String appIdentifier) throws ApplicationVersionRemovalException;

	void deleteApplication(String appName) throws ApplicationRemovalException;
}
