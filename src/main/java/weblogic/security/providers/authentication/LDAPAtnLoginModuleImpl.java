/*
 * Authenticates a user against LDAP, or for identity assertion checks only the asserted name, as a
 * JAAS login module; all directory work goes through the LDAPAtnDelegate passed in the options.
 * initialize stores the subject, handler and options and picks the logger. login gets the name,
 * and the password when not asserting. It resolves the final username, gathers group principals
 * into principalsForSubject through addGroups, then addAllGroups, then one of the recursive
 * searches, which call getMemberGroups. It then builds the user principal. commit copies this
 * state into the Subject, abort takes it back out, and logout resets the fields. Failures become
 * LoginExceptions through throwException, while connection-type LDAP failures become
 * LoginServerUnavailableException.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.ProvidersLogger;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.utils.UsernameUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import netscape.ldap.LDAPException;

import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.auth.callback.ContextHandlerCallback;
import weblogic.security.principal.PrincipalFactory;
import weblogic.security.principal.WLSPrincipal;
import weblogic.security.providers.utils.Utils;
import weblogic.security.service.ContextHandler;
import weblogic.security.spi.WLSGroup;
import weblogic.security.utils.AccountUtil;

public final class LDAPAtnLoginModuleImpl implements LoginModule {

	private Subject subject = null;
	private CallbackHandler callbackHandler = null;
	private Map sharedState = null;
	private Map options = null;
	/**
	 * True only when the "IdentityAssertion" option equals "true", ignoring case; login then asks
	 * for a name alone, with no password.
	 */
	private boolean isIdentityAssertion = false;
	/**
	 * Read by throwException: when true, every LoginException thrown by login carries the
	 * underlying exception as its cause.
	 */
	private boolean propagateCauseForLoginException = false;
	/**
	 * Static, so it is shared by all instances; each initialize overwrites it with the
	 * identity-assertion or authentication logger of its own delegate.
	 */
	private static LoggerSpi log = null;

	/**
	 * Looked up in the options under the fully qualified name of LDAPAtnDelegate; login and the
	 * group searches use it for every LDAP operation.
	 */
	private LDAPAtnDelegate delegate = null;

	/**
	 * Set by login only after authentication and group collection both finish; abort uses it with
	 * commitSucceeded to choose how much to undo.
	 */
	private boolean succeeded = false;
	private boolean commitSucceeded = false;

	/**
	 * Two separate principals are built for the same user: this one goes into the principal set
	 * and the other into the private credentials, so abort can remove each from its own set.
	 */
	private WLSPrincipal principal = null;
	private WLSPrincipal principalforPrivateSet = null;

	/**
	 * Set by commit once the groups are in the Subject; abort removes groups only while it is
	 * true.
	 */
	private boolean principalsInSubject = false;
	/**
	 * Filled by login with group principals; it holds duplicates unless the delegate ignores
	 * duplicate membership, and it is set to null after logout or a failed commit.
	 */
	private Vector principalsForSubject = new Vector();
	
	/**
	 * Accounts of the user plus the accounts of each collected group, appended without removing
	 * duplicates; it stays null unless account search is enabled.
	 */
	private List<WLSGroup> userAccountList = null;
	
	/**
	 * Evaluated once when the class loads, so changing the setting later has no effect on this
	 * class.
	 */
	private static final boolean DUMP_CTX = Utils.logContextHandlerEnabled();
	
	/**
	 * Name of a virtual group that commit adds whenever the user has at least one account.
	 */
	public static final String ACCOUNT_ADMIN_V="AccountAdministrators_virtual";

	/**
	 * Initialize this LoginModule.  See JAAS API for more info.
	 */
	public void initialize(Subject subject,
			       CallbackHandler callbackHandler,
			       Map sharedState,
			       Map options) {
	    this.subject = subject;
	    this.callbackHandler = callbackHandler;
	    this.sharedState = sharedState;
	    this.options = options;
	    isIdentityAssertion =
                "true".equalsIgnoreCase((String)options.get(
	                "IdentityAssertion"));
	    // The logger comes from the delegate, so log stays null when there are no options; that is
	    // why later debug calls check it for null first.
	    if (this.options != null) {
			delegate = (LDAPAtnDelegate) 
							this.options.get(LDAPAtnDelegate.class.getName());
			if (isIdentityAssertion) {
					log = delegate.getIAServiceLogger();
			} else {
					log = delegate.getATNServiceLogger();
			}
	    }
	    propagateCauseForLoginException =
			"true".equalsIgnoreCase((String)options.get(
				"PropagateCauseForLoginException"));
	    
	    // if DUMP_CTX is supported
	    if (DUMP_CTX ) {
	        // Requests the ContextHandler only to dump it to the log; any failure is logged and
	        // ignored, so initialize itself never fails on this path.
	        Callback[] cbs = new Callback[]{
	                new ContextHandlerCallback()
	                };
	        try {
	            callbackHandler.handle(cbs);
	            ContextHandler contextHandler = ((ContextHandlerCallback)cbs[0]).getContextHandler();
	            Utils.logContextHandler("LDAPAtnLoginModuleImpl, IA=" + isIdentityAssertion,
	                    log, contextHandler);
	        } catch (Exception e) {
	        	// log and ignore
	        	ProvidersLogger.logCannotGetCallbackHandler(log, "LDAPAtnLoginModuleImpl", e.toString());
	        }
	    }
	    if (log != null && log.isDebugEnabled()) {
	    	log.debug("LDAP ATN LoginModule initialized");
	    }
    }

    /**
	 * Authenticate the user and retrieve group memberships.
	 */
	public boolean login() throws LoginException {
	    if (log != null && log.isDebugEnabled()) {
	    	log.debug("LDAP Atn Login");
	    }

	    // Without a handler there is no way to obtain the name, so login fails at once.
	    if (callbackHandler == null) {
	    
	      throw new LoginException(
		SecurityLogger.getNoCallbackHdlrSpecified());
	    }
      
    if ( delegate == null ) {
      throw new LoginException(
      	SecurityLogger.getNoDelegateSpecified());
    }
    
	    // Create the callbacks for name and password
	    Callback[] callbacks;
	    // Identity assertion uses a single NameCallback at index 0; otherwise index 1 holds the
	    // PasswordCallback that the code below reads.
	    if (isIdentityAssertion) {
	     callbacks = new Callback[1];
    } else {
     callbacks = new Callback[2];
     callbacks[1] = new PasswordCallback("password: ", false);
	    }
	    callbacks[0] = new NameCallback("username: ");

	    String username = null;
	    try {
		    callbackHandler.handle(callbacks);

		    // get username and password
		    username = ((NameCallback)callbacks[0]).getName();
		    // A null name is rejected, but an empty name is allowed; in the identity-assertion
		    // path it skips the existence check and produces no user principal.
		    if (username == null) {
		      throw new LoginException(
			SecurityLogger.getUsernameNotSupplied());
		    }
		    	if (log != null && log.isDebugEnabled()) {
				  log.debug("LDAP Atn Login username: " + username);
	   	}
		
		if (isIdentityAssertion) {
			try {
				// If the option is off, the asserted name must exist unless it is empty. If it is
				// on, the name is replaced by the value of the user name attribute, and a null
				// value denies the login.
				if (!delegate.getUseRetrievedUserNameAsPrincipal()) {
					if (!username.equals("") && !delegate.userExists(username))
						throw new LoginException(SecurityLogger.getUserDoesNotExist(
										UsernameUtils.getTruncatedUsername(username)));
				} else {
					String userNameAttField = delegate.getUserNameAttrField(username);
					if (userNameAttField == null) 
						throw new FailedLoginException(SecurityLogger.getUserDenied(
											UsernameUtils.getTruncatedUsername(username)));
					username = userNameAttField;
				}
			} catch (InvalidParameterException e) {
				throw new LoginException(SecurityLogger.getUserDoesNotExist(
										UsernameUtils.getTruncatedUsername(username)));
			} catch (LDAPAtnDelegateException lde) {
				// This nested handler catches delegate failures from the assertion checks before
				// the outer catch can, so they get the same unavailable-server check and are
				// turned into a FailedLoginException.
				if (log.isDebugEnabled()) {
					lde.printStackTrace();
				}
				handleLDAPAtnDelegateException(lde);
			  	throwException(new FailedLoginException(SecurityLogger.getAuthFailedLDAP(
									UsernameUtils.getTruncatedUsername(username), 
									"" + lde)), lde.getNested());
			}
		} else {
		   // get password
		   char[] password = ((PasswordCallback)callbacks[1]).getPassword();
		   // A null or zero-length password is refused before the delegate is asked to
		   // authenticate.
		   if (password == null || password.length == 0) {
		       throw new LoginException(
		       SecurityLogger.getPasswordNotSupplied());
		   }
		   // The password is copied into a String first, so clearing the callback's array
		   // afterwards does not affect the authenticate call.
		   String passwd = new String(password);
		   // clear password in PasswordCallback
		   ((PasswordCallback)callbacks[1]).clearPassword();

		   // if username and password are ok, authentication is passed
		   String result = delegate.authenticate(username, passwd);
         
		    if (result == null) {
              throw new FailedLoginException(SecurityLogger.getUserDenied(
                  UsernameUtils.getTruncatedUsername(username)));
                  } else {
                    username = result;
                  }
		}
	    } catch (IOException ioe) {
	        if (log != null && log.isDebugEnabled()) {
	          log.debug(ioe.getMessage(), ioe);
				}
	    	// throwException always throws, so control never falls through to the group collection
	    	// after any failure in this block.
	    	throwException(new LoginException(ioe.toString()), ioe);
	    } catch (UnsupportedCallbackException uce) {
	    	throwException(new LoginException(uce.toString() +
		" " + uce.getCallback().toString()), uce);
	    } catch (LDAPAtnDelegateException lde) {
	    	if (log != null && log.isDebugEnabled()) {
					  log.debug(lde.getMessage());
	    	}
	    	handleLDAPAtnDelegateException(lde);
		  	throwException(new FailedLoginException(SecurityLogger.getAuthFailedLDAP(
		  	UsernameUtils.getTruncatedUsername(username), ""+lde)), lde.getNested());
	    } catch (LoginServerUnavailableException luse) {
	    	throw luse;
	    } catch (Exception e) {
	    	if (log != null && log.isDebugEnabled()) {
					  
				 StringWriter sw = new StringWriter(); 
				 e.printStackTrace(new PrintWriter(sw, true));
				 log.debug(sw.toString());
				}
		  	// The cause passed on is e.getCause(), not e itself, so a top-level exception with no
		  	// cause is propagated with a null cause.
		  	throwException(new FailedLoginException(SecurityLogger.getAuthFailedExc(
		  	UsernameUtils.getTruncatedUsername(username),
		  	""+e)), e.getCause());
	    }

	    if (log != null && log.isDebugEnabled()) {
	    	if ( isIdentityAssertion ) {
					log.debug("LDAP Atn Asserted Identity for " + username);
	    	} else {
	    	  log.debug("LDAP Atn Authenticated User " + username);
	    	 }
	    }

        try {
		    // collect the groups
				int groupMembershipSearchingType = delegate.getGroupMembershipSearchingType();
				// Only GROUP_SEARCH_LIMITED selects the depth-limited search; any other searching
				// type uses the search with no depth limit.
				boolean recursionLimited = (groupMembershipSearchingType == LDAPAtnDelegate.GROUP_SEARCH_LIMITED);
	      // The user name is passed as both the user and the start name, with isSearchWithUser
	      // true, so the first level lists the user's own groups.
	      addGroups(username, username, true, recursionLimited, 0);
	      if(AccountUtil.enableAccountSearch()){
	    	  userAccountList = delegate.getAccountDelegate().getUserAccountList(username);
	    	  // This loop runs after addGroups, so each group found at every nesting depth
	    	  // contributes its accounts to the list.
	    	  for (Object grp :  principalsForSubject) {
	    		  String groupname= ((WLSGroup)grp).getName();
	    		  List<WLSGroup> gAccountList=delegate.getAccountDelegate().getGroupAccountList(groupname);
	    		  userAccountList.addAll(gAccountList); //group member accounts
	    	  }
	      } 
        } catch (NotFoundException e) {
        	if (log != null && log.isDebugEnabled()) {
						  log.debug(e.getMessage());
					}
	      throwException(new FailedLoginException(SecurityLogger.getAuthFailedNotFnd(
	                      UsernameUtils.getTruncatedUsername(username),
	                      ""+e)), e.getNested());
	    } catch (InvalidCursorException e) {
        	if (log != null && log.isDebugEnabled()) {
					  log.debug(e.getMessage());
					}
			throwException(new FailedLoginException(
							SecurityLogger.getAuthFailedGroupsExc(
							UsernameUtils.getTruncatedUsername(username),
			        ""+e)), e.getNested());
	     } catch (InvalidParameterException e) {
        	if (log != null && log.isDebugEnabled()) {
					  log.debug(e.getMessage());
					}
			throwException(new FailedLoginException(SecurityLogger.getAuthFailedGroupsExc(
							UsernameUtils.getTruncatedUsername(username),
			        ""+e)), e.getNested());
	    } catch (LDAPAtnDelegateException lde) {
				if (log != null && log.isDebugEnabled()) {
					 log.debug(lde.getMessage());
				}
				handleLDAPAtnDelegateException(lde);
				throwException(new FailedLoginException(SecurityLogger.getAuthFailedGroupsExc(
				        UsernameUtils.getTruncatedUsername(username),
				        ""+lde)), lde.getNested());
        } catch (Exception e) {
	    	if (log != null && log.isDebugEnabled()) {
	    		  
					  StringWriter sw = new StringWriter(); 
					  e.printStackTrace(new PrintWriter(sw, true));
					  log.debug(sw.toString());
				}
			throwException(new FailedLoginException(SecurityLogger.getAuthFailedGroupsExc(
							UsernameUtils.getTruncatedUsername(username),
			        ""+e)), e.getCause());
	    }

	    // authentication has succeeded
	    succeeded = true;

	    // create the principal for the user
		if (! username.equals("")) {
			String dn = delegate.getDNForUser(username);
			// The DN is looked up first because the GUID attribute is read from that entry.
			String guid = delegate.getGuidAttrValue(dn, username, true);
			principal = PrincipalFactory.getInstance().
				createWLSUser(username, guid, dn);
			principalforPrivateSet =  PrincipalFactory.getInstance().
				createWLSUser(username, guid, dn);
		} else {
		    principal = null;
		    principalforPrivateSet = null;
		}

	    if (log != null && log.isDebugEnabled()) {
		log.debug("login succeeded for username " + username);
	    }

	    return succeeded;
	}

    /**
	 * Add Principlas for authentication subject.
	 */
	public boolean commit() throws LoginException {
    if (log != null && log.isDebugEnabled()) {
	    	log.debug("LDAP Atn Commit");
    }
	// When login failed there is nothing to add, so the state is cleared and false tells JAAS to
	// ignore this module.
	if (succeeded) {
	    commitSucceeded = true;

	    // add the principal for this subject if our login succeeded
	    if (principal != null) {
		subject.getPrincipals().add(principal);
	    }

	    if (principalforPrivateSet != null) {
		// Changing the private credential set runs in doPrivileged so that the permission check
		// uses this module's code rather than its callers.
		AccessController.doPrivileged(
		    new java.security.PrivilegedAction() {
			public Object run() {
			    subject.getPrivateCredentials().add(principalforPrivateSet);
			    return null;
			}
		    }
		);
	    }
	    
	    if (userAccountList != null){
	    	AccessController.doPrivileged(
	    			new java.security.PrivilegedAction() {
	    				public Object run() {
	    			    // The whole list is stored as one credential object, so abort must remove
	    			    // that same list instance.
	    			    subject.getPrivateCredentials().add(userAccountList);
	    			    return null;
	    			}
	    		}
	    	);
	    }
	    
        // add the groups collected 
		    subject.getPrincipals().addAll(principalsForSubject);
		    // The virtual group is granted only when at least one account was found; an empty list
		    // gets no group.
		    if(userAccountList != null && !userAccountList.isEmpty()){
		    WLSPrincipal virt_accountAdmin=PrincipalFactory.getInstance().createWLSGroup(ACCOUNT_ADMIN_V);
		     subject.getPrincipals().add(virt_accountAdmin);
		     if (log != null && log.isDebugEnabled()) {
		 	    	log.debug("LDAP Atn Added virtual account administrators group " + ACCOUNT_ADMIN_V);
		     }
		    }

	    if (log != null && log.isDebugEnabled()) {
		log.debug("LDAP Atn Principals Added");
	    }
	    // Marks that groups are in the Subject, so a later abort knows to remove them.
	    principalsInSubject = true;

	    return true;
	} else {
	    // authentication failed, clean out state
	    principal = null;
	    principalforPrivateSet = null;
	    principalsForSubject = null;
	    userAccountList = null;
	    return false;
	}
    }

    /**
	 * Remove Principlas for authentication subject.
	 * Called in case of authentication failure or another LoginModule
	 * failed the whole authetnication process.
	 */
    public boolean abort() throws LoginException {
    	  if (log != null && log.isDebugEnabled()) {
    	    log.debug("LDAP Atn Abort");
    	  }

	    // remove the remembered principals
	    if (principalsInSubject == true) {
		// Only the groups, with the virtual account administrators group, are removed here. The user
		// principal and credentials are removed below, and only when this module's commit succeeded.
		subject.getPrincipals().removeAll(
		    principalsForSubject);
		if (userAccountList != null && !userAccountList.isEmpty()) {
		    // A new principal with the same name is built here, so this removal works only if it
		    // compares equal to the one commit added.
		    subject.getPrincipals().remove(PrincipalFactory.getInstance().createWLSGroup(ACCOUNT_ADMIN_V));
		}
		if (log != null && log.isDebugEnabled()) {
		    log.debug("LDAP Atn principals Removed");
		}
	    principalsInSubject = false;
	    }

	    // Three cases follow. If login failed there is nothing to undo. If login passed but commit
	    // never ran, only the fields are cleared. If both passed, the user principal, credential
	    // and account list are removed, and logout then resets the rest.
	    if (!succeeded) {
        	return false;
	    } else if (succeeded && !commitSucceeded) {
		// login succeeded but overall authentication failed
		succeeded = false;
		principal = null;
		principalforPrivateSet = null;
		principalsForSubject = null;
		userAccountList = null;
	    } else {
		// overall authentication succeeded and commit succeeded,
		// but someone else's commit failed
		if (principal != null) {
		    subject.getPrincipals().remove(principal);
		}
		if (principalforPrivateSet!=null ) {
		    AccessController.doPrivileged(
			new java.security.PrivilegedAction() {
			    public Object run() {
				subject.getPrivateCredentials().
				    remove(principalforPrivateSet);
				return null;
			    }
			}
		    );
		}
		if (userAccountList != null) {
		AccessController.doPrivileged(
			new java.security.PrivilegedAction() {
			    public Object run() {
				subject.getPrivateCredentials().remove(userAccountList);
				return null;
			    }
			}
		    );
		}
		if (log != null && log.isDebugEnabled()) {
		    log.debug("LDAP Atn principal Removed");
		}

        // logout also resets succeeded and commitSucceeded, so a repeated abort only takes the
        // first branch.
        logout();
	    }
	    return true;

    }


    /**
     * Remove the subject.
     */
    public boolean logout() throws LoginException {

	if (log != null && log.isDebugEnabled()) {
	    log.debug("LDAP Atn Logout");
	}
	// Only fields are reset; nothing is removed from the Subject here.
	succeeded = false;
	commitSucceeded = false;
	principal = null;
	principalforPrivateSet = null;
	principalsForSubject = null;
	userAccountList = null;

	return true;
    }

    /**
     * Obtain the LDAP group memberships for the user principal.
     * @param username username for which the groups are obtained
     */
    private void addGroups(String    username,
						   String    userOrGroupName,
						   boolean   isSearchWithUser,
						   boolean   isRecursionLimited,
						   int			 level)
			throws NotFoundException,
						 InvalidCursorException,
						 InvalidParameterException {
			// Results always go into principalsForSubject, the vector that commit later adds to
			// the Subject.
			addAllGroups(principalsForSubject, username, userOrGroupName, 
					isSearchWithUser, isRecursionLimited, level);
    }

    /**
     * Obtain the Member Groups for a given user matched or group
     * 
     * @param userOrGroupName:  the to be searched name, it could be the name of user
     *                          or the name of group
     *@param isSearchWithUser:   indicate the search is for user or group
     */
    private Vector getMemberGroups(String userOrGroupName, boolean isSearchWithUser) 
    		throws NotFoundException, InvalidCursorException, InvalidParameterException { 
    	Vector memberGroups = new Vector();
    	List groupsAtThisLevel = null;
			// A user's groups come back as a list of names in one call; a group's parent groups
			// are read through a cursor, and each one is cached as it is read.
			if (isSearchWithUser) {
				groupsAtThisLevel = delegate.listUserMemberGroups(userOrGroupName);
			} else {
				groupsAtThisLevel = new ArrayList();
				String cursor=delegate.listMemberGroups(userOrGroupName, isSearchWithUser);
		    try {
		    	while (delegate.haveCurrent(cursor)) {
		    	  groupsAtThisLevel.add(
		    	  		delegate.getCurrentName(cursor));
		    	  delegate.cacheGroup(cursor);
		    	  delegate.advance(cursor);
		      }
		    } finally {
		    	// The cursor is closed in finally, so a failure while walking it does not leave it
		    	// open.
		    	delegate.close(cursor);
		    }
			}
			
			String gdn = null;
			// The parent group's own DN is needed only for group searches, to detect a group that
			// lists itself as its own member.
			if (!isSearchWithUser) {
				gdn = delegate.getDNForGroup(userOrGroupName);
			}
			
			Iterator i = groupsAtThisLevel.iterator();
			while (i.hasNext()) {
				String groupName = (String)i.next();	
				String dn = delegate.getDNForGroup(groupName);
				
				String guid = delegate.getGuidAttrValue(dn, groupName, false);
				
				// A group named as its own member is skipped; for example, if group A lists A,
				// then A is not added or searched again, which stops that loop.
				if (gdn != null && gdn.equals(dn)) {
					if (log != null && log.isDebugEnabled()) {
						log.debug("Group of " + dn + " contains itself");
					}
					continue;
				}
				
		    WLSPrincipal g = PrincipalFactory.
		    	getInstance().createWLSGroup(groupName, guid, dn);
		    memberGroups.add(g);
			} 	
    	return memberGroups;
    }
    
    /**
     * Loop up the member groups recursively for a given group
     * 
     * @param groups:          the to be returned group vector
     * @param userOrGroupName: the searched name, could be user or group
     * @param isSearchWithUser:the flag for the searching name is for user
     * @param cacheEnable:     the flag indicate enable caching or not
     * @param level:           the recursion level
     */
    private void searchGroupLimited(Vector groups, String userOrGroupName, 
    		boolean isSearchWithUser, boolean cacheEnable, int level) 
    		throws NotFoundException, InvalidCursorException, InvalidParameterException {
    	  
    	Vector memberGroups = null;
    	// The membership cache is used only for group searches, never for the user's direct
    	// groups; a cache miss is searched and then stored.
    	if (!isSearchWithUser && cacheEnable) {
				if (cacheEnable) {
		        memberGroups = delegate.getGroupMembershipFromCache(userOrGroupName);
		        if (memberGroups == null) {
	          	memberGroups = getMemberGroups(userOrGroupName, isSearchWithUser);
	          	delegate.addGroupMembershipToCache(userOrGroupName, memberGroups);
		        }
				}
			} else {
				memberGroups = getMemberGroups(userOrGroupName, isSearchWithUser);
			}
			
			Iterator iter = memberGroups.iterator();
			while (iter.hasNext()) {
				WLSPrincipal g = (WLSPrincipal)iter.next();
				String groupName = g.getName();
				boolean ignoreDuplicateMembers = delegate.getIgnoreDuplicateMembership();
				// When duplicate membership is ignored, a group already collected is skipped along
				// with its subtree. Otherwise it is added again and searched again.
				if ((ignoreDuplicateMembers) && (groups.indexOf(g) != -1)) {
					// The Group principal being added is already a member.
					SecurityLogger.logDuplicateMembershipDetected(
					 log, userOrGroupName, groupName);
					continue;
				} else {
					groups.add(g);
				}
			    
			  // A call at level L adds one hop of groups and recurses only while L is below the
			  // maximum. With a maximum of 2, calls at levels 0, 1 and 2 collect groups up to
			  // three hops from the user, and a maximum of 0 keeps only the direct groups.
			  if (level < delegate.getMaxGroupMembershipSearchLevel()) {
           searchGroupLimited(groups, groupName, false, cacheEnable,level+1);
        }
			} 
    }
    
    
    /**
     * Loop up the member groups recursively for a given group
     * 
     * @param groups:          the to be returned group vector
     * @param userOrGroupName: the searched name, could be user or group
     * @param isSearchWithUser:the flag for the searching name is for user
     * @param cacheEnable:     the flag indicate enable caching or not
     */
    private void searchGroupUnlimited(Vector groups, String userOrGroupName, 
    		boolean isSearchWithUser, 
    		boolean cacheEnable) 
			    throws NotFoundException, InvalidCursorException, InvalidParameterException {
    	  
    	// There is no depth limit: each group's subtree is gathered into its own vector, cached
    	// whole under that group's name, and then appended.
    	Vector memberGroups = getMemberGroups(userOrGroupName, isSearchWithUser);
       	
    	Iterator iter = memberGroups.iterator();
			while (iter.hasNext()) {
				WLSPrincipal g = (WLSPrincipal)iter.next();
				String groupName = g.getName();
				boolean ignoreDuplicateMembers = delegate.getIgnoreDuplicateMembership();
				if ((ignoreDuplicateMembers) && (groups.indexOf(g) != -1)) {
					// The Group principal being added is already a member.
					SecurityLogger.logDuplicateMembershipDetected(
					 log, userOrGroupName, groupName);
					continue;
				} else {
					groups.add(g);
				}
        Vector subGroups = null;
        
        if (cacheEnable) {
            subGroups = delegate.getGroupMembershipFromCache(groupName);
        }
        if (subGroups == null) {
        	subGroups = new Vector();
            searchGroupUnlimited(subGroups, groupName, false, cacheEnable);
            if (cacheEnable) {
                delegate.addGroupMembershipToCache(groupName, subGroups);
            }
        }
        // Subgroups, whether from the cache or freshly searched, are appended without the
        // duplicate check applied above.
        groups.addAll(subGroups);
			}

    }


    private void addAllGroups(Vector groups, 
                              String username,
			                    	String userOrGroupName, 
			                    	boolean isSearchWithUser,
			                    	boolean isRecursionLimited,
			                    	int level)
			        throws NotFoundException, InvalidCursorException, InvalidParameterException {
		  // One-shot lookup applies only to the starting user search; it fills the vector directly
		  // and bypasses recursion and caching.
		  if(isSearchWithUser && delegate.oneShotGroupMembershipLookupEnabled()) {
	    	delegate.oneShotGroupMembershipLookup(userOrGroupName, groups);
	    	return;
	    }
	    
	    boolean cacheEnable = delegate.supportsGroupMembershipCaching();
	    
	    if (isRecursionLimited) {
        // The limited search always starts at level 0 here, whatever level was passed in.
        searchGroupLimited(groups, userOrGroupName, isSearchWithUser, cacheEnable, 0);
      } else {
        searchGroupUnlimited(groups, userOrGroupName, isSearchWithUser, cacheEnable);
      }
    }

    /**
     * Always throws e. The cause is attached only when propagateCauseForLoginException is set, and
     * e is always newly created, so initCause is not rejected.
     */
    private void throwException(LoginException e, Throwable cause)
			throws LoginException {
		if (propagateCauseForLoginException) {
    	e.initCause(cause);
		}
		throw e;
    }
    
    private void handleLDAPAtnDelegateException(LDAPAtnDelegateException lde) throws LoginException {
    	Throwable nestedEx = lde.getNested();
    	// Reflective calls wrap the real error, so it is unwrapped before checking whether it is
    	// an LDAPException.
    	if (nestedEx instanceof java.lang.reflect.InvocationTargetException) {
    		nestedEx = ((java.lang.reflect.InvocationTargetException)nestedEx).getTargetException();
    	}
    	if (nestedEx instanceof netscape.ldap.LDAPException) {
    		LDAPException ldapex = (LDAPException)nestedEx;
    		// Connect errors, a server that is down, and timeouts mean the directory could not be
    		// reached rather than that the user was rejected; every other error returns normally
    		// so the caller throws a FailedLoginException.
    		if (ldapex.getLDAPResultCode() == ldapex.CONNECT_ERROR ||
    		    ldapex.getLDAPResultCode() == ldapex.SERVER_DOWN ||
    		    ldapex.getLDAPResultCode() == ldapex.LDAP_TIMEOUT) { 
    			throw new LoginServerUnavailableException(ldapex.getMessage());
    		}
    	}
		return;
    }
}
