package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggableMessageSpi;
import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.store.bootstrap.BootStrapService;
import com.bea.common.store.bootstrap.EntryConverter;
import com.bea.common.store.service.StoreService;
import com.bea.security.utils.keystore.CSSKeyStoreFactory;

import java.io.File;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.security.KeyPairCredential;
import weblogic.security.PublicCertCredential;
import weblogic.security.providers.utils.CredMappingException;
import weblogic.security.providers.utils.Utils;
import weblogic.security.service.ContextHandler;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.CredentialMapperV2;
import weblogic.security.spi.CredentialProviderV2;
import weblogic.security.spi.Resource;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;
import weblogic.security.spi.WLSGroup;
import weblogic.security.spi.WLSUser;

/**
 * The PKI Credential Mapper provider, implementing the CredentialMapperV2 and
 * VersionableApplicationProvider interfaces. It retrieves certificates or
 * key pairs in response to requests. The provider looks up a mapping using:
 *      1) Target resource - resource whose mapping may contain appropriate
 *                           credential.
 *      2) Initiator name - user or group name associated with the initiator.
 *      3) Credential type name - only the
 *               weblogic.pki.Keypair and weblogic.pki.TrustedCertificate
 *          types are supported.  Any other value causes null to be returned.
 *      4) Credential action (optional) - passed in the ContextHandler.
 *      5) Credential algorithm (optional) - the particular key
 *          algorithm to match.
 * If the supplied credential type is weblogic.pki.Keypair, then the provider
 * performs the following:
 *      1) it retrieves the key and certificate chain entries
 *              from the configured keystore
 *      2) it creates a KeyPairCredential object with these entries and returns it.
 * If the supplied credential type is weblogic.pki.TrustedCertificate, then 
 * the provider does the following:
 *      1) it retrieves the trusted certificate entry from the keystore
 *      2) it creates a PublicCertCredential object with this entry and returns it.
 *
 *  A credential can only be returned if the type of credential matches the 
 *  requested credential type.
 */
public final class PKICredentialMapperProviderImpl
  implements CredentialProviderV2,
	     CredentialMapperV2,
             VersionableApplicationProvider
{
  private LoggerSpi  log = null;
  
  CredentialSecurityHelper securityHelper;
  
  // The realm name for this provider to work against
  private String realmName = "myrealm";

  // Keystore type used when none is configured
  private final static String DEFAULT_KEYSTORETYPE            = "JKS";
  /**
   * Context element names read from the ContextHandler. Their values must be Strings to be used.
   */
  private final String CREDACTION = "com.bea.contextelement.pki.credAction";
  private final String CREDALGORITHM = "com.bea.contextelement.pki.credAlgorithm";

  // Reads the PKI credential mappings from the store
  private PKICredentialMapperStoreHelper storeHelper;

  // The keystore configuration
  private String                   keystoreType           = null;
  private String                   keystoreProvider       = null;
  private String                   keystoreLocation       = null;
  private byte []                  keystorePasswordEncrypted	   = null;

  // Whether parent resources are searched, and whether group
  //  names of the initiator are used for the lookup
  boolean useResourceHierarchy = false;
  /**
   * Both flags are set only by initialize, and they start as false.
   */
  boolean useGroupNames = false;

  // Decrypts the encrypted keystore pass phrase
  private LegacyEncryptorSpi legacyEncryptor = null;

  // The name of the directory used to house the active WebLogic domain. 
  // This is used to locate files in a path relative to the domain directory.
  private String rootDirectory;
  // The name of the directory used for this particular server.
  private String serverDirectory;
  /** 
   * Initialize an instance of the components of the PKI Credential Mapper
   * provider.  Configuration problems with the keystore are logged as errors.
   * 
   * @param mBean The MBean that contains the configuration metadata for
   *               this provider (expected to be a PKICredentialMapperMBean)
   * @param securityServices The SPI that Security Services offers to
   *               registered providers upon initialization
   */
  public void initialize( ProviderMBean mBean, SecurityServices securityServices )
  {
    ExtendedSecurityServices extendedSecurityServices = (ExtendedSecurityServices)securityServices;

    PKICredentialMapperMBean pkiCredMBean = 
    	(PKICredentialMapperMBean) mBean;

	// The helper supplies the logger, directories, names and encryptor used below, so it must be
	// set up before anything else in this method.
	securityHelper = CredentialSecurityHelper.getInstance(pkiCredMBean);
	securityHelper.setExtendedSecurityServices( extendedSecurityServices );
	// get the logger from the CredentialSecurityHelper
	log = securityHelper.getCMServiceLogger();


	  // Get the name of the realm and the domain for this provider
	  RealmMBean realmMBean = pkiCredMBean.getRealm();
	  realmName = realmMBean.getName();
	  String domainName = securityHelper.getDomainName();
	  rootDirectory = securityHelper.getRootDirectory();
	  String serverName = securityHelper.getServerName();
	  // Example: a root directory of "/domains/d1" and a server "ms1" give "/domains/d1/ms1" on a
	  // platform whose separator is "/".
	  serverDirectory = rootDirectory + File.separator + serverName;
	  // get the encryptor from the security helper
	  legacyEncryptor = securityHelper.getLegacyEncryptorSpi();
	  
	  if (log.isDebugEnabled())
	  {
	    log.debug( "PKI CredentialMapper initialize(): realm " +
		      realmName +
		      ", domain " +
		      domainName );
	  }

	  keystoreType = pkiCredMBean.getKeyStoreType();
	  keystoreProvider = pkiCredMBean.getKeyStoreProvider();
	  // An empty type counts as unset, and both fall back to JKS.
	  if ((keystoreType == null) || (keystoreType.equals("")))
	  {
	  	keystoreType = DEFAULT_KEYSTORETYPE;
	  }

	  if (log.isDebugEnabled())
	  {
	    log.debug( "PKI CredentialMapper initialize(): " +
		      "keystoreType " + keystoreType + 
		      ", keystore provider "+ keystoreProvider);
	  }

	  keystoreLocation = pkiCredMBean.getKeyStoreFileName();
	  keystorePasswordEncrypted = 
	    pkiCredMBean.getKeyStorePassPhraseEncrypted();

	  if (log.isDebugEnabled())
	  {
	    log.debug( "PKI CredentialMapper initialize(): " +
		      "keystore location " + keystoreLocation);
	  }

	  // Check the values here
	  if ((keystoreLocation == null) || (keystoreLocation.equals("")))
	  {
	    // Configuration problems are only logged. Initialisation continues, and requests later
	    // return null once the keystore cannot be opened.
	    fail( SecurityLogger.getPKIKeystoreLocationNullOrEmptyLoggable() );
	  }
	  else
	  {
	    // try to get the file - if it is null, error
	    File keystoreFile = Utils.getFile(keystoreLocation, serverDirectory, rootDirectory);
	    if (keystoreFile == null)
	    {
	      fail( SecurityLogger.logPKIProviderKeyStoreDoesntExistLoggable(keystoreLocation) );
	    }   
	  }

	  if ((keystorePasswordEncrypted == null) ||
		(keystorePasswordEncrypted.length == 0))
	  {
	    fail( SecurityLogger.getPKIKeystorePasswordNotCorrectLoggable() );
	  }

	  // Check to see if parent resources should be searched
	  if (pkiCredMBean.isUseResourceHierarchy())
	  {
	    useResourceHierarchy = true;
	  }

	  if (log.isDebugEnabled())
	  {
	    log.debug( "PKI CredentialMapper initialize(): use resource hierarchy is " +
	       useResourceHierarchy);
	  }

	  // Check to see if the provider should use group names
	  if (pkiCredMBean.isUseInitiatorGroupNames())
	    useGroupNames = true;

	  if (log.isDebugEnabled())
	  {
	    log.debug("PKI CredentialMapper initialize(): use group names is " +
	      useGroupNames);
	  }
	  storeHelper = new PKICredentialMapperStoreHelper(CredentialSecurityHelper.getInstance(pkiCredMBean));
	  
	  // The converter needs the encryptor, and the template load needs the domain and realm names,
	  // so these steps must come after those values are read.
	  EntryConverter converter = new PKICredMapEntryConverter(log, legacyEncryptor);
      BootStrapService bootStrapService = Utils.getBootStrapService(extendedSecurityServices);
      StoreService storeService = Utils.getStoreService(extendedSecurityServices);

      // Load the PKI credential mapper LDIF template into the store
      bootStrapService.loadLDIFPKICredentialMapperTemplate(log, storeService, converter, domainName, realmName);

  }
  
  /** 
   * Return simple description of this provider, for informational purposes.
   * 
   * @return description Simple String describing this or related instances
   */
  public String getDescription()
  {
    return "PKI Credential Mapper Implementation, Version 1.0";
  }
  
  /** 
   * Shutdown this provider instance.
   */
  public void shutdown()
  {
    if (log.isDebugEnabled())
      log.debug("Shutting down PKICredentialMapperProvider." );
    // Relies on initialize having set the logger and the security helper.
    securityHelper.releaseMe();
  }
  
  
  /* -----------------------------------------------------------------------
   * The Credential Mapper Provider methods
   * -------------------------------------------------------------------- */
  
  /**
   * Access and return a relevant credential instance of the PKI Credential
   * Mapper provider.
   */
  public CredentialMapperV2 getCredentialProvider()
  {
    // This provider object serves as its own credential mapper.
    return this;
  }
  
  /**
   * Based on a subject representing the entity, which is invoking this 
   * operation, a resource to which the credential is being mapped, 
   * a subject representing the entity, 
   * which initiated the call which resulted in accessing the resource 
   * and a context handler, return the associated 
   * credentials found in the PKI Credential Mapper store.
   * 
   * Supports only two credential types, weblogic.pki.Keypair and
   * weblogic.pki.TrustedCertificate. Null is returned if the caller
   * requests credentials of a different type.
   * 
   * For more information please refer to CredentialMapperV2.getCredentials(...)
   * 
   * @param requestor Subject representing the entity, which is invoking this 
   *          operation
   * @param resource Resource for which the credential is being used
   * @param initiator Subject of the entity which initiated the call which 
   *              resulted in accessing 
   *              the <code>resource</code>
   * @param handler The <code>ContextHandler</code> object passed in the call
   * used to retrieve contextual data which may be needed in the course of
   * this particular method call
   * @param credType The requested credential type
   *        (please refer to CredentialMapperV2 for details)
   * @return An array of credential instances from the PKI store for the
   *            initiator on the specified resource, or null.
   */
  public Object[] getCredentials(final Subject requestor,
                              final Subject initiator, 
                              final Resource resource,
                              final ContextHandler handler,
                              final String credType)
  {
    if (log.isDebugEnabled())
    {
      log.debug("getCredentials: requestor=" + Utils.displaySubject( requestor ) + ", resource=" + resource +
         ", initiator=" + Utils.displaySubject( initiator ) + ", credType=" + credType );
    }

    
	// Runs the store and keystore access under this provider's own protection domain rather than
	// the caller's.
	Object[] credentials = 
		AccessController.doPrivileged(
			new PrivilegedAction<java.lang.Object[]> ()
			{	
				public Object[] run()
				{
					boolean isKeyPairEntry = false;
					boolean isCertificateEntry = false;
					if ("weblogic.pki.Keypair".equals( credType  ))
						isKeyPairEntry = true;
					else if ("weblogic.pki.TrustedCertificate".equals( credType ))
						isCertificateEntry = true;
					else
						return null;  // unsupported credType
					//Context Handler
					//Searching for credentialAction and credentialAlgorithm
					Object objAction = null;
					Object objCredAlgorithm = null;
					boolean useCredAction = true;
					boolean useCredAlgorithm = true;
					// With no handler, neither action nor algorithm filters the lookup. An absent
					// context value disables its filter, but a value that is present and not a
					// String rejects the request.
					if (handler == null){
						useCredAction = false;
						useCredAlgorithm = false;
					}
					else{
						objAction = handler.getValue(CREDACTION);
						objCredAlgorithm = handler.getValue(CREDALGORITHM);
					
						if (objAction == null){
							if (log.isDebugEnabled())
								log.debug("Credential Action not passed in the ContextHandler");
							useCredAction = false;
						}
						if ((useCredAction) && (!(objAction instanceof String))){
							if (log.isDebugEnabled()){
								log.debug("Credential Action passed but value not a string.");
								log.debug("provider does not know how to interpret the action. Returning null");
							}
							return null;
						}

						if (objCredAlgorithm == null){
							if (log.isDebugEnabled())
								log.debug("Credential Algorithm not passed in the ContextHandler");
							useCredAlgorithm = false;
						}
						if ((useCredAlgorithm) && (!(objCredAlgorithm instanceof String))){
							if (log.isDebugEnabled()){
								log.debug("Credential Algorithm passed but value not a string.");
								log.debug("provider does not know how to interpret the algorithm. Returning null");
							}
							return null;
						}

					}

					// The keystore is opened, and its pass phrase decrypted, on every request.
					// This means keystore changes are seen without reinitialising, at the cost of
					// a load per call.
					KeyStore keystore = getConfiguredKeystore();
					if (keystore == null){
						return null;
					}

					// have to return a collection of credentials, which requires that
					// we check for multiple principals
					ArrayList credentials = new ArrayList();
					ArrayList arrayPrincipals = new ArrayList();
					Set listPrincipals = initiator.getPrincipals(WLSUser.class);
					if (listPrincipals != null)
						arrayPrincipals.addAll(listPrincipals);
					
					// include group names if appropriate
					if (useGroupNames)
					{
						Set groups = initiator.getPrincipals(WLSGroup.class);
						if (groups != null)
							arrayPrincipals.addAll(groups);
					}
					// now go through each principal and see if a credential is found
					
					Iterator principals = arrayPrincipals.iterator();
					String principalName = null;
					Object credential = null; //returned credential
					while(principals.hasNext())
					{

						Principal principal = (Principal) principals.next();
						principalName = principal.getName();
						String principalIsUserName = null;
						// Only WLSUser principals are searched as users. Group principals, which
						// are present only when group names are enabled, are searched under the
						// group flag.
						if (principal instanceof WLSUser){
							principalIsUserName = "0";
						}
						else{
							principalIsUserName = "1";
						}
						// A CredMappingException for any single principal abandons the whole
						// request and returns null, discarding credentials already collected for
						// earlier principals.
						try{

							// The first search uses the requested action. If no mapping matches
							// it, the second search falls back to mappings stored without an
							// action.
							if (useCredAction){
								credential =
								searchMappings(resource,
										principalName,
										principalIsUserName,
										(String) objAction,
										useCredAlgorithm,
										(String) objCredAlgorithm,
										keystore, credType);
								if (credential == null){
									credential = searchMappings(resource,
											principalName,
											principalIsUserName,
											null,
											useCredAlgorithm,
											(String) objCredAlgorithm,
											keystore, credType);
								}
							}
							else{
								credential =
									searchMappings(resource,
											principalName,
											principalIsUserName,
											null,
											useCredAlgorithm,
											(String) objCredAlgorithm,
											keystore, credType);

							}
						}
						catch(CredMappingException ex)
						{
							if (log.isDebugEnabled()){
								log.debug("CredMappingException in the getCredential for principal name"+
										principalName+": "+ex.getMessage());
							}
							return null;
						}

						if (credential != null)
						{
							credentials.add(credential);
						}
					} // while there's another principal
                                 
					// An initiator with no matching principals yields an empty array, not null.
					// Null means an unsupported type, an unusable context value, no keystore, or a
					// mapping error.
					return credentials.toArray();
				} // run method
			} // class within doPrivileged call
		); // doPrivileged call itself    
    
 	return credentials;   
    
  } // getCredentials call

  /**
   * Obtain a single credential instance as opposed to a collection instance.
   * 
   * @param requestor Subject representing the entity, which is invoking this 
   *          operation
   * @param initiator User name of the entity, which initiated the call which 
   *              resulted in accessing 
   *              the <code>resource</code>
   * @param resource Resource for which the credential is being used
   * @param handler The <code>ContextHandler</code> object passed in the call
   * used to retrieve contextual data which may be needed in the course of
   * this particular method call
   * @param credType The requested credential type
   *        (please, refer to CredentialMapperV2 for details)
   * @return The credential instance from the PKI store for the
   *            initiator on the specified resource. 
   *            Null is returned if there is no such credential.
   */
  public Object getCredential(final Subject requestor,
                              final String initiator,
                              final Resource resource,
                              final ContextHandler handler,
                              final String credType)
  {
    if (log.isDebugEnabled())
    {
      log.debug("getCredentials: requestor=" + Utils.displaySubject( requestor ) + ", resource=" + resource +
         ", initiator=" + initiator + ", credType=" + credType );
    }
    
	Object credential = AccessController.doPrivileged(
			new PrivilegedAction<Object> ()
			{	
				public Object run()
				{
					Object 	credential = null;
					boolean isKeyPairEntry = false;
					boolean isCertificateEntry = false;
					if ("weblogic.pki.Keypair".equals( credType  ))
						isKeyPairEntry = true;
					else if ("weblogic.pki.TrustedCertificate".equals( credType ))
						isCertificateEntry = true;
					else
						return null;  // unsupported credType
					//Context Handler
					//Searching for credentialAction and credentialAlgorithm
					Object objAction = null;
					Object objCredAlgorithm = null;
					boolean useCredAction = true;
					boolean useCredAlgorithm = true;
					if (handler == null){
						useCredAction = false;
						useCredAlgorithm = false;
					}
					else{
						objAction = handler.getValue(CREDACTION);
						objCredAlgorithm = handler.getValue(CREDALGORITHM);
					
						if (objAction == null){
							if (log.isDebugEnabled())
								log.debug("Credential Action not passed in the ContextHandler");
							useCredAction = false;
						}
						if ((useCredAction) && (!(objAction instanceof String))){
							if (log.isDebugEnabled()){
								log.debug("Credential Action passed but value not a string.");
								log.debug("provider does not know how to interpret the action. Returning null");
							}
							return null;
						}

						if (objCredAlgorithm == null){
							if (log.isDebugEnabled())
								log.debug("Credential Action not passed in the ContextHandler");
							useCredAlgorithm = false;
						}
						if ((useCredAlgorithm) && (!(objCredAlgorithm instanceof String))){
							if (log.isDebugEnabled()){
								log.debug("Credential Algorithm passed but value not a string.");
								log.debug("provider does not know how to interpret the algorithm. Returning null");
							}
							return null;
						}

					}
					
					KeyStore keystore = getConfiguredKeystore();
					if (keystore == null){	
						return null;
					}

					try{
			
						// The initiator string is always looked up as a user name, so group
						// mappings never apply to this single-credential call. The action fallback
						// matches the one in getCredentials.
						if (useCredAction){
							credential =
							searchMappings(resource,
									initiator,
									"0",
									(String) objAction,
									useCredAlgorithm,
									(String) objCredAlgorithm,
									keystore, credType);
							if (credential == null){
								credential = searchMappings(resource,
										initiator,
										"0",
										null,
										useCredAlgorithm,
										(String) objCredAlgorithm,
										keystore, credType);
							}
						}
						else{
							credential =
								searchMappings(resource,
										initiator,
										"0",
										null,
										useCredAlgorithm,
										(String) objCredAlgorithm,
										keystore, credType);
				
						}
					}
					catch(CredMappingException ex)
					{
						if (log.isDebugEnabled())
							log.debug("CredMappingException: " + ex.getMessage());
						return null;
					}
					return credential;
					} // run method
				} // class within doPrivileged call
			); // doPrivileged call itself    
    
 	return credential;   
   
  } // getCredential call

  public void createApplicationVersion(String appIdentifier,
                                       String sourceAppIdentifier)
      throws ApplicationVersionCreationException
  {
    if (log.isDebugEnabled())
      log.debug( "PKICredentialMapper createApplicationVersion(): " +
              appIdentifier + " with source " + sourceAppIdentifier );

    // A new version with no source has nothing to copy, so it starts without mappings of its own.
    if (sourceAppIdentifier == null)
      return;
  
    try
    {
      storeHelper.applicationCopy(sourceAppIdentifier, appIdentifier, log);
    }
    catch (Exception exc)
    {
      throw new ApplicationVersionCreationException
        (SecurityLogger.getAppVersionCreateCredMapError(appIdentifier), exc);
    }


    
  }

  public void deleteApplicationVersion(String appIdentifier) throws ApplicationVersionRemovalException
  {
    if (log.isDebugEnabled())
      log.debug( "PKICredentialMapper deleteApplicationVersion(): " +
              "with application name of " + appIdentifier );
  
    try
    {
      // A version's mappings are removed in the same way as a whole application's.
      storeHelper.applicationDeleted(appIdentifier, log);
    }
    catch (Exception exc)
    {
      throw new ApplicationVersionRemovalException
        (SecurityLogger.getCredMapRemovalError(), exc);
    }
  }

  /**
   * Allows Credential Mappers to clean up application specific data when 
   * the application is undeployed.
   * 
   * @param appName identifier for the application being deleted
   */
  public void deleteApplication( String appName ) throws ApplicationRemovalException
  {
    if (log.isDebugEnabled())
      log.debug( "PKICredentialMapper deleteApplication(): " +
              "with application name of " + appName );
  
    try
    {
      storeHelper.applicationDeleted(appName, log);
    }
    catch (Exception exc)
    {
      throw new ApplicationRemovalException
      (SecurityLogger.getCredMapRemovalError(), exc);
    }

    if (log.isDebugEnabled())
      log.debug( "PKICredentialMapper deleteApplication(): " +
              "successfully completed" );
  }


  /* ------------------------------------------------------------------ 
   * Provider-Specific Support Methods
   * -------------------------------------------------------------------- */
  
  private Object searchMappings( Resource resource,
                               String initiator,
                               String initiatorIsUser,
		               String credAction, // action or null
		               boolean useCredAlgorithm,
                               String credAlgorithm,
                               KeyStore keystore,
		                       String credType
			       )
    throws CredMappingException
  {
    // Looks up the mapping in the store that matches the
    //  specified initiator, resource, action and credential type,
    //  and returns the credential it refers to.
    // If no such entry exists, null is returned.
    
    if (log.isDebugEnabled())
    {
      log.debug( "In the searchMappings() method" );
    }

    boolean isKeyPairEntry = false;
    if ("weblogic.pki.Keypair".equals( credType  ))
      isKeyPairEntry = true;

    // "0" marks the initiator as a user name, and any other value as a group name. The store
    // lookup keys on this distinction.
    boolean isInitiatorUserName = initiatorIsUser.equals("0");

    
    // Without the resource hierarchy flag, only the given resource is examined, because the loop
    // stops as soon as res is no longer the original resource. With the flag, the search walks the
    // parents until getParentResource returns null, and the first mapping whose credential fits is
    // returned. Example: an algorithm mismatch on the resource moves on to its parent; without the
    // flag that same mismatch ends the search with null.
    try
    {
      // get the map for the resource, principal, credType and credAction;
      // if the flag is set for parent searching, loop through all the
      // parents of the resource if needed
      for (Resource res = resource;
          (!useResourceHierarchy && (res == resource)) ||
          (useResourceHierarchy && (res != null));
          res = res.getParentResource())
      {
        // Mappings are keyed by the resource's string form, so a parent is looked up in the same
        // way as the resource itself.
        PKICredentialMapperStoreHelper.PKICredentialMap pkiCredMap =
          storeHelper.getPKICredentialMap(res.toString(),
            initiator, isInitiatorUserName, credAction, credType);
        if (pkiCredMap != null)
        {
          String keystoreAlias = pkiCredMap.getPKIAlias();
          
          try
          {
            if (isKeyPairEntry)
            {
              // first check that the key entry exists
              if (!keystore.containsAlias(keystoreAlias))
              {
                if (log.isDebugEnabled())
                {
                  log.debug(SecurityLogger.getKSAliasNotPresent(keystoreAlias));
                }
                throw new CredMappingException( SecurityLogger.getKSAliasNotPresent(keystoreAlias)  );
              }
              
              // now read data from the entry
              String aliasPassword = pkiCredMap.getPassword();
              // A key pair mapping without a stored password cannot unlock the key, so it is an
              // error, not a miss.
              if (aliasPassword == null)
              {
                if (log.isDebugEnabled())
                {
                  log.debug(SecurityLogger.getKeyPairNotRetrieved(keystoreAlias));
                }
                throw new CredMappingException(SecurityLogger.getKeyPairNotRetrieved(keystoreAlias));
              }
              
              // this is a key pair credential so we're expecting a key
              // in the alias and then a key chain
              Key key = keystore.getKey(keystoreAlias,
                    aliasPassword.toCharArray());
              
              // if we need to match algorithms
              if (useCredAlgorithm)
              {
                // if the algorithm doesn't match, try the parent resource
                String keyAlgorithm = key.getAlgorithm();
                if (!keyAlgorithm.equals(credAlgorithm))
                {
                  // Skipping here moves on to the parent resource; it does not raise an error. A
                  // mapping with the wrong key algorithm is treated as absent, not as a failure.
                  continue;
                }
              }
    

              // now get the certificate chain
              Certificate[] certificateChain = keystore.getCertificateChain(keystoreAlias);
              // so now create a WLS credential containing the key chain
              return new KeyPairCredential( key, certificateChain );

            }
            else // cred type must be weblogic.pki.TrustedCertificate
            {
      	      // verify that this entry is a trusted certificate entry;
              // if not throw exception
              if (!keystore.isCertificateEntry(keystoreAlias))
              {
                if (log.isDebugEnabled())
                {
                  log.debug(SecurityLogger.getKSAliasNotCerEntry(keystoreAlias));
                }
                throw new CredMappingException(SecurityLogger.getKSAliasNotCerEntry(keystoreAlias));
              }
              
              
              Certificate publicCert = keystore.getCertificate(keystoreAlias);

              // if we need to match algorithms
              if (useCredAlgorithm)
              {
                // if the algorithm doesn't match, try the parent resource
                String keyAlgorithm = publicCert.getPublicKey().getAlgorithm();
                if (!keyAlgorithm.equals(credAlgorithm))
                {
                  continue;
                }
              }
              
              return new PublicCertCredential( publicCert );
            }

          }
          catch (Exception e)
          {
            // Every exception in this block, including the two CredMappingExceptions thrown above,
            // is rethrown with the alias-not-present message. Callers cannot tell a missing alias
            // from a missing password or a wrong entry type.
            throw new CredMappingException(SecurityLogger.getKSAliasNotPresent(keystoreAlias));
          }
        }
        
      } // for possible traversal of the resource tree

      // if we get here the lookup was unsuccessful with a matching algorithm
      return null;
    }
    catch (Exception ex)
    {
      // Wraps anything raised during the walk, including the CredMappingException from the inner
      // handler, into a new CredMappingException that carries only the message text.
      throw new CredMappingException(ex.getMessage());
    }

  }

  private KeyStore getConfiguredKeystore()
  {
		if ((keystoreLocation == null) || (keystoreLocation.equals("")))
	    {
	      fail( SecurityLogger.getLocationNullOrEmptyLoggable() );
	      return null;
	    }
	    else
	    {
	      // try to get the file 
	      String keyStoreSource;
	      
	      // File-based keystore types need a resolvable file path. For other types the configured
	      // location is passed on unchanged to the keystore factory.
	      if (CSSKeyStoreFactory.isFileBasedKeyStore(keystoreType))
	      {
			// A relative location is resolved against the server directory and the domain root
			// directory. Null means no file could be found.
			File keystoreFile = Utils.getFile(keystoreLocation, serverDirectory, rootDirectory);
			if (keystoreFile == null)
			{
			  if (log.isDebugEnabled())
			    log.debug( SecurityLogger.getWrongKeyStoreConfiguration(keystoreLocation) );
		
			  fail( SecurityLogger.getWrongKeyStoreConfigurationLoggable(keystoreLocation) );
			  return null;
			}

			// we got a keystore file
			keyStoreSource = keystoreFile.getAbsolutePath(); 
	      }
		  else
		  {
			// The keystore type is not a file based keystore,
			// so the keystoreLocation is passed on as it is.
			keyStoreSource = keystoreLocation;
		  }

	      // now get the actual keystore
	      KeyStore keystore = null;
	      try
	      {
	        // A blank provider name is treated the same as no provider, and the factory's default
	        // providers are used.
	        if ((keystoreProvider != null) && !keystoreProvider.equals(""))
	        {
	          // use the explicitly named provider
	          keystore = CSSKeyStoreFactory.getKeyStoreInstance(
	            keystoreProvider,
				keystoreType,
				keyStoreSource, 
				(new String( legacyEncryptor.decryptBytes(
	                                keystorePasswordEncrypted))).toCharArray(), log);
	        }
	        else
	        {
	          // use the default providers
	          keystore = CSSKeyStoreFactory.getKeyStoreInstance(
	        		keystoreType,
					keyStoreSource,
					(new String( legacyEncryptor.decryptBytes(keystorePasswordEncrypted))).toCharArray(), log);	        	
	        }
	      }
	      catch (Exception ex)
	      {
	    	// Any load failure is reported as a wrong pass phrase. The null keystore that follows
	    	// also logs the configuration error, so one failure produces two error entries.
	    	fail( SecurityLogger.getPKIKeystorePasswordNotCorrectLoggable() );
	      }
	      
	      if (keystore == null)
	      {
	    	if (log.isDebugEnabled())
	    	  log.debug( SecurityLogger.getKeyStoreConfigurationIncorrect(
	            keystoreLocation,
				keystoreType,
				keystoreProvider) );
	    	
	        fail( SecurityLogger.getKeyStoreConfigurationIncorrectLoggable(
	    		keystoreLocation,
				keystoreType,
				keystoreProvider) );
	        return null;
	      }

	      return keystore;
	    }
  }
  
  
  /**
   * Only logs at error level and never throws. Every caller has to return or carry on by itself
   * after calling this.
   */
  private void fail( LoggableMessageSpi l )
  {
    log.error( l.toString() );
  }  
 
}
