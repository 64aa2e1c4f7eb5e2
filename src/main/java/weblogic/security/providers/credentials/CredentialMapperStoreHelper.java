package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;

import javax.resource.spi.security.PasswordCredential;

/**
 * Store access of the user/password credential mapper.
 */
public interface CredentialMapperStoreHelper {

	/** Copies the mappings of the source application's resources to the new application. */
	void applicationCopy(String sourceAppId, String newAppId, LoggerSpi log);

	/** Removes the mappings of the application's resources. */
	void applicationDeleted(String appId, LoggerSpi log);

	/** The remote user and password mapped to the user for the resource, or null. */
	PasswordCredential getPasswordCredential(String resourceId, String wlsUserName);
}
