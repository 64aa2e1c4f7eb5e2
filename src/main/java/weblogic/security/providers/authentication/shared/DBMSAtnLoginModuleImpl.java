package weblogic.security.providers.authentication.shared;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.utils.UsernameUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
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

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;
import weblogic.security.spi.WLSGroup;
import weblogic.security.spi.WLSUser;

/**
 *
 * LoginModule that authenticates users against a database.
 *
 * The login phase performs the following tasks:
 * <ul><li>
 * Get the username from the CallbackHandler
 * </li><li>
 * Get the password from the CallbackHandler (not for identity assertion)
 * </li><li>
 * Validate the user name and password against a database
 * table, or verify that an asserted user exists there.
 * </li><li>
 * If the validation is successful, create a user
 * principal from the user name
 * </li><li>
 * Collect the groups the user belongs to.
 * </li>
 * </ul>
 *
 * The plug-in provides support for the following JAAS Subject information:
 * <ul><li>
 * User principal
 * </li><li>
 * Groups that the user belongs to.
 * </li>
 * </ul>
 */

public final class DBMSAtnLoginModuleImpl implements LoginModule {

	private Subject subject = null;
	private CallbackHandler callbackHandler = null;
	private Map sharedState = null;
	private Map options = null;
    private DBMSAuthenticatorDelegate delegate = null;
    private final String DELEGATE = "weblogic.security.providers.authentication.shared.DBMSAuthenticatorDelegate";
	
    private boolean isIdentityAssertion = false;
    private String IDENTITY_ASSERTION  = "IdentityAssertion";
    private String SCOPE  = "scope";
    private String CONNECTION_TIMEOUT = "ConnectionTimeout";

	private boolean initSucceeded = true;
	private boolean loginSucceeded = false;
	private boolean commitSucceeded = false;
	private WLSUser principal = null;
	private Vector groups = null;
	private String username = null;
	private String password = null;
	private Collection IAGroups = null;
    
    private boolean initialized = false;
    private static LoggerSpi LOGGER = null;
    
    /**
     * The logDebug methods are null-safe because LOGGER stays null until some instance has been
     * initialized with a delegate.
     */
    private static final void logDebug(String msg) {
    	if( LOGGER != null && LOGGER.isDebugEnabled()) LOGGER.debug(msg);
    }
    private static final void logDebug(String msg, Throwable th) {
    	if( LOGGER != null && LOGGER.isDebugEnabled()) LOGGER.debug(msg, th);
    }

	/**
	 * Initialize this LoginModule.
	 *
	 * @param subject 	The normally empty subject to populate 
	 * @param callbackHandler 	
	 * @param sharedState	ignored
	 * @param options		The options that control various features of the plugin
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options) {
		logDebug( "Initialize Login Module" );
		
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
		// With no options the module stays uninitialized, and login then throws.
		if( options == null ) 
		{
			logDebug( "No options can't initialize properly" );
			this.initialized = false;
			return;
		}
		
		
		delegate = (DBMSAuthenticatorDelegate) options.get(DELEGATE);
		String val = (String)options.get( IDENTITY_ASSERTION );
		// Only "true", in any letter case, enables identity assertion. A missing option means
		// password authentication.
		this.isIdentityAssertion = "true".equalsIgnoreCase( val );
		logDebug( "Initialize Configuration: " + IDENTITY_ASSERTION + " = " + this.isIdentityAssertion );
		
		if( delegate != null ) {
			// LOGGER is static and is taken from the first delegate seen. It is shared by every
			// instance, and later delegates do not replace it.
			if( LOGGER == null ) LOGGER = delegate.getLogger();
			this.initialized = true;
			logDebug( "Initialize LoginModule successful" );
			return;
		}
		logDebug( "Initialize LoginModule failed, no delegate instance" );
	}
	
	/**
	 * Do the logic of authenticating the user logging in to WebLogic using the provided
	 * CallbackHandler. Place any error messages in the log file.
	 * 
	 *
	 *	@return true to continue.
	 *  @throws LoginException thrown if username validation fails.
	 */
	public boolean login() throws LoginException {

		logDebug( "Login called in DBMS Authentication Provider" );
		
		// initialized is true only when the options supplied a delegate.
		if( this.initialized != true ) {
			throw new LoginException( SecurityLogger.getDBMSLoginModuleNotInitialized() );
		}
		DBMSDatabaseConnectionPool dbPool = null;
		DBMSDatabaseConnection dbConn = null;
		
		boolean valid = true;
		
		if (callbackHandler == null) {
	    throw new LoginException(SecurityLogger.getNoCallbackHdlrSpecified());
		}

		Callback[] callbacks = null;
		// Identity assertion asks only for a name, so callbacks[1] exists only on the password
		// path and is read only there.
		if( isIdentityAssertion ) {
			logDebug( "DBMS Identity assertion" );
			callbacks = new Callback[1];
		} else {
			logDebug( "DBMS authentication" );
			callbacks = new Callback[2];
			callbacks[1] = new PasswordCallback("password: ", false);
		}
	    // index 0 holds the user name.
	    // index 1 holds the password
	    callbacks[0] = new NameCallback("username: ");

	

		try {


			// prompt the user for a user name and password
			callbackHandler.handle(callbacks);
			/*
			 *  attempt to validate the credentials against the implementation specifics.
			 *  If validated, add the Principal and Group information
			 *  to the subject.
			 */
			username = ((NameCallback)callbacks[0]).getName();

			// only performed for Assert Identity
			//
			if( isIdentityAssertion ){
				logDebug( "No groups set by Identity Asserter" );
			}

			if (username == null) {
				// Checked only after the callbacks run, because the handler is what fills in the
				// name.
				throw new LoginException(SecurityLogger.getUsernameNotSupplied());
        	} else {
			logDebug( "Login username: " + username );
		}

			// Obtain a connection pool from the delegate
			
			dbPool = delegate.getDatabaseConnectionPool();
			if( dbPool == null || ! dbPool.isInitialized() ) {
				// must be able to connect to the pool to continue
				String msg = SecurityLogger.getDBMSConnectionPoolNotUsable();
				LOGGER.error(msg);
				throw new LoginException( msg );
			}
			// Get a connection from the pool
			logDebug("getting connection" );
			dbConn = dbPool.checkoutConnection();
			if( dbConn == null ) {
				String msg = SecurityLogger.getDBMSConnectionNotAvailableFromPool();
				LOGGER.error(msg);
				throw new LoginException( msg );
			}
			if( ! dbConn.isInitialized() ) {
				String msg = SecurityLogger.getDBMSConnectionNotUsable();
				LOGGER.error(msg);
				throw new LoginException( msg );
			}	
			// Under identity assertion the database is consulted only when the delegate asks for
			// local verification. A connection is still checked out either way, because the group
			// lookup below may need it.
			if (isIdentityAssertion && delegate.getVerifyUserInLocalStore()) {
				logDebug( "DBMS identity assertion check in db" );
				valid = verifyUserDBMS( username, dbConn );
				if( ! valid ) {
					logDebug( "Failed to verify user" );
					// Exception messages carry the truncated user name, while debug lines log it
					// in full.
					throw new FailedLoginException(SecurityLogger.getUserDoesNotExist(UsernameUtils.getTruncatedUsername(username)));
				}
			} else if (!isIdentityAssertion) {
				
				logDebug( "DBMS authenticate get password" );

				char[] password = ((PasswordCallback)callbacks[1]).getPassword();
		        // A missing or empty password is rejected before any database lookup.
		        if (password == null || password.length == 0) {
					logDebug( "DBMS null password" );
		            throw new LoginException(SecurityLogger.getPasswordNotSupplied());
		        } else {
					// clear out the password from that object as soon as possible
					((PasswordCallback)callbacks[1]).clearPassword();
				}
				
				valid = authenticateDBMS( username, password, dbConn );
				logDebug( "authenticateDBMS returned " + valid );
				// getPassword hands back a copy of the callback's array, and clearPassword above
				// only wipes the callback's own copy. This loop wipes the local copy once the
				// database check is done.
				for(int i=0;i<password.length;i++) password[i] = 0;
				if( ! valid ) {
					logDebug( "Failed to authenticate user: " + username );
					throw new FailedLoginException(SecurityLogger.getUserDenied(UsernameUtils.getTruncatedUsername(username)));
				}
			}
		} catch (IOException ioe) {
			logDebug(SecurityLogger.getDBMSLoginModuleException(), ioe);
			// Every failure path returns the connection before rethrowing. dbPool, and also
			// dbConn, may still be null here if the failure happened before checkout.
			checkinConnection( dbPool, dbConn );
			throw new LoginException(ioe.toString());
		} catch (UnsupportedCallbackException uce) {
			checkinConnection( dbPool, dbConn );
			throw new LoginException(uce.toString() + " " + uce.getCallback().toString());
		} catch (LoginException le) {
			checkinConnection( dbPool, dbConn );
	    	logDebug(SecurityLogger.getDBMSLoginModuleException(), le);
			throw le;
		} catch (Exception e) {
			checkinConnection( dbPool, dbConn );
			String msg = SecurityLogger.getDBMSAuthenticationFailed(UsernameUtils.getTruncatedUsername(username));
	    	logDebug(msg,  e);
			// Any unexpected exception is reported as a failed login rather than a system error.
			throw new FailedLoginException(msg + " " + e);
		} 

		if( isIdentityAssertion ) {
			logDebug( "Identity Asserted for " + username );
		} else {
			logDebug( "Authenticated User " + username );
		}

		/*************************************
		 * Validation successful at this point.
		 * Populate additional Subject fields
		 *************************************
		 */

		groups = new Vector();

		try {
			if(isIdentityAssertion) {
				if( IAGroups != null ) {
					addGroupsFromIA(groups);
				}

				if( delegate.getVerifyUserInLocalStore() ) {
					addGroupsFromDBMS(groups, username, true, dbConn );
				}
			} else {
				addGroupsFromDBMS(groups, username, true, dbConn );
			}
		} catch (LoginException le) {
			checkinConnection( dbPool, dbConn );
			LOGGER.debug("login exception ", le);
			// re-throw to propagate to the login call
			throw le;
		}
		
		// The connection is held through the group lookup because addGroupsFromDBMS reuses it. It
		// is returned only after groups are collected.
		checkinConnection( dbPool, dbConn );
		
		logDebug("Groups Found: " + groups);

		// login succeeded.  Stash the results for use in the commit phase.
		this.loginSucceeded = true;
		// An empty user name still counts as a successful login, but no user principal is created.
		// The groups are still committed.
		if (!username.equals("")) {
			this.principal = new WLSUserImpl(username);
		} else {
			this.principal = null;
		}

		logDebug("Login succeeded for " + username);
		return loginSucceeded;
	}

	private void checkinConnection( DBMSDatabaseConnectionPool dbPool, DBMSDatabaseConnection dbConn )
	{
		if( dbPool != null ) dbPool.checkinConnection( dbConn );
	}

	/**
	 * This method is called if the LoginContext's overall authentication succeeded
	 * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
	 * succeeded).
	 *
	 * If this LoginModule's own authentication attempt succeeded (checked by
	 * retrieving the private state saved by the login method), 
	 * then this method associates the relevant Principals (i.e. user, groups) with the Subject 
	 * located in the LoginModule.  
	 * If this LoginModule's own authentication attempted failed, then this method 
	 * removes/destroys any state that was originally saved.
	 *
	 * @return true to continue.
	 * 
	 */
	public boolean commit() throws LoginException {
		logDebug( "Commit" );
		
		// commitSucceeded is set only when groups is non-null. A successful login always leaves a
		// Vector there, possibly an empty one.
		if (loginSucceeded) {
			// Add a Principal(user) to the Subject
			if (this.principal != null) {
				this.subject.getPrincipals().add(this.principal);
			}
			logDebug( "Commit Principal Added to Subject" );

			// Add all of the identified groups to the Subject
			if (this.groups != null) {
				for (int i=0; i < groups.size(); i++) {
					this.subject.getPrincipals().add((WLSGroup) groups.get(i));
					logDebug( "Commit Groups Added to Subject" );
				}
				commitSucceeded = true;
			}

			logDebug( "Commit Succeeded" );
			return commitSucceeded;
		}
		else {
			// login failed
			// Nothing to commit.  Cleanup any attempted state that was saved.
			this.principal = null;
			this.groups = null;
			this.commitSucceeded = false;
			logDebug( "No Commit Performed" );
			return this.commitSucceeded;
		}
	}


	/**
	 * Indicate if this LoginModule's own authentication attempted failed or succeeded.
	 *
	 * This method is called if the LoginContext's overall authentication failed. 
	 * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
	 * did not succeed).
	 *
	 * If this LoginModule's own authentication attempted succeeded (checked by
	 * retrieving the private state saved by the login and commit methods),
	 * then this method cleans up any state that was originally saved.
	 *
	 * @return false if this LoginModule's own login and/or commit attempts failed, 
	 * true otherwise.
	 * @throws LoginException if the abort fails
	 */
	public boolean abort() throws LoginException {
		logDebug("Abort");
		// Returning false tells the LoginContext that this module has nothing to undo.
		if ( !loginSucceeded) {
			// login did not succeed. nothing to abort
			logDebug( "Login did not succeed" );
			return false;
		}
		else if ( loginSucceeded && !commitSucceeded) {
			// login succeeded but commit failed.  Cleanup attempted state.
			logDebug( "Commit did not succeed" );
			this.principal = null;
			this.groups = null;
			this.loginSucceeded = false;
		}
		else {
			// Login succeeded but another LoginModule failed.
			// We need to cleanup by calling logout().
			logDebug( "Someone else failed to commit" );
			// Login and commit both succeeded, so the principals this module added are removed
			// before its own state is cleared.
			this.subject.getPrincipals().remove(this.principal);
			logDebug( "Abort Principal Removed" );
			if (this.groups != null) {
				for (int i=0; i < this.groups.size(); i++) {
					this.subject.getPrincipals().remove((WLSGroup) groups.get(i));
					logDebug( "Abort Groups Removed" );
				}
			}
			// logout only resets fields; the Subject has already been cleaned above.
			logout();
		}
		logDebug( "Abort Succeeded" );
		return true;
	}

	/**
	 * Clear the state saved by the login and commit phases.
	 *
	 * @return true 
	 */
	public boolean logout() throws LoginException {
		logDebug( "Logout" );
		this.loginSucceeded = false;
		this.commitSucceeded = false;
		this.principal = null;
		this.groups = null;
		this.IAGroups = null;

		logDebug( "Logout Succeeded" );
		return true;
	}


	/**
	 * Query the group database and add the groups the
	 * user belongs to to the given vector.
	 *
	 * @param groups a <code>Vector</code> that receives the group principals.
	 * @param userOrGroupName the name of the user
	 * @param isSearchWithUser true
	 * @exception LoginException when the connection fails.
	 */
	private void addGroupsFromDBMS(Vector groups, String userOrGroupName, boolean isSearchWithUser, DBMSDatabaseConnection dbConn )
		throws LoginException
	{
		
		logDebug( "Retrieving groups from DBMS" );

		Vector resultGroups = new Vector();
		try {
			DBMSRuntimeQuery query = dbConn.getRuntimeQuery();
			if( query == null ) {
				String msg = SecurityLogger.getDBMSUnableToQueryInformation("group");
				LOGGER.error(msg);
				throw new LoginException( msg );
			}
			findMemberGroups( delegate, delegate.getMaxGroupMembershipRecursionLimit(), query, userOrGroupName, resultGroups, 0 );
		}
		catch(SQLException se)
		{
			String msg = se.getMessage();
			LOGGER.error(msg, se);
			throw new LoginException( msg );
		}

		// resultGroups is never null here, so only the empty case matters.
		if( resultGroups == null || resultGroups.size() == 0 ) {
			logDebug( "No groups found" );

		}
		else
		{
			Vector fmtGroups = null;
			try {
				// formatGroups receives the raw names. Anything it throws, including Errors,
				// becomes a LoginException.
				fmtGroups = delegate.formatGroups( userOrGroupName, dbConn, resultGroups );
			} catch (Throwable th) {
				String msg = SecurityLogger.getDBMSExceptionFormattingGroups();
				LOGGER.error(msg, th);
				throw new LoginException( th.toString() );

			}
			// Returning here leaves the caller's groups vector unchanged.
			if( fmtGroups == null || fmtGroups.size() == 0 ) {
				logDebug( "No groups after formatting" );
				return;
			}
			Iterator iter = fmtGroups.iterator();
			while( iter.hasNext() ) {
				String grp = (String) iter.next();
				groups.add( new WLSGroupImpl( grp ) );
				logDebug( "Adding group " + grp + " to user " + this.username );
			}
			logDebug( "Successfully retrieved groups from database" );

		}
	}

	/**
	 * Get Groups from the IA.
	 *
	 * @param groups
	 */
	private void addGroupsFromIA(Vector groups)
	{
		logDebug( "Adding Groups from Identity Asserter" );
		if( IAGroups.isEmpty() ) {
			logDebug("No groups to add from Identity Asserter");
		} else {
			Iterator grpItr = IAGroups.iterator();
			while( grpItr.hasNext() ) {
				groups.add( new WLSGroupImpl((String)grpItr.next()));
			}
			logDebug("Successfully added groups from identity asserter");
		}
	}
	
	private boolean verifyUserDBMS( String username, DBMSDatabaseConnection dbConn )
	 	throws LoginException
	{
		logDebug( "Verify User in Database" );
		String user = applyFormatToUser( dbConn, username );
		
		DBMSRuntimeQuery query = null;
		try {
			query = dbConn.getRuntimeQuery();
			if( query == null ) {
				String msg = SecurityLogger.getDBMSUnableToQueryInformation("user");
				LOGGER.error(msg);
				throw new LoginException( msg );
			}
			// A user name matching more than one row is turned into a login failure by the
			// NotUniqueException handler below.
			if( query.executeUserExists( user ) ) {
				logDebug( "Verified " + username + " with database" );
				return true;
			}
		}catch( NotUniqueException nue) {
			String msg = SecurityLogger.getDBMSUserNotUnique(user);
			LOGGER.error(msg, nue);
			throw new LoginException( nue.toString() );
		}catch(SQLException e) {
			String msg = SecurityLogger.getDBMSSQLException("user");
            LOGGER.error(msg, e);
			throw new LoginException( e.toString() );
		}
		logDebug(username + " not found in database" );

		logDebug( "Cannot verify " + username + " in database" );
		return false;
	}
	
	private boolean authenticateDBMS( String username, char password[], DBMSDatabaseConnection dbConn )
		throws LoginException
	{
		logDebug( "Authenticate user in database" );
		String passwordFromCallback = new String( password );
		
		String user = applyFormatToUser( dbConn, username );
		DBMSRuntimeQuery query = null;
		try {
			query = dbConn.getRuntimeQuery();
			String verifyPassword = query.executeUserPassword( user );

			boolean verified = false;
			try {
				// The delegate compares the supplied password with the stored value. Any Throwable
				// from it fails the login.
				verified = delegate.verifyPassword( user, dbConn, passwordFromCallback, verifyPassword );
			} catch (Throwable th) {
				String msg = SecurityLogger.getDBMSUnexpectedAuthenticationException();
				LOGGER.error(msg, th);
				throw new LoginException( th.toString() );
			}
			if( ! verified ) {
				logDebug("Authentication failed for user: " + username);
				return false;
			}
		}catch( SQLException se) {
			String msg = SecurityLogger.getDBMSSQLException("password");
			LOGGER.error(msg, se);
			throw new LoginException( se.toString() );
		}catch( NotUniqueException nue) {
			LOGGER.error(nue.getMessage());
			throw new LoginException( nue.toString() );

		}catch( UnknownPasswordTypeException upte) {
			LOGGER.error(upte.getMessage());
			throw new LoginException( upte.toString() );
		}

		logDebug( "Authenticate " + username );
		return true;
	}
	/**
	 * A null query is an error, but a null name, result vector or delegate silently yields no
	 * groups. depth is the starting depth; this class always passes 0.
	 */
	public static void findMemberGroups( DBMSAuthenticatorDelegate theDelegate, int maxRecursionDepth, DBMSRuntimeQuery query, String name, Vector resultGroups, int depth )
		throws SQLException, LoginException
	{
		if( query == null ) {
			String msg = SecurityLogger.getDBMSUnableToQueryInformation("group");
			if( LOGGER != null ) LOGGER.error(msg);
			throw new LoginException( msg );
		}
		
		if( name == null || resultGroups == null || theDelegate == null ) {
			logDebug( "Invalid parameters to findMemberGroups" );
			return;
		}
		logDebug("findMemberGroups for " + name );
		// false keeps the starting name itself out of the group-membership cache.
		findMemberGroupsInternal( theDelegate, maxRecursionDepth, query, name, false, resultGroups, depth );
	}

	/**
	 * Depth-first walk that stops once depth reaches maxRecursionDepth. findMemberGroups starts at
	 * depth 0, so with a limit of 2 this queries the user's direct groups, their parents and their
	 * grandparents, which is three levels. With a limit of 0 only the direct groups are queried.
	 */
	private static void findMemberGroupsLimited( DBMSAuthenticatorDelegate theDelegate, int maxRecursionDepth, DBMSRuntimeQuery query, String name, boolean cacheSubGroups, Vector resultGroups, boolean cacheEnable, int depth )
		throws SQLException, LoginException
	{
		String[] results = null;
		try {
			logDebug("Looking in database for Groups for " + name );
			// cacheSubGroups is false for the top-level name and true for every nested call, so
			// the cache is read and written only for groups, never for the user being logged in.
			if( cacheEnable && cacheSubGroups ) {
				Vector cachedSubGroups = theDelegate.getGroupMembershipFromCache(name);
				if( cachedSubGroups != null ) {
					results = new String[cachedSubGroups.size()];
					cachedSubGroups.toArray(results);
				} else {
					results = query.executeMemberGroups( name );
					Vector newSubGroups = new Vector();
					if( results != null ) {
						for( String result: results ) {
							newSubGroups.add( result );
						}
					}
					// Empty results are cached too, so a group with no parent groups is not
					// queried again.
					theDelegate.addGroupMembershipToCache(name, newSubGroups);
				}


			} else {
				results = query.executeMemberGroups( name );
			}
		}catch(SQLException se)
		{
			String msg = SecurityLogger.getDBMSSQLException("group");
			if( LOGGER != null ) LOGGER.error(msg, se);
			throw new LoginException( se.toString() );
		}
		if( results == null ||results.length == 0 ) {
			logDebug("No groups found in database for " + name );
			return;
		}

		// A name found earlier in this search, or the name being expanded, is nulled in place. The
		// recursion loop below skips nulled entries, so no group is walked twice.
		for( int i=0; i < results.length; i++ ) {
			if( memberAlreadyInGroups(theDelegate.getNamesCaseSensitive(), results[i], resultGroups, name) ) {
				logDebug( "Cycle detected, not recursing further for: " + name );

				// we have a cycle don't process it further
				results[i] = null;
			} else {
				resultGroups.add( results[i] );
			}
		}

		// query is responsible for recursion, get outta here
		if( query.handlesRecursionInternally() ) {
			logDebug( "recursive membership handled internally" );
			return;
		}
		
		if( depth >= maxRecursionDepth ) {
			logDebug("recursive membership search depth limit reached" );
			return;
		}
		for(int i=0;i<results.length;i++)
		{
			if( results[i] != null ) {
				findMemberGroupsLimited( theDelegate, maxRecursionDepth, query, results[i], true, resultGroups, cacheEnable, depth+1 );
			}
		}
		return;
	}
	/**
	 * Each group's full nested membership is built in its own vector and cached under that group's
	 * name. A later lookup of the same group then reuses the whole subtree instead of re-querying
	 * it. path holds the names being expanded above this one; a group among them is added but not
	 * walked again, and a subtree that reaches one of them is not cached, as it is cut short there.
	 */
	private static void findMemberGroupsUnlimited( DBMSAuthenticatorDelegate theDelegate, DBMSRuntimeQuery query, String name, boolean cacheSubGroups, Vector resultGroups, boolean cacheEnable, Vector path )
		throws SQLException, LoginException
	{
		String[] results = null;
		try {
			logDebug("Looking in database for Groups for " + name );
			results = query.executeMemberGroups( name );
		}catch(SQLException se)
		{
			String msg = SecurityLogger.getDBMSSQLException("group");
			if( LOGGER != null ) LOGGER.error(msg, se);
			throw new LoginException( se.toString() );
		}
		if( results == null  || results.length == 0 ) {
			logDebug("No groups found in database for " + name );
			return;
		}
		for( int i=0; i < results.length; i++ ) {
			if( memberAlreadyInGroups(theDelegate.getNamesCaseSensitive(), results[i], resultGroups, name) ) {
				logDebug( "Cycle detected, not recursing further for: " + name );

				// we have a cycle don't process it further
				results[i] = null;
			} else {
				resultGroups.add( results[i] );
				if( memberAlreadyInGroups(theDelegate.getNamesCaseSensitive(), results[i], path, name) ) results[i] = null;
			}
		}


		if( query.handlesRecursionInternally() ) {
			logDebug( "recursive membership handled internally" );
			return;
		}
		Vector subPath = new Vector( path );
		subPath.add( name );
		for(int i=0;i<results.length;i++)
		{
			if( results[i] != null ) {

				Vector subGroups = null;
				if( cacheEnable ) {
					subGroups = theDelegate.getGroupMembershipFromCache( results[i] );
				}
				if( subGroups == null ) {

					subGroups = new Vector();
					findMemberGroupsUnlimited( theDelegate, query, results[i], true, subGroups, cacheEnable, subPath );
					boolean cut = false;
					for( int j=0; j < subPath.size(); j++ ) cut |= memberAlreadyInGroups(theDelegate.getNamesCaseSensitive(), (String)subPath.get(j), subGroups, null);
					if( cacheEnable && !cut ) {
						theDelegate.addGroupMembershipToCache(results[i], subGroups);
					}
				}
				resultGroups.addAll(subGroups);
			}
		}
		return;
	}
	private static void findMemberGroupsInternal( DBMSAuthenticatorDelegate theDelegate, int maxRecursionDepth, DBMSRuntimeQuery query, String name, boolean cacheSubGroups, Vector resultGroups, int depth )
		throws SQLException, LoginException
	{
		logDebug( "findMemberGroupsInternal for " + name );
		// a maximum depth of -1 means the recursion is unlimited
		boolean isRecursiveLimited = (maxRecursionDepth == -1) ? false : true;
		boolean cacheEnable = theDelegate.supportsGroupMembershipCaching();

		if( isRecursiveLimited ) {
			findMemberGroupsLimited(theDelegate, maxRecursionDepth, query, name, cacheSubGroups, resultGroups, cacheEnable, depth);
		} else {
			findMemberGroupsUnlimited(theDelegate, query, name, cacheSubGroups, resultGroups, cacheEnable, new Vector());
		}
	}
	private static final boolean namesMatch( boolean caseSensitive, String name1, String name2 ) {
		if( caseSensitive ) return name1.equals(name2);
		else return name1.equalsIgnoreCase( name2 );
	}

	/**
	 * Decides whether a group name should be skipped. A null name counts as already present, so it
	 * is never added. A name equal to the one being expanded counts as a cycle, which catches a
	 * group listed as a member of itself. The comparison honours the delegate's case-sensitivity
	 * setting, so with case-insensitive names "Admins" and "admins" are treated as duplicates.
	 */
	private static boolean memberAlreadyInGroups( boolean caseSensitive, String member, Vector groups, String name )
	{
		if( member == null ) return true;


		if( caseSensitive ) {
			if( member.equals( name ) ) return true;
		} else {
			if( member.equalsIgnoreCase( name ) ) return true;
		}
		if( groups == null ) return false;
		if( groups.size() == 0 ) return false;

		if( caseSensitive ) {

			Iterator grpItr = groups.iterator();
			while( grpItr.hasNext() ) {
				if( member.equals( (String)grpItr.next() ) ) return true;
			}
		}
		else
		{

			Iterator grpItr = groups.iterator();
			while( grpItr.hasNext() ) {
				if( member.equalsIgnoreCase((String)grpItr.next())) return true;
			}


		}
		return false;

	}
	/**
	 * Any Throwable from formatUser, including Errors, is turned into a LoginException.
	 */
	private String applyFormatToUser( DBMSDatabaseConnection dbConn, String username ) throws LoginException {
		try {
			return delegate.formatUser( dbConn, username );
		} catch( Throwable th ) {
			String msg = SecurityLogger.getDBMSExceptionFormattingUser();
			LOGGER.error(msg, th);
			throw new LoginException( th.toString() );
		}
	}

}
