/*
 * Asserts caller identities from tokens and returns a callback handler that carries the resolved
 * user name. initialize reads the provider MBean once to set the accepted token types, trusted
 * caller names, user name mapper and digest settings. assertIdentity then sends each token to a
 * path by type. AuthenticatedUser tokens are checked by the cluster realm, password digest tokens
 * against the stored password, and certificate and name tokens through the mapper. Password
 * digests can also pass through a database replay check that creates its table and statements on
 * first use. A shared flag, set by any data source failure, makes every later digest assertion
 * fail.
 */
package weblogic.security.providers.authentication;

import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.security.providers.utils.NameCallbackHandler;
import com.bea.security.utils.wss.PasswordDigestUtils;

import java.security.AccessController;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

import javax.management.InstanceNotFoundException;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;

import weblogic.logging.Loggable;
import weblogic.management.provider.ManagementService;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.security.SecurityLogger;
import weblogic.security.SubjectUtils;
import weblogic.security.WSUserPasswordDigest;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.acl.internal.AuthenticatedUser;
import weblogic.security.acl.internal.ClusterRealm;
import weblogic.security.providers.utils.DataSourceManager;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.shared.LoggerWrapper;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.IdentityAsserter;
import weblogic.security.spi.IdentityAssertionException;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.SecurityServices;
import weblogic.security.utils.LdapAccountDelegate;
import weblogic.utils.NestedRuntimeException;

/**
 * Serves as both the authentication provider and its own identity asserter; it supplies no login
 * module, assertion module or principal validator.
 */
public
class DefaultIdentityAsserterProviderImpl
    implements AuthenticationProvider, IdentityAsserter
{
    private final static LoggerWrapper log = LoggerWrapper.getInstance("SecurityAtn");

	/**
	 * Token types this asserter accepts; when null every assertion fails as an unconfigured type.
	 */
	private String[] activeTypes;
	/**
	 * Names of calling subjects allowed to assert types other than X.509, AuthenticatedUser and
	 * wsse:PasswordDigest; an entry "*" admits any caller, and null rejects all of them.
	 */
	private HashSet trustedPrincipals;
	/**
	 * Maps certificates and distinguished names to user names; when null those token types fail.
	 */
	private UserNameMapper mapper;
    /**
     * Privileged identity used to read the current subject, the domain name and stored passwords.
     */
    private final static AuthenticatedSubject kernelId = (AuthenticatedSubject)
    AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    /**
     * Built only when wsse:PasswordDigest is an active type; wsDigestAssert reads the user's
     * password through it.
     */
    EmbeddedLDAPAtnDelegate delegate;
    LdapAccountDelegate accountDelegate;

    /**
     * Digest settings from initialize; the expiration period is in seconds and is never negative
     * after initialize.
     */
    private boolean enableReplayDetection = false;
    private int digestExpirationTime = 0;
    private String digestDataSource = null;
    /**
     * Once true it is never reset here, so every later digest assertion is refused.
     */
    private boolean disableDigestAuthentication = false;
    private DataSourceManager dataSourceManager = null;
    /**
     * Connection opened on the first replay check and kept for all later ones.
     */
    private Connection conn = null;
    private boolean dataSourceInitialized = false;
    /**
     * Starts at 0, so the first replay check always runs a cleanup.
     */
    private long lastCleanupTime = 0;
    /**
     * These are closed and set to null at the end of every performReplayDetection call and
     * prepared again on the next one.
     */
    private PreparedStatement insertStmt;
    private PreparedStatement selectStmt;
    private PreparedStatement cleanupStmt;

    AuthenticationSecurityHelper securityHelper;

    String tableName = "wlsnonces2";
    /**
     * When the system property is true, the replay table's CREATED column is made as datetime
     * instead of timestamp.
     */
    final boolean USE_DATETIME_FOR_REPLAY_DETECTION =
      Boolean.getBoolean("weblogic.security.useDatetimeForReplayDetection");

    public DefaultIdentityAsserterProviderImpl()
    {
    }

    /**
     * Must run before assertIdentity, since every field that path reads is set here.
     */
    public void initialize(ProviderMBean mbean, SecurityServices securityServices)
    {
        final ExtendedSecurityServices extendedSecurityServices =
                (ExtendedSecurityServices) securityServices;
        securityHelper = AuthenticationSecurityHelper.getInstance(mbean);
        securityHelper.setExtendedSecurityServices(extendedSecurityServices);
        DefaultIdentityAsserterMBean identMBean = (DefaultIdentityAsserterMBean) mbean;

        activeTypes = identMBean.getActiveTypes();
        for (int i = 0; ((activeTypes != null) && (i < activeTypes.length)); i++)
        {
            if (log.isDebugEnabled()) log.debug("Active type # " + i + " " + activeTypes[i]);

            // The active-type list is matched ignoring case here and in assertIdentity's check,
            // but assertIdentity picks each handling path by exact, case-sensitive comparison.
            if ("wsse:PasswordDigest".equalsIgnoreCase(activeTypes[i]))
            {
                RealmMBean realmMBean = identMBean.getRealm();
                String realmName = realmMBean.getName();
                String domainName =
                        ManagementService.getRuntimeAccess(kernelId).getDomainName();

                delegate = new EmbeddedLDAPAtnDelegate(mbean,
                        null, realmName, domainName, false);

                accountDelegate = EmbeddedLdapAccountDelegateImpl.createAccountDelegate(mbean,
                    null,
                    realmName,
                    domainName,
                    false,
                    delegate,
                    LdapAccountDelegate.AtnDelegateCaller.Assertor);
            }
        }

		// Stored as a set so each assertion can test the calling subject's name with a single
		// lookup.
		String[] trustedClientPrincipals = identMBean.getTrustedClientPrincipals();
		if (trustedClientPrincipals != null)
		{
			trustedPrincipals = new HashSet(Arrays.asList(trustedClientPrincipals));
		}

		// The built-in mapper takes its settings from the MBean; otherwise a named class is
		// loaded, and with no name the mapper stays null.
		if (identMBean.isUseDefaultUserNameMapper())
		{
			mapper = new DefaultUserNameMapperImpl(identMBean.getDefaultUserNameMapperAttributeType(), identMBean.getDefaultUserNameMapperAttributeDelimiter());
		}
		else
		{
			String mapperClassName = identMBean.getUserNameMapperClassName();
			if (mapperClassName != null)
			{
				try
				{
					// The class needs a public no-argument constructor; any failure aborts
					// initialize with a runtime exception.
					mapper = (UserNameMapper) Class.forName(mapperClassName).newInstance();
				}
				catch (Exception e)
				{
					throw new NestedRuntimeException(SecurityLogger.getCouldNotCreateMapper(), e);
				}
			}
		}

        digestExpirationTime = identMBean.getDigestExpirationTimePeriod();
        // A negative period is taken as its absolute value, so -60 becomes 60 seconds.
        if (digestExpirationTime < 0) digestExpirationTime = 0 - digestExpirationTime;
        enableReplayDetection = identMBean.isDigestReplayDetectionEnabled();
        // When the data source cannot be set up, the provider still starts, but the flag makes
        // every digest assertion fail.
        if (enableReplayDetection == true)
        {
            digestDataSource = identMBean.getDigestDataSourceName();
            if (log.isDebugEnabled()) log.debug("Digest is enabled, expiration time = " +
                    digestExpirationTime + ", data source = " + digestDataSource);
            try
            {
                dataSourceManager = new DataSourceManager(digestDataSource);
            }
            catch (IllegalArgumentException iae)
            {
                if (log.isDebugEnabled()) SecurityLogger.logStackTrace(iae);
                SecurityLogger.logDigestDataSourceNotInitialized(digestDataSource,
                        "" + iae);
                disableDigestAuthentication = true;
            }
            catch (InstanceNotFoundException infe)
            {
                if (log.isDebugEnabled()) SecurityLogger.logStackTrace(infe);
                SecurityLogger.logDigestDataSourceNotFound(digestDataSource);
                disableDigestAuthentication = true;
            }
        }

		int len = (trustedPrincipals != null) ? trustedPrincipals.size() : 0;

		if (log.isDebugEnabled())
		{
			log.debug("Initialized Default Identity Asserter, # trusted principals = " + len + " active types = " + activeTypes);
		}
	}

    public java.lang.String getDescription()
    {
        return "Weblogic Default Identity Asserter provider, version 1.0";
    }


    /**
     * Only releases the LDAP delegates when the password digest type created them.
     */
    public void shutdown()
    {
        if (log.isDebugEnabled()) log.debug("Shutting down Default Authentication - noop");
        if (delegate != null) delegate.close();
        if (accountDelegate != null) accountDelegate.cleanupRegister();
    }

    /**
     * Returns null because this provider asserts identities and performs no password login.
     */
    public AppConfigurationEntry getLoginModuleConfiguration()
    {
        return null;
    }


    public AppConfigurationEntry getAssertionModuleConfiguration()
    {
        return null;
    }

    public PrincipalValidator getPrincipalValidator()
    {
        return null;
    }

    public IdentityAsserter getIdentityAsserter()
    {
        return this;
    }

    /**
     * Checks the arguments and the active types first, then handles the token by type; a null
     * return, used only for CSI.ITTAnonymous, asserts no user.
     */
    public CallbackHandler assertIdentity(java.lang.String tokenType,
            java.lang.Object token)
      throws IdentityAssertionException
    {
		String userName = null;
        if (tokenType == null)
        {
			throw new IdentityAssertionException(SecurityLogger.getIATypeCanNotBeNull());
        }
		if (token == null)
		{
			throw new IdentityAssertionException(SecurityLogger.getIATokenCanNotBeNull());
		}

		boolean validType = false;
		// Case is ignored, so "x.509" counts as active when "X.509" is configured.
		for (int i = 0; ((activeTypes != null) && (i < activeTypes.length)); i++)
		{
			if (tokenType.equalsIgnoreCase(activeTypes[i]))
			{
				validType = true;
				break;
			}
		}
		if (!validType)
		{
			throw new IdentityAssertionException(SecurityLogger.getIATypeNotConfigured(tokenType));
		}

		// These two types return from their own methods before the trusted-caller check.
		if (tokenType.equals("AuthenticatedUser"))
		{
			return auAssert(token);
		}

        if (tokenType.equals("wsse:PasswordDigest"))
        {
            return wsDigestAssert(token);
        }

        // For all remaining types except X.509, the calling subject must be trusted. With {"*"}
        // any caller passes, even with no current subject; with {"alice"} only a subject named
        // alice passes.
        if (!tokenType.equals("X.509"))
        {
            String clientPrincipalName = null;
            AuthenticatedSubject currSubject =
                SecurityServiceManager.getCurrentSubject(kernelId);
            if (currSubject != null)
            {
                clientPrincipalName = SubjectUtils.getUsername(currSubject);
            }

            if ((trustedPrincipals == null) ||
                (!(trustedPrincipals.contains(clientPrincipalName) || trustedPrincipals.contains("*"))))
            {
                throw new IdentityAssertionException(SecurityLogger.getClientNotTrusted(clientPrincipalName));
            }
        }

        // The token must be an X509Certificate array, or the cast throws ClassCastException.
        if (tokenType.equals("X.509"))
        {
			if (mapper == null)
			{
				throw new IdentityAssertionException(SecurityLogger.getUserNameMapperNotConfig());
			}

            X509Certificate[] certs = (X509Certificate[]) token;
            userName = mapper.mapCertificateToUserName(certs, true);
        }
		else
        if (tokenType.equals("CSI.X509CertChain"))
        {
			if (mapper == null)
			{
				throw new IdentityAssertionException(SecurityLogger.getUserNameMapperNotConfig());
			}

            userName = mapper.mapCertificateToUserName((X509Certificate[]) token, true);
        }
		else
		if (tokenType.equals("CSI.PrincipalName"))
        {
			userName = (String) token;
        }
		else
		if (tokenType.equals("CSI.ITTAnonymous"))
        {
			return null;
        }
		else
        if (tokenType.equals("CSI.DistinguishedName"))
		{
			if (mapper == null)
			{
				throw new IdentityAssertionException(SecurityLogger.getUserNameMapperNotConfig());
			}

			// The token must be a byte array holding the distinguished name.
			userName = mapper.mapDistinguishedNameToUserName((byte []) token);
		}
		else
		{
			throw new IdentityAssertionException(SecurityLogger.getUnknownIdentityAssertionType(tokenType));
		}

		// A mapper that finds no user yields null, which is reported as a missing mapping.
		if (userName == null)
		{
			throw new IdentityAssertionException(SecurityLogger.getNoMappingForUsername());
		}

		return new NameCallbackHandler(userName);

    }

	/**
	 * Accepts the token only if the cluster realm verifies it, then asserts its name unchanged.
	 */
	private CallbackHandler auAssert(java.lang.Object token)
		throws IdentityAssertionException
	{
		if (!(token instanceof AuthenticatedUser))
		{
			throw new IdentityAssertionException(SecurityLogger.getTokenNotTypeAU("AuthenticatedUser"));
		}

		AuthenticatedUser au = (AuthenticatedUser)token;
		String username = au.getName();
		if (!ClusterRealm.THE_ONE.verify(au))
		{
			throw new IdentityAssertionException(SecurityLogger.getUnableToVerify(username));
		}
		if (log.isDebugEnabled()) log.debug("Identity Assertion for AuthenticatedUser " + username);
		return new NameCallbackHandler(username);
	}

    /**
     * Checks run in this order: token class, disabled flag, created time, password digest, then
     * replay. Only a digest that has already been verified is recorded for replay.
     */
    private CallbackHandler wsDigestAssert(java.lang.Object token)
        throws IdentityAssertionException
    {
        if (!(token instanceof WSUserPasswordDigest))
        {
            throw new IdentityAssertionException(
                SecurityLogger.getTokenNotTypeUsername(
                    "wsse:PasswordDigest",
                    token.getClass().getName(), "weblogic.security.WSUserPasswordDigest"));
        }
        WSUserPasswordDigest un = (WSUserPasswordDigest)token;
        String username = un.getUsername();
        if (log.isDebugEnabled()) log.debug("Identity Assertion for wsse:PasswordDigest username token= " + un);

        // Set by initialize or a data source failure, so all digest tokens fail until the provider
        // is set up again.
        if (disableDigestAuthentication == true)
        {
            throw new IdentityAssertionException(SecurityLogger.getDigestAuthenticationDisabled(username));
        }

        long now = System.currentTimeMillis();

        long createdTime = un.getCreatedTimeInMillis();
        String createdTimeString = un.getCreatedString();

        // A missing or empty created string, or a created time of 0, is treated as expired.
        if ((createdTimeString == null) || (createdTimeString.equals(""))
             || (createdTime == 0 ))
        {
            if (log.isDebugEnabled()) log.debug("Identity Assertion Validation failed  created = " + createdTime + " now = " + now +
                " expirationTime = " + digestExpirationTime);
            throw new IdentityAssertionException(SecurityLogger.getUnableToVerifyExpired(username));
        }

        // The created time must lie within the period on either side of now. For example, a period
        // of 60 accepts created times from now - 60000 to now + 60000 ms.
        if ((createdTime < (now - (digestExpirationTime * 1000L)) ) ||
            (createdTime > (now + (digestExpirationTime * 1000L)) ) )
        {
            // With a period of 0 the created time must equal now exactly.
            if (log.isDebugEnabled()) log.debug("Identity Assertion Validation failed  created = " + createdTime + " now = " + now +
                " expirationTime = " + digestExpirationTime);
            throw new IdentityAssertionException(SecurityLogger.getUnableToVerifyExpired(username));
        }



        // Any exception here, including the IdentityAssertionException thrown inside, is rethrown
        // as a new IdentityAssertionException carrying only its message.
        try
        {
            String password = delegate.getPasswordForUser(kernelId, username);
            byte[] nonce = un.getDecodedNonce();
            String createdString = un.getCreatedString();
            byte[] decodedPasswordDigest = un.getDecodedPasswordDigest();

            // The digest is recomputed from the nonce, the created string and the UTF-8 bytes of
            // the stored password, and then compared with the decoded digest.
            if ((password == null) || !PasswordDigestUtils.verifyDigest(nonce,
                createdString, password.getBytes(PasswordDigestUtils.UTF_8), decodedPasswordDigest))
            {
                if (log.isDebugEnabled())
                {
                    if (password == null)
                    {
                        log.debug( "Password returned from def atn is null.");
                    } else
                    {
                        log.debug( "Password did not validate digest.");
                    }
                }
                throw new IdentityAssertionException(SecurityLogger.getUnableToVerifyUsernameToken(username));
            }
        }
        catch(Exception e)
        {
            if (log.isDebugEnabled())
            {
                SecurityLogger.logStackTrace(e);
            }
            throw new IdentityAssertionException(e.getMessage());
        }

        // The same now value is used for the time window and the cleanup so both use one clock
        // reading.
        if (enableReplayDetection)
        {
            performReplayDetection(un, now);
        }

        return new NameCallbackHandler(username);
    }

    /**
     * Opens the connection, makes sure the table exists and prepares statements. Any failure sets
     * the disabled flag, so it is not retried.
     */
    private void initializeDataSource() throws IdentityAssertionException
    {
        try
        {
            if (log.isDebugEnabled()) log.debug("getting connection for the replay detection table");
            conn = dataSourceManager.getConnection();
            if (conn == null)
            {
                disableDigestAuthentication = true;
                throw new IdentityAssertionException(SecurityLogger.logDigestDataSourceNotFound(digestDataSource));
            }
        }
        catch (SQLException se)
        {
            if (log.isDebugEnabled()) SecurityLogger.logStackTrace(se);
            disableDigestAuthentication = true;
            Loggable loggable =
                    SecurityLogger.logDigestDataSourceNoConnectionLoggable(digestDataSource, "" + se);
            loggable.log();
            throw new IdentityAssertionException(loggable.getMessageText());
        }
        String sqlStr = null;
        PreparedStatement dropStmt = null;
        PreparedStatement createStmt = null;
        ResultSet rs = null;
        try
        {
            // Looks up the table by exact name; no row means it must be created.
            rs = conn.getMetaData().getTables(null, null, tableName, null);
            boolean exists = rs.next();
            // the table exists, don't try to create it.
            if (!exists)
            {
                if (log.isDebugEnabled()) log.debug("Creating table " + tableName);
                // A drop failure is logged and ignored, so creation goes on.
                sqlStr = "DROP TABLE " + tableName;
                // if the drop fails it is probably because the table doesn't exist.
                dropStmt = conn.prepareStatement(sqlStr);
                try
                {
                    dropStmt.executeUpdate();
                }
                catch (SQLException se)
                {
                    if (log.isDebugEnabled()) SecurityLogger.logStackTrace(se);
                }
                if (USE_DATETIME_FOR_REPLAY_DETECTION)
                {
                    sqlStr = "CREATE TABLE " + tableName + " (NONCEPLUSDIGEST varchar(255) NOT NULL PRIMARY KEY, CREATED datetime)";
                } else
                {
                    sqlStr = "CREATE TABLE " + tableName + " (NONCEPLUSDIGEST varchar(255) NOT NULL PRIMARY KEY, CREATED timestamp)";
                }
                createStmt = conn.prepareStatement(sqlStr);
                createStmt.executeUpdate();
            }
        }
        catch (SQLException se)
        {
            if (log.isDebugEnabled()) SecurityLogger.logStackTrace(se);
            disableDigestAuthentication = true;
            Loggable loggable =
                    SecurityLogger.logDigestDataSourceCreateErrorLoggable(tableName, "" + se);
            loggable.log();
            throw new IdentityAssertionException(loggable.getMessageText());
        }
        finally
        {
            try
            {
                // if these are null it doesn't hurt to do
                if (rs != null)
                {
                    rs.close();
                }
                rs = null;
                if (dropStmt !=null)
                {
                    dropStmt.close();
                }
                dropStmt = null;
                if (createStmt !=null)
                {
                    createStmt.close();
                }
                createStmt = null;
            }
            catch(SQLException ex)
            {
            }
        }
        // The flag is set only after the statements are ready, so a failure above leaves it false
        // and the disabled flag stops later calls.
        createPreparedStatements();
        dataSourceInitialized = true;
    }

    /**
     * Prepares the insert, lookup and cleanup statements on the shared connection. The insert
     * fills the key column and then the created column.
     */
    private void createPreparedStatements() throws IdentityAssertionException
    {
        String sqlStr = null;
        try
        {
            if (log.isDebugEnabled()) log.debug("preparing statements for the replay detection table");
            sqlStr = "INSERT INTO " + tableName + " VALUES (?, ?)";
            insertStmt = conn.prepareStatement(sqlStr);
            sqlStr = "SELECT * FROM " + tableName + " WHERE NONCEPLUSDIGEST = ?";
            selectStmt = conn.prepareStatement(sqlStr);
            sqlStr = "DELETE FROM " + tableName + " WHERE CREATED < ?";
            cleanupStmt = conn.prepareStatement(sqlStr);
        }
        catch (SQLException se)
        {
            if (log.isDebugEnabled()) SecurityLogger.logStackTrace(se);
            disableDigestAuthentication = true;
            Loggable loggable =
                    SecurityLogger.logDigestDataSourcePrepareErrorLoggable(sqlStr, "" + se);
            loggable.log();
            throw new IdentityAssertionException(loggable.getMessageText());
        }
    }

    /**
     * Synchronized because the connection, statements and cleanup time are shared by all callers.
     * A duplicate key on insert is how a replay is detected.
     */
    private synchronized void performReplayDetection(WSUserPasswordDigest token, long now) throws IdentityAssertionException
    {
        try
        {
            if (dataSourceInitialized == false)
            {
                if (log.isDebugEnabled()) log.debug("Initializing data source for replay detection");
                initializeDataSource();
            }
            // Cleanup runs at most once per period. With a period of 60 s, rows created more than
            // 120000 ms before now are deleted. Tokens older than 60 s already fail the time
            // check, so no replayable row is lost.
            if (now > (lastCleanupTime + (digestExpirationTime * 1000L)))
            {
                if (log.isDebugEnabled()) log.debug("Cleaning up old records");
                lastCleanupTime = now;
                long deleteBefore = now - (2L * digestExpirationTime * 1000);
                if (cleanupStmt == null) createPreparedStatements();
                cleanupStmt.setTimestamp(1, new Timestamp(deleteBefore));
                int rows = cleanupStmt.executeUpdate();
                if (log.isDebugEnabled()) log.debug("Cleaned up " + rows + " rows");
            }
            byte[] nonceDecoded = token.getDecodedNonce();
            byte[] decodedDigest = token.getDecodedPasswordDigest();
            // The key is the nonce bytes, when present, followed by the digest bytes, both turned
            // into strings with the platform's default charset.
            String primaryKeyValue = new String();
            if (nonceDecoded != null)
            {
                primaryKeyValue = primaryKeyValue + new String(nonceDecoded);
            }
            primaryKeyValue = primaryKeyValue + new String(decodedDigest);
            if (insertStmt == null) createPreparedStatements();
            insertStmt.setString(1, primaryKeyValue);
            // The row stores the token's created time, not now, so cleanup ages rows from
            // creation.
            Timestamp ts = new Timestamp(token.getCreatedTimeInMillis());
            insertStmt.setTimestamp(2, ts);
            // The primary key makes an insert with a stored key throw SQLException, which the
            // handler below checks.
            insertStmt.executeUpdate();
        }
        catch (SQLException se)
        {
            if (log.isDebugEnabled()) SecurityLogger.logStackTrace(se);
            // Rebuilds the same key to learn whether the failed insert hit a stored row.
            byte[] nonceDecoded = token.getDecodedNonce();
            byte[] decodedDigest = token.getDecodedPasswordDigest();

            String primaryKeyValue = new String();
            String nonce = null;
            String digest = new String(decodedDigest);
            if (nonceDecoded != null)
            {
                nonce = new String(nonceDecoded);
                primaryKeyValue = primaryKeyValue + nonce;
            }
            primaryKeyValue = primaryKeyValue + digest;
            ResultSet rs = null;
            try
            {
                // try to do a select from the table
                if (selectStmt == null) createPreparedStatements();
                selectStmt.setString(1, primaryKeyValue);
                rs = selectStmt.executeQuery();
                // A matching row means this nonce and digest were already used, so the assertion
                // fails as a replay. This exception is not an SQLException and passes the catch
                // below.
                if (rs.next())
                {
                    throw new IdentityAssertionException(SecurityLogger.logDigestReplayAttackOccurred(nonce, digest));
                }
            }
            catch (SQLException nestedSe)
            {
                // ignore this exception if we get an exception on the insert and the select.
                // the server will throw an identity assertion explaining the insert failure.
            }
            finally
            {
                try
                {
                    // if these are null it doesn't hurt to do
                    if (rs != null)
                    {
                        rs.close();
                    }
                    rs = null;
                    if (selectStmt !=null)
                    {
                        selectStmt.close();
                        selectStmt = null;
                    }
                }
                catch(SQLException ex)
                {
                }
            }

            // Reached when the lookup found no row or failed, so the insert failed for some other
            // reason.
            throw new IdentityAssertionException(SecurityLogger.logDigestReplayDetectionFailed(digest, "" + se));
        }
        finally
        {
            // Closes and clears all three statements after every call. The null checks above
            // prepare them again next time, while the connection stays open.
            try
            {
                if (insertStmt !=null)
                {
                    insertStmt.close();
                    insertStmt = null;
                }
                if (cleanupStmt !=null)
                {
                    cleanupStmt.close();
                    cleanupStmt = null;
                }
                if (selectStmt !=null)
                {
                    selectStmt.close();
                    selectStmt = null;
                }
            }
            catch(SQLException ex)
            {
            }
        }
    }

}
