/*
 * Maps an initiator's identity and a target resource to a stored username/password credential, and
 * copies or removes an application's stored mappings when the application or one of its versions
 * is created or deleted. initialize must run first: it sets the logger, registers the security
 * services against the provider MBean, loads bootstrap credential maps and builds the store helper
 * that every lookup and application operation goes through. Lookups handle only the
 * "weblogic.UserPassword" type. getCredentials and getCredential both reach the store through the
 * private getPasswordCredential, which turns store failures into logged null results. shutdown
 * clears the services registered for the MBean.
 */
package weblogic.security.providers.credentials;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.store.bootstrap.BootStrapPersistence;
import com.bea.common.store.bootstrap.BootStrapService;
import com.bea.common.store.service.StoreService;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.security.providers.utils.SecurityHelper;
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
import weblogic.security.spi.WLSUser;

public class DefaultCredentialMapperProviderImpl implements CredentialProviderV2,
                                                            CredentialMapperV2, VersionableApplicationProvider
{
  // When this property is set, the context handler contents are logged on each credential lookup
  private static final boolean DUMP_CTX
    = Boolean.getBoolean("weblogic.security.DumpContextHandler");

  /**
   * Stays null until initialize runs, so every method that logs, including shutdown and both
   * lookups, requires initialize to have been called first.
   */
  protected LoggerSpi logger = null;

  /**
   * Built as the last step of initialize, for this realm's name; all credential reads and all
   * application copy and delete calls go through it.
   */
  protected CredentialMapperStoreHelper storeHelper;
  /**
   * Kept so that shutdown can clear the services that initialize registered under this same MBean.
   */
  protected ProviderMBean credentialMapperMBean;

  /*
   * Called once when the provider is instantiated
   */
  public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
  {    
    RealmMBean realmMBean = providerMBean.getRealm();
    String realmName = realmMBean.getName();

    // The cast requires the realm to pass an ExtendedSecurityServices; any other SecurityServices
    // implementation causes a ClassCastException here.
    ExtendedSecurityServices extSecServices = (ExtendedSecurityServices) securityServices;
    logger = extSecServices.getLogger("com.bea.common.security.service.CredentialMappingService");

    BootStrapService bootStrapService = Utils.getBootStrapService(extSecServices);
    StoreService storeService = Utils.getStoreService(extSecServices);
    LegacyEncryptorSpi legacyEncryptor = Utils.getLegacyEncryptorSpi(extSecServices);
    
    this.credentialMapperMBean = providerMBean;
    // Ties the extended services to this provider's MBean; shutdown undoes it by registering null
    // for the same MBean.
    SecurityHelper.setExtendedSecurityServices(providerMBean, extSecServices);
    String domainName = extSecServices.getLegacyConfig().getDomainName();  //pick up domain name from config, not useronly mbean
    
    if (logger.isDebugEnabled()) {
      logger.debug("Default CredentialMapper initialize(): "
        + "realm " + realmName + ", domain " + domainName);
    }

    // Receives the domain and realm names and the legacy encryptor, and is handed to the bootstrap
    // template load below.
    DefaultCredentialMapperEntryConverter converter 
      = new DefaultCredentialMapperEntryConverter(domainName, realmName, logger, legacyEncryptor);
    
    BootStrapPersistence credentialBootstrap = 
      new DefaultCredentialMapperBootstrapPersistence(storeService);
    
    // loads bootstrap credential maps        
    bootStrapService.loadLDIFCredentialMapperTemplate(logger, credentialBootstrap, converter, domainName, realmMBean);
      
    storeHelper = new DefaultCredentialMapperStoreHelper(realmName, extSecServices);
  }

  /*
   * Returns a short description of this provider
   */
  public String getDescription()
  {
    return "Default Credential Mapper Implementation, Version 1.0";
  }

  /*
   * Clears the security services registered for this provider's MBean
   */
  public void shutdown()
  {
    if (logger.isDebugEnabled()) {
      logger.debug("shut down " + this.getClass().getName() + ".");
    }
    // Clearing with null relies on credentialMapperMBean having been set in initialize.
    SecurityHelper.setExtendedSecurityServices(credentialMapperMBean, null);   
  }

  /*
   * Just returns itself
   */
  public CredentialMapperV2 getCredentialProvider()
  {
    // A single object acts as both the credential provider and the mapper, so the mapper shares
    // this instance's store helper and logger.
    return this;
  }

  /*
   * Finds credential for each principal in the initiator Subject.
   */
  public Object[] getCredentials(Subject requestor, Subject initiator,
                                 Resource resource, ContextHandler handler, String credType)
  {
    if (logger.isDebugEnabled()) {
      logger.debug("requestor=" + displaySubject(requestor) + ", initiator=" + displaySubject(initiator)
                    + ", resource=" + resource + ", credType=" + credType);
    }
    if (DUMP_CTX) {
      logContextHandler(DefaultCredentialMapperProviderImpl.class.getSimpleName(), logger, handler);
    }
    
    // The constant is the receiver, so a null credType simply fails the test. Any other type gets
    // null, not an empty array.
    if (!"weblogic.UserPassword".equals(credType)) {
      if (logger.isDebugEnabled()) {
        logger.debug("not supported credential type " + credType);
      }
      return null;
    }

    ArrayList credentials = new ArrayList();
    
    // The resource's string form is the store lookup key, so resource must not be null.
    String resourceId = resource.toString();
    // Only WLSUser principals are looked up. For example, an initiator holding user "alice" and a
    // group principal leads to exactly one store lookup, for "alice".
    Iterator principals = initiator.getPrincipals(WLSUser.class).iterator();
    while (principals.hasNext()) {
      String wlsUser = ((Principal)principals.next()).getName();
      PasswordCredential pwCred = getPasswordCredential(requestor, wlsUser, resourceId);
      // Users with no mapping, or whose lookup failed, are left out. The result can therefore be
      // shorter than the user count, and is empty rather than null when nothing matches.
      if (pwCred != null) {
        credentials.add(pwCred);
      } 
    }

    if (logger.isDebugEnabled()) {
      logger.debug("returned " + credentials.size() + " credentials");
    }
    return credentials.toArray();
  }
  
  /*
   * Finds credential for a single user identity.
   */
  public Object getCredential(Subject requestor, String initiator,
                              Resource resource, ContextHandler handler, String credType)
  {
    if (logger.isDebugEnabled()) {
      logger.debug("requestor=" + displaySubject(requestor) + ", initiator=" + initiator
                   + ", resource=" + resource + ", credType=" + credType);
    }
    if (DUMP_CTX) {
      logContextHandler(DefaultCredentialMapperProviderImpl.class.getSimpleName(), logger, handler);
    }
    
    if (!"weblogic.UserPassword".equals(credType)) {
      if (logger.isDebugEnabled()) {
        logger.debug("not supported credential type " + credType);
      }
      return null;
    }
    
    // The initiator here is already a user name, so it goes straight to the store. The result is
    // null both when no mapping exists and when the lookup failed.
    return getPasswordCredential(requestor, initiator, resource.toString());
  }

  /*
   * Copies the credential map entries of the source application to the new application version.
   */
  public void createApplicationVersion(String appIdentifier, String sourceAppIdentifier)
    throws ApplicationVersionCreationException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Default CredentialMapper createApplicationVersion(): " + 
                   appIdentifier + " with source " + sourceAppIdentifier);
    }
    
    // A null source means a brand-new application, so no mappings are copied and no store call is
    // made.
    if (sourceAppIdentifier == null) {
      // No source version, so there is nothing to copy
      return;
    }

    try {                    
      // Copies the source application's entries under the new identifier. Any failure, checked or
      // unchecked, is rethrown as a version-creation exception with the cause attached.
      storeHelper.applicationCopy(sourceAppIdentifier, appIdentifier, logger);
    } catch (Exception exc) {
      throw new ApplicationVersionCreationException(
        SecurityLogger.getAppVersionCreateCredMapError(appIdentifier), exc);              
    }    
    
    if (logger.isDebugEnabled()) {
      logger.debug("Default CredentialMapper createApplicationVersion(): successfully completed");
    }
  }

  /*
   * Removes the credential map entries of the given application version.
   */
  public void deleteApplicationVersion(String appIdentifier)
    throws ApplicationVersionRemovalException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Default CredentialMapper deleteApplicationVersion(): " + 
                   "with application name of " + appIdentifier);
    }

    try {
      // Makes the same store call as deleteApplication, so a version identifier is removed exactly
      // like a whole application name.
      storeHelper.applicationDeleted(appIdentifier, logger);
    } catch (Exception exc) {
      throw new ApplicationVersionRemovalException(
        SecurityLogger.getCredMapRemovalError(), exc);              
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Default CredentialMapper deleteApplicationVersion(): successfully completed");
    }
  }

  /*
   * Removes the credential map entries of the given application.
   */
  public void deleteApplication(String appName) throws ApplicationRemovalException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Default CredentialMapper deleteApplication(): " + 
                   "with application name of " + appName);
    }

    try {
      storeHelper.applicationDeleted(appName, logger);
    } catch (Exception exc) {
      throw new ApplicationRemovalException(
        SecurityLogger.getCredMapRemovalError(), exc);              
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Default CredentialMapper deleteApplication(): successfully completed");
    }
  }

  /**
   * Never throws a store error to its callers. Exceptions are logged with the requestor's
   * description, and null is returned, so callers cannot tell a missing mapping from a failed
   * lookup.
   */
  private PasswordCredential getPasswordCredential(Subject requestor, String initiator, String resourceId)
  {
    PasswordCredential pwCred = null;
    try {
      pwCred = storeHelper.getPasswordCredential(resourceId, initiator);
    } catch (Exception ex) {
      SecurityLogger.logDefaultCredentialMapperGetCredentialsFailure(logger, displaySubject(requestor), 
                                                                     initiator, resourceId, ex);
    }

    if (logger.isDebugEnabled()) {
      // In the success message, the found credential's own user name is printed, which may differ
      // from the initiator it was mapped from.
      String msg = (pwCred == null)
        ? "cannot find credential for " + initiator
        : "found credential for " + initiator + " mapped to " + pwCred.getUserName();
      logger.debug(msg);
    }

    return pwCred;
  }

  /**
   * logs the content of a context handler
   * @param identifier identifies the implementation of the CredentialMapper
   * @param log logger to which the DEBUG message is sent
   * @param handler context handler argument passed to getCredential or getCredentials
   */
  private void logContextHandler(String identifier, LoggerSpi log, ContextHandler handler)
  {
    // With no logger there is nowhere to write, so the method returns without touching the
    // handler.
    if (log == null) {
      return;
    }
    
    if (handler == null) {
      if (log.isDebugEnabled()) {
        log.debug("ContextHandler for " + identifier + "is null.");
      }
      return;
    }
    
    if (log.isDebugEnabled()) {
      // Names are fetched, and values read, only when debug output is enabled.
      String[] names = handler.getNames();
      log.debug("Logging ContextHandler for " + identifier);
      // Writes one tab-indented "name=value" line for each name the handler reports.
      for (int i = 0; i < names.length; i++) {
        log
            .debug("\t" + names[i] + "="
                                       + handler.getValue(names[i]));
      }
    }
  }

  /**
   * return a String version of Subject for logging purposes
   *   
   * @param subject the subject to describe, may be null
   * @return the description, or null if subject is null
   */
  private static String displaySubject(Subject subject)
  {
    // A null subject yields null, which the caller's string concatenation prints as "null".
    if (subject == null) {
      return(null);
    }
    
    // Two principals produce "Subject: 2", then one line per principal of the form tab "Principal
    // = class <type>("name")", where the class text comes from Class.toString.
    StringBuffer buf = new StringBuffer("Subject: ");
    Set principals = subject.getPrincipals();
    buf.append(principals.size());
    buf.append("\n");
    
    // Iterates over an array snapshot of the principal set rather than the live set.
    Object[] pArray = principals.toArray();
    for (int i = 0; i < pArray.length; i++) {
      Principal p = (Principal)pArray[i];
      buf.append("\tPrincipal = ");
      buf.append(p.getClass());
      buf.append("(\"");
      
      String userName = p.getName();
      // A principal with a null name is shown with empty quotes instead of the word null.
      if (userName != null) {
        buf.append(userName);
      }
      buf.append("\")\n");
    }
    
    return(buf.toString());
  }

}
