/*
 * Administers the PKI credential mappings of one security realm. Each mapping ties a resource id,
 * an initiator name, an initiator-is-user flag and an action to a keystore alias that names a
 * keypair or a trusted certificate. Most entry points first run init(), which reads the keystore
 * settings and services from the provider's MBean proxy, builds the store helper and loads the
 * LDIF template into the store. Create operations first open the configured keystore inside a
 * privileged block to confirm that the alias holds a usable key or a certificate, and only then
 * hand the write to the store helper. Listings return a cursor string that the cursor callbacks
 * use to read the current mapping. Import and export move data between stored PKIResourceMap
 * objects and LDIF through the bootstrap service.
 */
package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggableMessageSpi;
import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.store.data.PKIResourceMap;
import com.bea.common.store.bootstrap.BootStrapService;
import com.bea.common.store.bootstrap.Entry;
import com.bea.common.store.bootstrap.EntryConverter;
import com.bea.common.store.service.StoreService;
import com.bea.security.utils.keystore.CSSKeyStoreFactory;

import java.io.File;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanException;
import javax.management.modelmbean.ModelMBean;

import weblogic.management.security.RealmMBean;
import weblogic.management.security.credentials.CredentialMapperImpl;
import weblogic.management.utils.CreateException;
import weblogic.management.utils.ErrorCollectionException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.providers.credentials.PKICredentialMapperStoreHelper.PKICredentialPropertiesLister;
import weblogic.security.providers.utils.BusinessObjectListerManager;
import weblogic.security.providers.utils.ListerManager;
import weblogic.security.providers.utils.ListerManager.Lister;
import weblogic.security.providers.utils.Utils;

/*
 *  A credential mapper that maps resources to 'Keystore Alias' entry.
 * Keystore alias for certificate entry is used to retrieve 'Trusted Certificate'.
 * Keystore alias for a keypair entry is used to retrieve the keypair.
 *
 */
public class PKICredentialMapperImpl extends CredentialMapperImpl {

	/** The constraint parameter specified on the exportData() method
		that allows you to specify whether PKI passwords are exported
		in encrypted or clear text format. */
	private static final String PASSWORDS_CONSTRAINT = "passwords";
	/**
	 * Compared case-insensitively in hasClearPasswordConstraint; a missing key or any other value
	 * leaves exported passwords encrypted.
	 */
	private static final String CLEAR_PASSWORDS      = "cleartext";

	/**
	 * Attribute name for the password of a mapped keystore alias; it is the single entry of the
	 * encrypted-attribute array below.
	 */
	public static final String PKI_CREDMAP_KEYSTORE_PASSWORD = "keystoreAliasPassword";
	private static final String[] PKI_CRED_MAPPER_ENCRYPTED_ATTRIBS =
			new String[] {PKI_CREDMAP_KEYSTORE_PASSWORD};

	// Default keystore based on JKS file format.
	private static final String  DEFAULT_KEYSTORE_TYPE     = "JKS";

	// Various constants
	public static final String PKICREDENTIALMAPPER          = "PKICredentialMapper";

	/**
	 * Copied from the MBean in init(); checkImportExportDataFormat accepts a format only when it
	 * equals the first element.
	 */
	private String[] importFormats, exportFormats;
	private LoggerSpi log = null;

	// Mbean specific parameters
	private String realmName = null, domainName = null, rootDirectory = null,
	               serverName = null, serverDirectory = null;

	// Keystore against which alias,password is used for this credential mapping
	// provider
	private String keystoreType, keystoreProvider, keystoreLocation;
	/**
	 * Passphrase as the MBean holds it, in encrypted form; getKeyStoreInstance decrypts it through
	 * legacyEncryptor each time it opens the keystore, and init() rejects null or empty.
	 */
	private byte[] keystorePasswordEncrypted;

	// This is a reference to PKICredentialMapperStoreHelper

	private PKICredentialMapperStoreHelper storeHelper;
	/**
	 * Obtained from the extended security services in init(); these fields stay null until that
	 * setup runs.
	 */
	private BootStrapService bootStrapService = null;
	private StoreService storeService = null;
	private LegacyEncryptorSpi legacyEncryptor = null;

	/**
	 * Does no setup of its own; everything that needs the realm or the keystore is deferred to
	 * init() on first use.
	 */
	public PKICredentialMapperImpl(ModelMBean base) throws MBeanException {
		super(base);
	}

	private synchronized void init() throws MBeanException {
		// realmName doubles as the "already initialized" marker, so every entry point can call
		// init() cheaply. A failure anywhere in the setup leaves it null (the catch below resets
		// it), so the next call retries the whole setup.
		if (this.realmName != null) {
			return;
		}

		try {
		  // The proxy is assumed to be a PKICredentialMapperMBean; a ClassCastException or any
		  // other failure here is caught below and rethrown as an MBeanException.
		  PKICredentialMapperMBean pkiMapMBean =
					(PKICredentialMapperMBean)getProxy();
			RealmMBean realm = pkiMapMBean.getRealm();

			CredentialSecurityHelper securityHelper =
				CredentialSecurityHelper.getInstance(pkiMapMBean);

			this.log = securityHelper.getCMServiceLogger();
			this.bootStrapService =
					Utils.getBootStrapService(
							securityHelper.getExtendedSecurityServices());
	  	this.storeService =
	  			Utils.getStoreService(
	  					securityHelper.getExtendedSecurityServices());
			this.legacyEncryptor =
			    Utils.getLegacyEncryptorSpi(
			        securityHelper.getExtendedSecurityServices());

			// get the keystore parameters
			this.keystoreType =  pkiMapMBean.getKeyStoreType();
			this.keystoreProvider =  pkiMapMBean.getKeyStoreProvider();
			// A null or empty type falls back to JKS, so the keystore factory always receives a
			// type name.
			if (this.keystoreType == null || this.keystoreType.equals("")) {
				this.keystoreType = DEFAULT_KEYSTORE_TYPE;
			}
			if (log.isDebugEnabled()) {
				log.debug("PKICredentialMapperImpl init(): keystoreType "+keystoreType+", keystore provider "+keystoreProvider);
			}
			// The location is not validated here; checkIfKeyPairExists and checkIfPublicCertExists
			// reject a null or empty value before opening the keystore.
			this.keystoreLocation = pkiMapMBean.getKeyStoreFileName();
			this.keystorePasswordEncrypted = pkiMapMBean.getKeyStorePassPhraseEncrypted();
			// Thrown inside the try block, so the catch turns it into an MBeanException and
			// realmName stays unset, which forces a full retry on the next call.
			if (this.keystorePasswordEncrypted == null || this.keystorePasswordEncrypted.length == 0) {
				throw new IllegalArgumentException(SecurityLogger.getPKIKeystorePasswordNotCorrect());
			}
			if (log.isDebugEnabled()) {
				log.debug("PKICredentialMapperImpl init(): keystoreLocation "+keystoreLocation);
			}

			// Assigned only after the password check, so a missing passphrase never marks the
			// mapper as initialized.
			this.realmName = realm.getName();

			this.domainName = securityHelper.getDomainName();
			this.rootDirectory = securityHelper.getRootDirectory();
			this.serverName = securityHelper.getServerName();
			// Joins the root and the server name, for example "/domains/d1" and "s1" give
			// "/domains/d1/s1" on Unix; it is passed with rootDirectory to Utils.getFile when
			// locating a file-based keystore.
			this.serverDirectory = rootDirectory + File.separator + this.serverName;

			this.importFormats = pkiMapMBean.getSupportedImportFormats();
			this.exportFormats = pkiMapMBean.getSupportedExportFormats();

			// A new helper is built on each successful run of this setup, including a retry after
			// an earlier failure.
			this.storeHelper =
				new PKICredentialMapperStoreHelper(
					CredentialSecurityHelper.getInstance(pkiMapMBean));

		  // Loading the template is the last step; if it throws, the catch clears realmName and
		  // the next call repeats every step, including creating the store helper again.
		  final EntryConverter converter = new PKICredMapEntryConverter(this.log, this.legacyEncryptor);
		  bootStrapService.loadLDIFPKICredentialMapperTemplate(this.log,
		  		this.storeService, converter, this.domainName, this.realmName);

		} catch(Exception ex) {
		  this.realmName = null;
		  throw new MBeanException(ex, SecurityLogger.getPKICredMapperInitFailed(ex.getMessage()));
		}
	}

	/**
	 * @param resourceId key of a PKI credential mapping
	 * @param initiatorName name of initiator (username)
	 * @param credAction action of the credential */
	public String getKeystoreAlias(String resourceId,
															String initiatorName,
															boolean isInitiatorUserName,
															String credAction,
															String credType)
					throws NotFoundException, MBeanException{
			// Only the keypair and trusted-certificate types are looked up; any other type, or
			// null, returns null without touching the store.
			init();
			if ("weblogic.pki.Keypair".equals(credType) || "weblogic.pki.TrustedCertificate".equals(credType))
			{
				PKICredentialMapperStoreHelper.PKICredentialMap pkiCredMap = null;
				try{
						pkiCredMap = storeHelper.getPKICredentialMap(resourceId,
				                                    initiatorName,
				                                    isInitiatorUserName,
				                                    credAction,
				                                    credType);
				}catch(Exception ex){
						// The failure is logged, and the same message is also built as a loggable
						// so that the MBeanException carries its formatted text.
						SecurityLogger.logFailedToReadCredentialResource(log, resourceId, initiatorName, isInitiatorUserName,
																		credAction, credType);
						LoggableMessageSpi loggableMessageSpi = SecurityLogger.logFailedToReadCredentialResourceLoggable(resourceId, initiatorName,
										isInitiatorUserName, credAction, credType);
						throw new MBeanException(ex, loggableMessageSpi.getFormattedMessageBody());
				}

				// A null result means no stored mapping matched the five lookup values.
				if(null==pkiCredMap)
				{
						throw new NotFoundException(
				SecurityLogger.getValueNotFoundResource(resourceId,
								initiatorName, isInitiatorUserName, credAction, credType));
				}

				return (pkiCredMap.getPKIAlias());
			}
			return null;
	}

	/**
	 * List the PKI credential mappings for this credential mapping resource
	 * Returns a cursor over the mappings of the resource
	 */
	public String listMappings(String resourceID, String credType)
			throws MBeanException {
		init();
		// A null or empty resource id, or an unsupported credential type, yields null instead of a
		// cursor.
		if (resourceID != null && !(resourceID.equals("")))
		{
			if ("weblogic.pki.Keypair".equals(credType) || "weblogic.pki.TrustedCertificate".equals(credType))
			{
				try {

						// Registers the helper's lister and returns its key; the caller passes
						// this cursor to the cursor callbacks below to walk the mappings.
						String cursor =
								BusinessObjectListerManager.addLister(
									this.storeHelper.listCredentialMappings(resourceID, credType));

						return cursor;
				} catch (Throwable th) {
						// Any Throwable, Errors included, is wrapped twice, first in an Exception
						// and then in an MBeanException.
						throw new MBeanException(new Exception(th));
				}
			}
		}
		return null;
	}

	public void setKeypairCredential(
							String resourceId,
							String initiatorName,
							boolean isInitiatorUserName,
							String credAction,
							String keystoreAlias,
							char[] password)
					throws CreateException,MBeanException{
			init();
	
			// Only the resource id and the initiator name are required here; the alias and
			// password are checked in checkIfKeyPairExists, and credAction is not checked.
			if(resourceId == null || resourceId.equals("") 
					|| initiatorName == null || initiatorName.equals("")) {
				throw new CreateException(SecurityLogger.getReqParamNotSuppliedPKIMappingManagementOps());
			}else {
				/* check if the keypair exists. If so, then the creating the key pair map */
				checkIfKeyPairExists(keystoreAlias, password);
				// Reached only when checkIfKeyPairExists returns normally, so a mapping is written
				// only for an alias whose key could be recovered with the given password.
				try{
					this.storeHelper.createKeyPairResourceMap(resourceId, initiatorName, isInitiatorUserName, 
																			credAction, keystoreAlias, password);
				}catch(Throwable th) {
					throw new CreateException(SecurityLogger.getSetKeyPairMap(),
						new Exception(th));
				}
			}
	}
	
	public void setCertificateCredential(
							String resourceId, 
							String initiatorName, 
							boolean isInitiatorUserName, 
							String credAction, 
							String keystoreAlias)
					throws CreateException,MBeanException{
			init();
			
			// Same required-field rule as for keypairs; credAction is not checked.
			if(resourceId == null || resourceId.equals("") 
					|| initiatorName == null || initiatorName.equals("")) {
				throw new CreateException(SecurityLogger.getReqParamNotSuppliedPKIMappingManagementOps());
			}else {
				/* check if the public cert exists */
				checkIfPublicCertExists(keystoreAlias);
				try{
					// Reached only after the alias has been confirmed as a certificate entry in
					// the keystore.
					this.storeHelper.createPublicCertResourceMap(resourceId, initiatorName, isInitiatorUserName,
																			credAction, keystoreAlias);
				}catch(Throwable th) {
					throw new CreateException(SecurityLogger.getSetPublicCertMap(),th);
				 }
			}
	}

	public void removePKICredentialMapping(
									String resourceID,
			                    String principalName,
			                    boolean isInitiatorUserName,
			                    String credAction,
			                    String credType)
		throws NotFoundException, MBeanException
	{
			init();
			// Missing keys are reported as NotFoundException, unlike the create methods, which
			// report them as CreateException.
			if(resourceID == null || resourceID.equals("") 
					|| principalName == null || principalName.equals(""))
				throw new NotFoundException(SecurityLogger.getReqParamNotSuppliedPKIMappingManagementOps());
			// NotFoundException is caught first so it reaches the caller unchanged; every other
			// exception is wrapped in an MBeanException.
			try { 
				this.storeHelper.removePKICredentialMap(resourceID, principalName, isInitiatorUserName, credAction, credType);
				/* TODO: Auditor - command to remove PKI credential mapping successful */
			} catch (NotFoundException e) {
				/* TODO: Auditor - command to remove PKI credential mapping failed - resource not found */
				throw e; 
			} catch (Exception e1) {
				/* TODO: Auditor - command to remove PKI credential mapping failed - internal error */
				throw new MBeanException(e1);
			}

	}

	/**
	 * List the PKI credential mappings whose resource id matches the pattern
	 * Returns a cursor over the matching mappings
	 */
	public String listMappingsByPattern(String resourceIdPattern,
						int maxToReturn, String credType)
			throws MBeanException {
		init();
		// Unlike listMappings, the pattern is not checked for null or empty; maxToReturn is passed
		// to the helper unchanged.
		if ("weblogic.pki.Keypair".equals(credType)	|| "weblogic.pki.TrustedCertificate".equals(credType)) {
			try {

				String cursor =
						BusinessObjectListerManager.addLister(
						this.storeHelper.listCredentialMappings(resourceIdPattern, maxToReturn, credType));

				return cursor;
			} catch (Throwable th) {
				throw new MBeanException(new Exception(th));
			}
		}
		return null;
	}

	public String[] listAllCertEntryAliases() throws NotFoundException ,MBeanException {
		try{
			// Runs in a privileged block so that opening and reading the keystore depends on this
			// code's permissions rather than on those of its callers.
			return AccessController
				.doPrivileged(new PrivilegedExceptionAction<String[]>() {

					public String[] run() throws NotFoundException,MBeanException {
					init();
					// Each of the keystore methods follows the same order: init(), resolve the
					// keystore source, open the keystore, then reject a null instance.
					String keyStoreSource = getKeyStoreSource_NotFoundException();
					KeyStore ksProvider = getKeyStoreInstance(keyStoreSource);
					checkKeyStore_NotFoundException(ksProvider);
					ArrayList<String> certEntries = new ArrayList<String>();
					//Get the aliases of certificate entries
					try {
						Enumeration<String> listAliases = ksProvider.aliases();
						while(listAliases.hasMoreElements()){
							String alias = listAliases.nextElement();
							// Keeps only trusted-certificate entries; key entries are skipped even
							// though they also carry certificate chains.
							if(ksProvider.isCertificateEntry(alias)){
								certEntries.add(alias);
							}
						}
					}catch(KeyStoreException e){
						/*TODO - Auditor - List all public certs failed - Keystore has not been loaded */
						throw new NotFoundException(SecurityLogger.getKeyStoreConfigurationIncorrect(
							keystoreLocation, keystoreType, keystoreProvider));
					}

					// Copied into an array of exactly the list's size, so a keystore with no
					// certificate entries returns an empty array rather than null.
					String[] strArrayPublicCerts = new String[certEntries.size()];
					strArrayPublicCerts = certEntries.toArray(strArrayPublicCerts);
					return strArrayPublicCerts;
					}
				});
				}catch(PrivilegedActionException pae){
						// Unwraps the privileged action's failure; the two declared checked
						// exceptions are rethrown as they are, and anything else is wrapped in a
						// RuntimeException.
						final Exception e = pae.getException();
						if(e instanceof NotFoundException) throw (NotFoundException)e;
						if(e instanceof MBeanException) throw (MBeanException)e;
						throw new RuntimeException("Unexpected exception.", e);
				}
	}

	public String[] listAllKeypairEntryAliases() throws NotFoundException,MBeanException {
		try{
			return AccessController.doPrivileged(new PrivilegedExceptionAction<String[]>() {
				public String[] run() throws NotFoundException,MBeanException{
					init();
					String keyStoreSource = getKeyStoreSource_NotFoundException();
					KeyStore ksProvider = getKeyStoreInstance(keyStoreSource);
					checkKeyStore_NotFoundException(ksProvider);
					ArrayList<String> keyPairEntries = new ArrayList<String>();
					//Get the aliases of key entries
					try {
						Enumeration<String> listAliases = ksProvider.aliases();
						while(listAliases.hasMoreElements()){
							String alias = listAliases.nextElement();
							// KeyStore.isKeyEntry is true for both private-key and secret-key
							// entries, so both kinds are listed.
							if(ksProvider.isKeyEntry(alias)){
								keyPairEntries.add(alias);
							}
						}
					}catch(KeyStoreException e){
						/*TODO - Auditor -  List all Key pairs failed - Keystore has not been loaded */
						throw new NotFoundException(SecurityLogger.getKeyStoreConfigurationIncorrect(
            	keystoreLocation, keystoreType, keystoreProvider));
					}
					
					String[] strArrayKeyPair = new String[keyPairEntries.size()];
					strArrayKeyPair = keyPairEntries.toArray(strArrayKeyPair);
					return strArrayKeyPair;
				}
			});
		}catch(PrivilegedActionException pae){
					// Same unwrapping as in listAllCertEntryAliases.
					final Exception e = pae.getException();
					if(e instanceof NotFoundException) throw (NotFoundException)e;
					if(e instanceof MBeanException) throw (MBeanException)e;
					throw new RuntimeException("Unexpected exception.", e);
		}
	}

	public Certificate getCertificate(final String keystoreAlias) throws NotFoundException,MBeanException{
		try{
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Certificate>()
			{
					public Certificate run() throws NotFoundException,MBeanException
					{
						init();
						String keyStoreSource = getKeyStoreSource_NotFoundException();
						KeyStore ksProvider = getKeyStoreInstance(keyStoreSource);
						checkKeyStore_NotFoundException(ksProvider);
						try{
							// Checking containsAlias first turns an absent alias into a
							// NotFoundException instead of a null certificate.
							if(false == ksProvider.containsAlias(keystoreAlias)) {
								throw new NotFoundException(SecurityLogger.getKSAliasNotPresent(keystoreAlias));
							}

							// For a key entry, KeyStore.getCertificate returns the first
							// certificate of its chain, so keypair aliases also yield a
							// certificate here.
							return ksProvider.getCertificate(keystoreAlias);

						}catch(KeyStoreException e){
							/*TODO - Auditor - Get public cert failed - Keystore has not been loaded */
							throw new NotFoundException(
							SecurityLogger.getKeyStoreConfigurationIncorrect(
							keystoreLocation, keystoreType, keystoreProvider));
						}
					}
				});
		}catch(PrivilegedActionException pae){
						// Same unwrapping as in the other privileged keystore reads.
						final Exception e = pae.getException();
						if(e instanceof NotFoundException) throw (NotFoundException)e;
						if(e instanceof MBeanException) throw (MBeanException)e;
						throw new RuntimeException("Unexpected exception.", e);
		}
	}

	/*
	 * ListerManager callbacks
	 */
	public boolean haveCurrent(String cursor)
			throws MBeanException, InvalidCursorException{
		// Cursor movement is handed straight to ListerManager without running init(), so it works
		// on any cursor that ListerManager knows.
		return ListerManager.haveCurrent(cursor);
	}

	public void advance(String cursor)
			throws MBeanException, InvalidCursorException {
		ListerManager.advance(cursor);
	}

	public void close(String cursor)
			throws MBeanException, InvalidCursorException {
		ListerManager.close(cursor);
	}

	public String getCurrentInitiatorName(String cursor)
			throws InvalidCursorException, MBeanException {
		// Each current-value getter checks the lister's type, so a cursor that belongs to another
		// kind of lister gets an InvalidCursorException.
		init();
		Lister lister =	ListerManager.getLister(cursor);
		if ( !(lister instanceof PKICredentialPropertiesLister)) {
			throw new InvalidCursorException(SecurityLogger.getNoSuchCredListCursorAvail());
		}

		PKICredentialPropertiesLister pkiCredLister =
				(PKICredentialPropertiesLister)lister;

		return pkiCredLister.getCurrentInitiatorName();
	}

	/**
	 * Returns the stored flag indicating whether InitiatorName is a
	 * WLS user name (which can be mapped to a JAAS Subject) or
	 * an arbitrary principal name (without a matching user)
	 * @see getCurrentInitiatorName
	 */
	public boolean isInitiatorUserName(String cursor)
			throws InvalidCursorException, MBeanException {
		init();
		Lister lister =	ListerManager.getLister(cursor);
		if ( !(lister instanceof PKICredentialPropertiesLister))
		{
			throw new InvalidCursorException(SecurityLogger.getNoSuchCredListCursorAvail());
		}

		PKICredentialPropertiesLister pkiCredLister =
				(PKICredentialPropertiesLister)lister;

		return pkiCredLister.getIsInitiatorUserName();
	}

	public String getCurrentCredAction(String cursor)
			throws InvalidCursorException, MBeanException {
		init();
		Lister lister =	ListerManager.getLister(cursor);
		if ( !(lister instanceof PKICredentialPropertiesLister)) {
			throw new InvalidCursorException(SecurityLogger.getNoSuchCredListCursorAvail());
		}

		PKICredentialPropertiesLister pkiCredLister =
				(PKICredentialPropertiesLister)lister;

		return pkiCredLister.getCurrentCredAction();
	}

	// id of current PKI alias
	public String getCurrentCredential(String cursor)
			throws InvalidCursorException, MBeanException {
		init();
		Lister lister =	ListerManager.getLister(cursor);
		if ( !(lister instanceof PKICredentialPropertiesLister)) {
			throw new InvalidCursorException(SecurityLogger.getNoSuchCredListCursorAvail());
		}

		PKICredentialPropertiesLister pkiCredLister =
				(PKICredentialPropertiesLister)lister;

		return pkiCredLister.getKeyStoreAlias();

	}

	public String getCurrentResourceId(String cursor)
			throws InvalidCursorException, MBeanException {
		init();
		Lister lister =	ListerManager.getLister(cursor);
		if ( !(lister instanceof PKICredentialPropertiesLister)) {
			throw new InvalidCursorException(SecurityLogger.getNoSuchCredListCursorAvail());
		}

		PKICredentialPropertiesLister pkiCredLister =
				(PKICredentialPropertiesLister)lister;

		return pkiCredLister.getCurrentResourceId();
	}

	/**
	 * Returns a flattened Properties object containing the mapping
	 * and its properties for a particular credential.
	 */
	public Properties getCurrentProperties(String cursor)
			throws MBeanException, InvalidCursorException {
		init();
		Lister lister =	ListerManager.getLister(cursor);
		if ( !(lister instanceof PKICredentialPropertiesLister)) {
			// Rejects a foreign cursor with a different message from the other getters.
			throw new InvalidCursorException(SecurityLogger.getNoSuchResourceMapsCursorRemoteUser());
		}

		PKICredentialPropertiesLister pkiCredLister =
				(PKICredentialPropertiesLister)lister;

		return pkiCredLister.getCredentialProperties();
	}

	public void importData(String format, String filename, Properties constraints)	throws MBeanException, InvalidParameterException, ErrorCollectionException {

	  final String method = this.getClass().getName() + ".importData";
	  // Goes through the synchronized initImportExport, which only runs init().
	  initImportExport();

	  if (this.log.isDebugEnabled()){
		  this.log.debug("importData: format = " + format + ", filename = " + filename + ", constraints = " + constraints);
	  }

	  // Import takes no constraints; a null or empty Properties is accepted, and any entry is
	  // rejected.
	  if (null != constraints && !constraints.isEmpty()) {
		  throw new InvalidParameterException(SecurityLogger.getInvalidConstraints());
	  }

	  // The format must equal the first supported import format exactly.
	  checkImportExportDataFormat(PKICREDENTIALMAPPER, format, this.importFormats);
		// The converter is switched into its import mode before it is given to the bootstrap
		// service.
		final EntryConverter importConverter = new PKICredMapEntryConverter(this.log, this.legacyEncryptor).entryConverterForImport();

	  // The bootstrap service reads the file and stores the converted entries under this domain
	  // and realm.
	  this.bootStrapService.importPKICredentialMapperLDIFT(this.log,
	  		this.storeService, importConverter, filename, this.domainName, this.realmName);
	}

	public void exportData(String format, String filename, Properties constraints)	throws MBeanException, InvalidParameterException, ErrorCollectionException {
	  final String method = this.getClass().getName() + ".exportData";
	  initImportExport();

	  if (this.log.isDebugEnabled()){
		  this.log.debug("exportData: format = " + format +", filename = " + filename + ", constraints = " + constraints);
	  }

	  // Same exact match as on import, against the first supported export format.
	  checkImportExportDataFormat(PKICREDENTIALMAPPER, format, this.exportFormats);
	  final PKICredMapEntryConverter exportConverter = new PKICredMapEntryConverter(this.log, this.legacyEncryptor);

	  // Decided once before the store is read, so every exported map uses the same password form.
	  final boolean isClearPasswordExport = hasClearPasswordConstraint(constraints);
	  List<Entry> entries = null;
	  List<PKIResourceMap> businessObjectsList = null;
	  try {
	    // If the helper returns null, entries stays null and is passed to the export call as it
	    // is.
	    businessObjectsList = this.storeHelper.getAllPKICredMaps();
	    if (businessObjectsList != null) {

		    // Pre-sized to the number of stored maps, since each map becomes exactly one entry.
		    entries = new ArrayList<Entry>(businessObjectsList.size());
		    for (PKIResourceMap pkiResourceMap : businessObjectsList) {
		      // pass a flag to indicate in convert whether to use clear txt or encrypted for attributes that need encryption
		      entries.add(exportConverter.convert(pkiResourceMap, isClearPasswordExport));
		    }
		    if (log.isDebugEnabled()) {
        		log.debug("exportData: Converted " + entries.size() + " PKIResourceMaps for export.");
        }
	    }else if (log.isDebugEnabled()){
      		log.debug("exportData: no PKIResourceMaps found for export.");
      }
	  } catch (Throwable th) {
	    // A failure in reading or converting any single map aborts the whole export before the
	    // file is written.
	    throw new MBeanException(new Exception(th));
	  }

	  // Called outside the try block, so its exceptions reach the caller as declared instead of
	  // being wrapped.
	  this.bootStrapService.exportPKICredentialMapperLDIFT(this.log,
	  		filename, this.domainName, this.realmName, entries);
	}

	/**
	 * For example, {passwords=ClearText} gives true, {passwords=encrypted} gives false, and null
	 * or an empty set gives false.
	 */
	private boolean hasClearPasswordConstraint(Properties constraints) {
	  final boolean isClearPasswordExport;
	  // check the constraints for attribute that requests support, if none the default is encrypted passwords
	  if (constraints == null || constraints.size() == 0) {
	    isClearPasswordExport = false;
	  }
	  else {
	    final String passwordConstraintValue = constraints.getProperty(PASSWORDS_CONSTRAINT);
	    if (passwordConstraintValue != null && passwordConstraintValue.equalsIgnoreCase(CLEAR_PASSWORDS)) {
	      isClearPasswordExport = true;
	    }
	    else {
	      isClearPasswordExport = false;
	    }
	  }
	  return isClearPasswordExport;
  }

	/**
	 * Confirms that the keystore holds a key under the alias that can be recovered with the given
	 * password, and throws CreateException otherwise.
	 */
	private void checkIfKeyPairExists(final String ksAlias,final char[] password)
						 throws CreateException,MBeanException
  {
			// The callers run init() first, so this sees the configured location; a missing
			// location fails before any keystore is opened.
			if(null == this.keystoreLocation || this.keystoreLocation.equals("") ) {
				if(log.isDebugEnabled())
					log.debug("checkIfKeyPairExists: " + SecurityLogger.getLocationNullOrEmpty());
				throw new CreateException(SecurityLogger.getLocationNullOrEmpty());
			}

			try{
				AccessController
				.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws CreateException,MBeanException
					{
							init();
							String keyStoreSource = getKeyStoreSource_CreateException();
							KeyStore ksProvider = getKeyStoreInstance(keyStoreSource);
							checkKeyStore_CreateException(ksProvider);
							// A null alias or a null password fails before KeyStore.getKey is
							// tried.
							if(ksAlias == null || password == null) {
								/*TODO - Auditor - create keypair map failed - Key pair not retrieved */
								throw new CreateException(SecurityLogger.getKeyPairNotRetrieved(ksAlias));
							}
							try{
								// KeyStore.getKey returns null for an absent alias or a
								// certificate-only entry, and throws when the password cannot
								// recover the key; both cases end in a CreateException.
								Key keyPair = ksProvider.getKey(ksAlias,password);
								if(keyPair == null){
									/*TODO - Auditor - create keypair map failed - Key pair not retrieved */
									throw new CreateException(SecurityLogger.getKeyPairNotRetrieved(ksAlias));
								}
							}catch(Exception e){
									throw new CreateException(SecurityLogger.getKeyPairNotRetrieved(ksAlias),e);
							}
							return null;
					}});
			}catch(PrivilegedActionException pae){
			    // Unwraps the privileged action's failure so that the declared CreateException or
			    // MBeanException reaches the caller unchanged.
			    final Exception e = pae.getException();
	        if(e instanceof CreateException) throw (CreateException)e;
	        if(e instanceof MBeanException) throw (MBeanException)e;
	        throw new RuntimeException("Unexpected exception.", e);
			}

  }

  /**
   * Confirms that the alias names a trusted-certificate entry, and throws CreateException
   * otherwise.
   */
  private void checkIfPublicCertExists(final String ksAlias)
								 throws CreateException,MBeanException
  {
		if(null == this.keystoreLocation || this.keystoreLocation.equals("") ) {
				if(log.isDebugEnabled())
					log.debug("checkIfPublicCertExists: " + SecurityLogger.getLocationNullOrEmpty());
				throw new CreateException(SecurityLogger.getLocationNullOrEmpty());
		}

		try{
		  AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
          public Object run() throws CreateException,MBeanException
          {
						init();
						String keyStoreSource = getKeyStoreSource_CreateException();
						KeyStore ksProvider = getKeyStoreInstance(keyStoreSource);
						checkKeyStore_CreateException(ksProvider);
						try{
							if(ksAlias == null){
								/*TODO - Auditor - create public cert  map failed - given alias is not a certificate entry */
								throw new CreateException(SecurityLogger.getKSAliasNotCerEntry(ksAlias));
							}
							// KeyStore.isCertificateEntry is false both for key entries and for
							// absent aliases, so both are rejected here.
							if(!ksProvider.isCertificateEntry(ksAlias)){
								/*TODO - Auditor - create public cert  map failed - given alias is not a certificate entry */
								throw new CreateException(SecurityLogger.getKSAliasNotCerEntry(ksAlias));
							}
						}catch(Exception ex){
							// Every exception in the block, including the CreateExceptions above
							// and any KeyStoreException, is rewrapped with the same message.
							throw new CreateException(SecurityLogger.getKSAliasNotCerEntry(ksAlias),ex);
						}
						return null;
				}});
			}catch(PrivilegedActionException pae){
						final Exception e = pae.getException();
						if(e instanceof CreateException) throw (CreateException)e;
						if(e instanceof MBeanException) throw (MBeanException)e;
						throw new RuntimeException("Unexpected exception.", e);
			}

	}

  /**
   * Serializes import and export setup on this instance; the setup itself is init().
   */
  private synchronized void initImportExport()
      throws MBeanException {
    init();
  }

  /**
   * Always throws; callers still need a return statement after calling it so that the code
   * compiles.
   */
  private static final void fail(String msg, Exception ex)
      throws MBeanException {
    throw new MBeanException(ex, msg);
  }

  private void checkImportExportDataFormat(String providerType, String format,
      String[] supportedFormats)
          throws InvalidParameterException {
    // A null or empty format, or a missing supported list, is rejected; with a supported list of
    // {"A", "B"}, only "A" passes and "B" is rejected.
    if (format == null || format.length() == 0 || supportedFormats == null
        || supportedFormats.length == 0 || !(format.equals(supportedFormats[0]))) {

      throw new InvalidParameterException(SecurityLogger.getInvalidFormat(format));
    }
  }

    /**
     * Opens the keystore again on every call and decrypts the passphrase each time; a configured
     * provider name selects the factory overload that takes a provider.
     */
    private KeyStore getKeyStoreInstance(String keyStoreSource)
        throws MBeanException {
      KeyStore ksProvider = null;
      try {

        if(this.keystoreProvider != null && !this.keystoreProvider.equals("")){
          ksProvider =
            CSSKeyStoreFactory.getKeyStoreInstance(
                this.keystoreProvider,
                this.keystoreType,
                keyStoreSource,
                new String(legacyEncryptor.decryptBytes(this.keystorePasswordEncrypted)).toCharArray(),
                this.log);
        }else {
          ksProvider =
            CSSKeyStoreFactory.getKeyStoreInstance(
                this.keystoreType,
                keyStoreSource,
                new String(legacyEncryptor.decryptBytes(this.keystorePasswordEncrypted)).toCharArray(),
                this.log);
        }

      } catch (Exception ex){
            /* TODO - Auditor - keystore could not be opened with the configured password */
            PKICredentialMapperImpl.fail(SecurityLogger.getPKIKeystorePasswordNotCorrect(), ex);
      }
            // Reached only on success, because fail() always throws; a null value from the factory
            // is left for the checkKeyStore methods to reject.
            return ksProvider;
    }

    /**
     * File-based keystore types have their location resolved to an absolute path through
     * Utils.getFile; other types pass the configured location unchanged.
     */
    private String getKeyStoreSource_NotFoundException() throws NotFoundException {
      final String keyStoreSource;
      if (CSSKeyStoreFactory.isFileBasedKeyStore(this.keystoreType)) {
        File keystoreFile = Utils.getFile(this.keystoreLocation, this.serverDirectory, this.rootDirectory);
        if (keystoreFile == null) {
          throw new NotFoundException(SecurityLogger.getWrongKeyStoreConfiguration(this.keystoreLocation));
        }
        keyStoreSource = keystoreFile.getAbsolutePath();
      } else {
        keyStoreSource = this.keystoreLocation;
      }
      return keyStoreSource;
    }

    /**
     * Same resolution as getKeyStoreSource_NotFoundException but throws CreateException, to match
     * the create-path callers.
     */
    private String getKeyStoreSource_CreateException() throws CreateException {
      final String keyStoreSource;
      if (CSSKeyStoreFactory.isFileBasedKeyStore(this.keystoreType)) {
        File keystoreFile = Utils.getFile(this.keystoreLocation, this.serverDirectory, this.rootDirectory);
        if (keystoreFile == null) {
          throw new CreateException(SecurityLogger.getWrongKeyStoreConfiguration(this.keystoreLocation));
        }
        keyStoreSource = keystoreFile.getAbsolutePath();
      } else {
        keyStoreSource = this.keystoreLocation;
      }
      return keyStoreSource;
    }

    /**
     * Turns a null keystore instance into a NotFoundException that names the location, type and
     * provider.
     */
    private void checkKeyStore_NotFoundException(KeyStore ksProvider) throws NotFoundException {
      if (ksProvider == null) {
        throw new NotFoundException(
            SecurityLogger.getKeyStoreConfigurationIncorrect(
                this.keystoreLocation, this.keystoreType, this.keystoreProvider));
      }
    }

    /**
     * Create-path twin of checkKeyStore_NotFoundException, throwing CreateException instead.
     */
    private void checkKeyStore_CreateException(KeyStore ksProvider) throws CreateException {
      if (ksProvider == null) {
        throw new CreateException(
            SecurityLogger.getKeyStoreConfigurationIncorrect(
                this.keystoreLocation, this.keystoreType, this.keystoreProvider));
      }
    }

}
