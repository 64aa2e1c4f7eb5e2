package weblogic.security.providers.credentials;

import weblogic.management.security.ProviderMBean;

/**
 * Configuration of the PKI credential mapper.
 */
public interface PKICredentialMapperMBean extends ProviderMBean {
	/** Keystore type; null or empty means JKS. */
	String getKeyStoreType();

	/** JCA provider of the keystore; null or empty means the default providers. */
	String getKeyStoreProvider();

	/** Keystore location, a file for file-based types. */
	String getKeyStoreFileName();

	/** The keystore pass phrase, encrypted with the host's encryptor. */
	byte[] getKeyStorePassPhraseEncrypted();

	/** Whether the parent resources are searched too. */
	boolean isUseResourceHierarchy();

	/** Whether the initiator's group names are looked up too. */
	boolean isUseInitiatorGroupNames();

	/** The import formats; importData accepts the first. */
	String[] getSupportedImportFormats();

	/** The export formats; exportData accepts the first. */
	String[] getSupportedExportFormats();
}
