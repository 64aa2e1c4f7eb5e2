/*
 * Management MBean for the LDAP authenticator: on first use it builds an LDAPAtnDelegate from its
 * MBean proxy, and each operation then forwards to that delegate, covering cursor navigation, user
 * and group lookups and listings, membership checks and password changes. Each public method calls
 * init first, so the delegate is created lazily and only once.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;

import javax.management.MBeanException;
import javax.management.modelmbean.ModelMBean;

import weblogic.management.security.authentication.AuthenticatorImpl;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.utils.LdapAccountDelegate;

public class LDAPAuthenticatorImpl extends AuthenticatorImpl
{
	/**
	 * Null until the first call to init; never reset afterwards.
	 */
	private LDAPAtnDelegate delegate = null;

	public LDAPAuthenticatorImpl(ModelMBean base) throws MBeanException
	{
		super(base);
	}

	/**
	 * Synchronized with an early return, so concurrent first calls build only one delegate and one
	 * account delegate.
	 */
	private synchronized void init() throws MBeanException
	{	
		if (delegate != null ) return;
		try
		{
			LDAPAuthenticatorMBean atnMBean = (LDAPAuthenticatorMBean)getProxy();
			delegate = new LDAPAtnDelegate(atnMBean);				
            LdapAccountDelegateImpl.createAccountDelegate(atnMBean, delegate, LdapAccountDelegate.AtnDelegateCaller.MBean);
		}
		catch(Exception ex)
		{
			// Any failure while building the delegates is wrapped in an MBeanException with a
			// message from SecurityLogger.
			throw new MBeanException(ex, SecurityLogger.getDefAuthImplConstrFailed(ex.toString()));
		}
	}

	
	/**
	 * Cursor methods take a cursor name and pass it through to the delegate's cursor operations.
	 */
	public boolean haveCurrent(String cursor) throws MBeanException, InvalidCursorException
	{
		init();
		return delegate.haveCurrent(cursor);
	}

	public void advance(String cursor) throws MBeanException, InvalidCursorException
	{
		init();
		delegate.advance(cursor);
	}

	public void close(String cursor) throws MBeanException, InvalidCursorException
	{
		init();
		delegate.close(cursor);
	}

	public String getCurrentName(String cursor) throws MBeanException, InvalidCursorException
	{
		init();
		return delegate.getCurrentName(cursor);
	}

	public String getCurrentDNName(String cursor) throws MBeanException, InvalidCursorException
	{
		init();
		return delegate.getCurrentDNName(cursor);
	}

	/**
	 * The boolean asks the delegate for a user description (true) or a group description (false).
	 */
	public String getUserDescription(String name) throws MBeanException, NotFoundException, InvalidParameterException
	{
		init();
		return delegate.getDescription(name,true);
	}

	public String getGroupDescription(String name) throws MBeanException, NotFoundException, InvalidParameterException
	{
		init();
		return delegate.getDescription(name,false);
	}

	public String listGroupMembers(String groupName,String memberUserOrGroupNameWildcard,int maximumToReturn) throws MBeanException, NotFoundException, InvalidParameterException
	{
		init();
		return delegate.listGroupMembers(groupName, memberUserOrGroupNameWildcard, maximumToReturn);
	}

	public String listGroups(String groupNameWildcard, int maximumToReturn) throws MBeanException, InvalidParameterException
	{
		init();
		return delegate.listGroups(groupNameWildcard, maximumToReturn);
	}
	
	public boolean groupExists(String groupName)throws MBeanException, InvalidParameterException
	{
		init();
		return delegate.groupExists(groupName);
	}

	public boolean isMember(String parentGroupName,String memberUserOrGroupName,boolean recursive) throws MBeanException, NotFoundException, InvalidParameterException
	{
		init();
		return delegate.isMember(parentGroupName, memberUserOrGroupName, recursive);
	}

	public String listMemberGroups(String userOrGroupName) throws MBeanException, NotFoundException, InvalidParameterException
	{
		init();
		return delegate.listMemberGroups(userOrGroupName,true);
	}

	public String listUsers(String userNameWildcard, int maximumToReturn) throws MBeanException, InvalidParameterException
	{
		init();
		return delegate.listUsers(userNameWildcard, maximumToReturn);
	}
	
	public boolean userExists(String userName)throws MBeanException, InvalidParameterException
	{
		init();
		return delegate.userExists(userName);
	}


	/**
	 * Checks existence first so an unknown user gets NotFoundException instead of a failed
	 * authentication; the old password must then authenticate (a non-null result) before the
	 * change, otherwise InvalidParameterException is thrown.
	 */
	public void changeUserPassword(String userName,String oldPassword,String newPassword) throws MBeanException,NotFoundException,InvalidParameterException
	{
		init();
                if(!delegate.userExists(userName)){
                    throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
                }
		if (delegate.authenticate(userName, oldPassword) != null) {
			delegate.changeUserPassword(userName, oldPassword, newPassword);
		} else {
			throw new InvalidParameterException(SecurityLogger.getValidationOldPasswordFailed());
		}
	}
    
	/**
	 * Unlike changeUserPassword, no old password is checked here.
	 */
	public void resetUserPassword(String userName, String newPassword)
	throws MBeanException,NotFoundException,InvalidParameterException
	{
		init();
		delegate.resetUserPassword(userName, newPassword);
	}

        /**
         * Also calls init, so the logger comes from the lazily created delegate.
         */
        protected LoggerSpi getATNServiceLogger()
            throws MBeanException{
            init();
            return delegate.getATNServiceLogger();
        }

}
