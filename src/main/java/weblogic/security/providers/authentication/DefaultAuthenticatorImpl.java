/*
 * Serves the embedded LDAP authenticator's management operations for users, groups, cursors and
 * attributes, each by forwarding to an LDAP delegate. The delegate is built lazily. Each of those
 * methods first calls the synchronized init, which returns at once when the delegate exists;
 * otherwise it reads the realm and domain names, loads the LDIF authenticator template, and
 * creates and starts the delegate. Import and export take a separate lazy path, initImportExport,
 * which caches the supported format lists and fills in the realm and domain names itself when init
 * has not set them. Both paths share realmName and domainName, and both clear realmName on
 * failure.
 */
package weblogic.security.providers.authentication;

import com.bea.common.security.SecurityLogger;

import java.security.AccessController;
import java.util.Properties;

import javax.management.MBeanException;
import javax.management.modelmbean.ModelMBean;
import javax.management.openmbean.OpenType;

import weblogic.management.provider.ManagementService;
import weblogic.management.security.RealmMBean;
import weblogic.management.security.authentication.AuthenticatorImpl;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.ErrorCollectionException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.utils.LdapAccountDelegate;
import weblogic.security.utils.ProviderUtils;

public class DefaultAuthenticatorImpl extends AuthenticatorImpl
{
  /**
   * Null until init succeeds. Its presence makes init return at once, and a failed init sets it
   * back to null.
   */
  private EmbeddedLDAPAtnDelegate delegate;
  private LdapAccountDelegate accountDelegate;

  /**
   * Set by init or initImportExport; import and export pass this name and domainName to the LDIF
   * utilities.
   */
  private String realmName;
  private String domainName;

  /**
   * Read from the MBean by initImportExport and kept for later calls; importData and exportData
   * check the requested format against these lists.
   */
  private String[] importFormats;
  private String[] exportFormats;
  /**
   * Kernel identity used to reach runtime access for the domain name and the admin-server check.
   */
  private static final AuthenticatedSubject kernelId = (AuthenticatedSubject)
		  AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  private synchronized void init() throws MBeanException
  {
    // The check runs under the object lock, so concurrent first callers wait for a single setup
    // and later calls reuse the delegate.
    if (delegate != null) return;

    try {
      DefaultAuthenticatorMBean atnMBean =
        (DefaultAuthenticatorMBean)getProxy();

      RealmMBean realm = atnMBean.getRealm();

      realmName = realm.getName();

      domainName = ManagementService.getRuntimeAccess(kernelId).getDomainName();

      ProviderUtils.loadLDIFAuthenticatorTemplate(domainName, realm);

      // For example, on a managed server isAdminServer returns false, so the delegate is built
      // with useMaster false; only the admin server passes true.
      boolean useMaster = true;
      if (!ManagementService.getRuntimeAccess(kernelId).isAdminServer()) {
        useMaster=false;
      }

      delegate = new EmbeddedLDAPAtnDelegate(atnMBean, atnMBean, 
    		  realmName, domainName, useMaster);

	  // The account delegate always gets false rather than useMaster, and is tagged as called from
	  // the MBean rather than from the authenticator.
	  accountDelegate = EmbeddedLdapAccountDelegateImpl.createAccountDelegate(
		  atnMBean, atnMBean, realmName, domainName, false, 
		  delegate, LdapAccountDelegate.AtnDelegateCaller.MBean);
      
      // create runs last, so an exception from it also reaches the catch below, after both
      // delegates were constructed.
      delegate.create();

    } catch (Exception ex) {
      // Any failure during setup reaches the MBean caller as MBeanException with the
      // constructor-failed message; the delegate and realm name are dropped, so the next call
      // sets up again.
      delegate = null;
      realmName = null;
      throw new MBeanException(ex,
         SecurityLogger.getDefAtnConstructorFailed(ex.toString()));
    }
  }

  /**
   * Only hands the model MBean to the base class. No LDAP work happens until the first operation
   * calls init or initImportExport.
   */
  public DefaultAuthenticatorImpl(ModelMBean base) throws MBeanException
  {
    super(base);
  }

  // User Cursor methods

  public boolean haveCurrent(String cursor)
    throws MBeanException, InvalidCursorException
  {
    // Every delegate-backed operation starts with init, so whichever call comes first pays the
    // setup cost and receives any MBeanException from it.
    init();
    return delegate.haveCurrent(cursor);
  }

  public void advance(String cursor)
    throws MBeanException, InvalidCursorException
  {
    init();
    delegate.advance(cursor);
  }

  public void close(String cursor)
    throws MBeanException, InvalidCursorException
  {
    init();
    delegate.close(cursor);
  }

  public String getCurrentName(String cursor)
    throws MBeanException, InvalidCursorException
  {
    init();
    return delegate.getCurrentName(cursor);
  }

  // Member methods

  public void setUserDescription(String name, String description)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    // The boolean selects the entry kind: true for a user and false for a group, as in the
    // matching getUserDescription and getGroupDescription calls.
    delegate.setDescription(name, description, true);
  }

  public void setGroupDescription(String name, String description)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    delegate.setDescription(name, description, false);
  }

  public String getUserDescription(String name)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    return delegate.getDescription(name, true);
  }

  public String getGroupDescription(String name)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    return delegate.getDescription(name, false);
  }

  // Group lookup methods

  public String listGroupMembers(String groupName, String memberUserOrGroupNameWildcard, int maximumToReturn)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    return delegate.listGroupMembers(
                      groupName, memberUserOrGroupNameWildcard, maximumToReturn);
  }

  public String listGroups(String groupNameWildcard, int maximumToReturn)
    throws MBeanException, InvalidParameterException
  {
    init();
    return delegate.listGroups(groupNameWildcard, maximumToReturn);
  }

  public boolean groupExists(String groupName)
    throws MBeanException, InvalidParameterException
  {
    init();
    return delegate.groupExists(groupName);
  }

  public boolean isMember(String parentGroupName, String memberUserOrGroupName, boolean recursive)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    return delegate.isMember(parentGroupName, memberUserOrGroupName, recursive);
  }

  // Group Modification methods

  public void createGroup(String groupName, String description)
    throws MBeanException, AlreadyExistsException, InvalidParameterException
  {
    init();
    delegate.createGroup(groupName, description);
  }

  public void addMemberToGroup(String groupName, String memberUserOrGroupName)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    delegate.addMemberToGroup(groupName, memberUserOrGroupName);
  }

  public void removeMemberFromGroup(String groupName, String memberUserOrGroupName)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    delegate.removeMemberFromGroup(groupName, memberUserOrGroupName);
  }

  public void removeGroup(String userOrGroupName)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    delegate.removeGroup(userOrGroupName);
  }

  // User methods

  public String listMemberGroups(String userOrGroupName)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    return delegate.listMemberGroups(userOrGroupName, true);
  }

  public String listUsers(String userNameWildcard, int maximumToReturn)
    throws MBeanException, InvalidParameterException
  {
    init();
    return delegate.listUsers(userNameWildcard, maximumToReturn);
  }

  public boolean userExists(String userName)
    throws MBeanException, InvalidParameterException
  {
    init();
    return delegate.userExists(userName);
  }

  public void createUser(String userName, String password, String description)
    throws MBeanException, AlreadyExistsException, InvalidParameterException
  {
    init();
    delegate.createUser(userName, password, description);
  }

  public void changeUserPassword(String userName, String oldPassword, String newPassword) 
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();     
    // the old password must authenticate before the change is made
    if (delegate.authenticate(userName, oldPassword) != null) {
      delegate.changeUserPassword(userName, oldPassword, newPassword);
    } else {
      // A null result from authenticate means the old password was not accepted. The caller gets
      // InvalidParameterException and the password is left unchanged.
      throw new InvalidParameterException(
	       	SecurityLogger.getValidationOldPwFailed());
    }
  }

  public void resetUserPassword(String userName, String newPassword)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    // Unlike changeUserPassword, a reset checks no old password before passing the new one to the
    // delegate.
    delegate.resetUserPassword(userName, newPassword);
  }

  public void removeUser(String userName)
    throws MBeanException, NotFoundException, InvalidParameterException
  {
    init();
    delegate.removeUser(userName);
  }

/**
   * Get Import and Export data format information info.
   *
   * @throws <code>MBeanException</code> if there is an error.
   */
  private synchronized void initImportExport() throws MBeanException
  {
    // Returns early only when both lists are cached. If either is null, the formats are read from
    // the MBean again.
    if (importFormats != null && exportFormats != null) return;

    try {
      DefaultAuthenticatorMBean atnMBean = (DefaultAuthenticatorMBean)getProxy();

      // realmName is null when init has not reached its realm lookup, or a setup failed. The realm
      // and domain names and the LDIF template are then loaded here instead.
      if (realmName == null)
      {

        // Repeats init's realm, domain and template steps without building a delegate.
        RealmMBean realm = atnMBean.getRealm();
        realmName = realm.getName();
        domainName = ManagementService.getRuntimeAccess(kernelId).getDomainName();
        ProviderUtils.loadLDIFAuthenticatorTemplate(domainName, realm);
      }
      importFormats = atnMBean.getSupportedImportFormats();
      exportFormats = atnMBean.getSupportedExportFormats();
    } catch (Exception ex) {
     // Any failure here leaves exportFormats null, because it is assigned last, so the next import
     // or export runs this whole method again. Clearing realmName also makes that retry reload the
     // realm and template.
     realmName = null;
     throw new MBeanException(ex, 
       SecurityLogger.getDefAtnConstructorFailed(ex.toString()));
    }
  }

  // Import Export methods
  public void importData(String format, 
          String filename, 
          Properties constraints)
    throws MBeanException, 
           InvalidParameterException, 
	   ErrorCollectionException
  {
    initImportExport();
    // Checks the requested format against the cached import list, under the label "Authenticator",
    // before the import runs.
    ProviderUtils.checkImportExportDataFormat("Authenticator", format, importFormats);
    // The import goes through the LDIF utilities using only the domain and realm names, not the
    // delegate, so init need not have run.
    ProviderUtils.importAuthenticatorLDIFT(filename, constraints, 
                          domainName, realmName);
  }

  public void exportData(String format, 
           String filename, 
           Properties constraints)
    throws MBeanException,
	   InvalidParameterException, 
	   ErrorCollectionException
	   
  {
    initImportExport();
    ProviderUtils.checkImportExportDataFormat("Authenticator", format, exportFormats);
    // Like import, the export is driven only by the domain and realm names and never touches the
    // delegate.
    ProviderUtils.exportAuthenticatorLDIFT(filename, constraints, 
                          domainName, realmName);
  }
  
  public String[] listAllUsersInGroup(String groupName, String userWildcard, int maximumToReturn)
     throws MBeanException, InvalidParameterException, NotFoundException
     {
       init();
       // Returns an array from the delegate, whereas listGroupMembers and listUsers return a
       // single String.
       return delegate.listAllUsersInGroup(
                         groupName, userWildcard, maximumToReturn);
     }
  
   /**
    * Each attribute method runs init and then forwards to the delegate, which defines the
    * supported names, types and values.
    */
   public String[] getSupportedUserAttributeNames() throws MBeanException {
    init();
    return this.delegate.getSupportedUserAttributeNames();
  }
	 
  public boolean isUserAttributeNameSupported(String userAttributeName) 
	 throws MBeanException, InvalidParameterException {
    init();
	return this.delegate.isUserAttributeNameSupported(userAttributeName); 
  }
	 
  public OpenType getSupportedUserAttributeType(String userAttributeName) 
	 throws MBeanException, InvalidParameterException {
    init();
	return this.delegate.getSupportedUserAttributeType(userAttributeName); 
  }
	 
  public Object getUserAttributeValue(String userName, String userAttributeName) throws MBeanException, NotFoundException, InvalidParameterException {
    init();
    return this.delegate.getUserAttributeValue(userName, userAttributeName);
  }
	 
  public void setUserAttributeValue(String userName, String userAttributeName, Object newValue) throws MBeanException, NotFoundException, InvalidParameterException {
    init();
    this.delegate.setUserAttributeValue(userName, userAttributeName, newValue);
  }	
}
