package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.ProvidersLogger;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.service.LDAPSSLSocketFactoryLookupService;
import com.bea.common.security.service.ValidationFailedException;
import com.bea.common.security.utils.CSSPlatformProxy;
import com.bea.common.security.utils.LDAPServerInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSchema;
import netscape.ldap.LDAPSchemaElement;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPUrl;
import netscape.ldap.util.DN;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.providers.utils.GroupMembershipCache;
import weblogic.security.utils.Factory;
import weblogic.security.utils.LdapAccountDelegate;
import weblogic.security.utils.Pool;

/**
 * Delegate used by the LDAP authentication providers.
 * This class also houses a factory that manufactures connections.  These
 * connections are not managed in this class but instead are put into pools
 * for use by other routines in this class.
 *
 */
public class LDAPAtnDelegate 
{
    /**
     * Both loggers are static, so they are shared by every instance. Each constructor, and
     * setDebugLog, overwrites them, so all delegates write to the loggers of the most recently
     * built or reconfigured one.
     */
    protected static LoggerSpi logATN = null;
    protected static LoggerSpi logIA = null;
    
    /**
     * Protocol version passed to every bind: the connection factory's principal bind, the user
     * bind in authenticate, and the binds in changeUserPassword.
     */
    private static final int LDAP_VERSION = 3;

    // The size of the pool of initial management of LDAP connections
    private static final int POOL_SIZE = 6;

    // The number of attempts to get a connection
    private static final int MAXATTEMPTS = 2;

    // System property for hierarchical group memberships
    public static final String ADMIN_HIERARCHY_GROUP_PROP =
        "weblogic.security.hierarchyGroupMemberships";

    // System property for the connection pool size
    public static final String LDAP_DELEGATE_POOL_SIZE_PROP =
        "weblogic.security.providers.authentication.LDAPDelegatePoolSize";

    /**
     * Stored in the user cache in place of a GUID when an entry has none, so a lookup can tell
     * "known to have no GUID" from "not cached"; getGuidAttrValue turns it back into null.
     */
    private static final String NONE = "None";

    /**
     * Starts at POOL_SIZE. The constructor then replaces it with the MBean value, and then with
     * the system property when that parses. The bean listener can change it later and rebuild the
     * pools at the new size.
     */
    private int poolSize = POOL_SIZE;

    protected ProviderMBean providerMBean;

    protected AuthenticationSecurityHelper securityHelper;

    protected String realmName;
    protected String domainName;
    /**
     * Candidate servers for the connection factory. The constructor adds one entry before calling
     * initialize(), which reads element 0, so the vector must not be empty by then.
     */
    protected Vector   serverInfo;
    /**
     * Server the factory currently connects to, with its index on the next line. Both move forward
     * when a server runs out of retries, and later connections keep using the new server. This
     * entry's principal and credential are also what changeUserPassword rebinds with.
     */
    private   LDAPServerInfo currServerInfo;
    private   int      currServerInfoIdx;
    /**
     * Counter behind getNextCursorId; only that synchronized method changes it.
     */
    private   int      nextCursorId;
    private boolean  keepAliveEnabled = false;

    //
    // User cache default sizes.
    //
    protected static final int defaultMaxEntriesInCache = 655;
    protected static final int defaultCacheTTL = 60;           // 60 Seconds.

    /**
     * Stays true from construction until initializeUserCache reads the MBean, while userCache is
     * still null. No code that touches the cache may run before the constructor's last step.
     */
    protected boolean userCacheEnabled = true;
    protected int   maxEntriesInCache = defaultMaxEntriesInCache;
    protected int   cacheTTL          = defaultCacheTTL;
    protected LDAPAtnCache userCache    = null;

    //
    // Group membership hierarchy cache sizes
    //
    protected static final int defaultMaxGroupMembershipsInCache = 100;
    protected static final int defaultGroupHierarchyCacheTTL = 60;           // 60 Seconds.

    /**
     * Assumed true until getGroupMembershipCache first runs initializeGroupMembershipCache, which
     * sets it from the MBean.
     */
    protected boolean groupMembershipCacheSupported = true;
    protected int maxGroupMembershipsInCache = defaultMaxGroupMembershipsInCache;
    protected int groupHierarchyCacheTTL = defaultGroupHierarchyCacheTTL;
    /**
     * Makes the lazy group membership cache setup in getGroupMembershipCache run only once per
     * instance.
     */
    private boolean groupMembershipCacheInitialized = false;
    protected GroupMembershipCache groupMembershipCache = null;
    /**
     * Set to false only when the schema reports the static group name attribute as case-ignore.
     * The hierarchy cache is then built to compare group names without case.
     */
    protected boolean groupNamesCaseSensitive = true;
    private static final int LDAP_SYNTAX_CIS = LDAPSchemaElement.cis;

    //
    // Active Directory Group Optimization
    //
    private static final int defaultMaxSIDsInCache = 500;
    /**
     * Set only for the MBean subtype checked in setActiveDirectoryTokenGroupsLookup. When true,
     * oneShotGroupMembershipLookup resolves a user's groups from the tokenGroups attribute of the
     * user's entry.
     */
    private boolean activeDirectoryTokenGroupOptimizationEnabled = false;
    private int maxSIDsInCache = defaultMaxSIDsInCache;
    /**
     * Maps escaped SID strings to group names. It stays null unless SID caching is turned on, and
     * an empty-string value marks a SID that matched no group.
     */
    private ActiveDirectorySIDToGroupCache SIDCache = null;
    /**
     * Holds the single attribute name read from the user entry in the token group lookup; it is
     * set only when that lookup is enabled.
     */
    private String [] tokenGroupAttr = null;

    /** The object class of a user. */
    private String userObjectClass;

    /** The attibute to match when searching for the user's name. */
    protected String userNameAttribute;

    /** The attribute holding the entry's GUID. */
    protected String guidAttribute;

    /** The attribute used to determine if a user is a member
     * of a dynamic group. */
    private String userDynamicGroupDNAttribute;


    /** The DN to search under when looking for users. */
    protected String userBaseDN;

    /** The scope to search when looking for users; defaults to SUB. */
    private String userSearchScope;

    /** The filter to search when looking for specific users. */
    protected String userFromNameFilter;

    /** The filter to search when looking for all users. */
    public String allUsersFilter;

    // The DN to search under when looking for groups.
    protected String groupBaseDN;

    // The scope to search when looking for groups; defaults to SUB.
    protected String groupSearchScope;

    // The filter to search when looking for specific groups.
    protected String groupFromNameFilter;

    // The filter to search when looking for all groups.
    protected String allGroupsFilter;

    // The object class of a static group.
    protected String staticGroupObjectClass;

    // The attribute to match when searching for the group's name.
    private String staticGroupNameAttribute;

    // The attribute to match when searching for the group's/
    // member's name.
    private String staticMemberDNAttribute;

    // The filter to search to determine all static groups a member
    // belongs to when given the member's DN.
    protected String staticGroupDNsfromMemberDNFilter;

    /** The object class of a dynamic group. */
    private String dynamicGroupObjectClass;

    // The attibute to match when searching for the group's name.
    private String dynamicGroupNameAttribute;

    // The attibute used to determine the members of a dynamic group.
    private String dynamicMemberURLAttribute;

    /** The filter to user when a user is trying to authenticate. */
    private String userAccountControlFilter; 

    /**
      *  A boolean indicating whether the username from the LDAP directory or
      *  the name specified in login method of the authentication service must be used as the
      *  principal.
      */
    private boolean useRetrievedUserNameAsPrincipal = false;

    /**
      *  A boolean indicating whether a member already in a group can be added to the group
      */
    private boolean ignoreDuplicateMembers = false;
    
    /**
     * The style as stored, limited or unlimited, alongside its numeric type on the next line; null
     * or unknown input is stored as unlimited.
     */
    private String groupMembershipSearching;
    private int    groupMembershipSearchingType;
    private final static String GROUP_SEARCH_LIMITED_STRING = "limited";
    private final static String GROUP_SEARCH_UNLIMITED_STRING = "unlimited";
    private final static String GROUP_SEARCH_DEFAULT_STRING = "unlimited";
    public  final static int    GROUP_SEARCH_LIMITED = 1;
    public  final static int    GROUP_SEARCH_UNLIMITED = 2;
    private final static int    GROUP_SEARCH_DEFAULT = GROUP_SEARCH_UNLIMITED;
    private int    maxGroupMembershipSearchLevel;
    private int minimumPasswordLength;

    /**
     * Attributes requested when a user's DN is looked up. By LDAP convention the name 1.1 asks the
     * server for no attributes, so only the DN comes back. initialize() swaps in the GUID
     * attribute when one is configured, so that getDNForUser can cache the GUID together with the
     * DN.
     */
    protected String userAttrs[] = { "1.1" };

    /**
     * The same no-attributes request, used by deleteSubTree, which needs only each child's DN.
     */
    private final static String[] DELETE_ATTRS = { "1.1" };
    public final static String OBJECTCLASS_ATTR = "objectclass";
    public final static String CN_ATTR = "cn";
    private final static String SN_ATTR = "sn";
    private final static String UID_ATTR = "uid";
    public final static String OU_ATTR = "ou";
    public final static String DC_ATTR = "dc";
    public final static String DESC_ATTR = "description";
    private final static String PASS_ATTR = "userpassword";
    /**
     * User-side membership attribute. addMemberToGroup records a user's groups as group DNs here,
     * on the user's own entry, while group members go into the parent group's static member
     * attribute.
     */
    private final static String WLSMEMBEROF_ATTR = "wlsMemberOf";

    private final static String[] DESC_ATTRS = { DESC_ATTR };
    private final static String[] PASS_ATTRS = { PASS_ATTR };
    /**
     * Object classes given to every user that createUser adds. The attributes written there (cn,
     * sn, uid, description, userpassword) are the ones these classes provide.
     */
    private final static String[] USER_OBJECTCLASS_VALUES = {
        "top", "person", "organizationalPerson",
        "inetOrgPerson", "wlsUser" };
    private final static String OU_PEOPLE_VALUE = "people";
    public final static String[] DYNGROUP_OBJECTCLASS_VALUES =
    { "top", "groupOfURLs" };
    /**
     * Object classes for groups made by createGroup, so that one entry can hold both static member
     * DNs and a member URL.
     */
    public final static String[] GROUP_OBJECTCLASS_VALUES =
    { "top", "groupOfURLs", "groupOfUniqueNames" };
    private final static String OU_GROUP_VALUE = "groups";
    private final static String[] TEXT_FORMAT = { "TEXT" };
    private final static String USER_KW = "user:";
    private final static String PASS_KW = "password:";
    private final static String DESC_KW = "description:";
    private final static String GROUP_KW = "group:";
    private final static String MEMBER_KW = "member:";

    /**
     * Constraints for single-user lookups, built in initialize() with the referral and time-limit
     * settings. They are shared by all threads, so callers must not change them.
     */
    public LDAPSearchConstraints userConstraints;
    protected final static String GROUP_ATTRS[] = { "1.1" };
    protected int userScope  = LDAPConnection.SCOPE_SUB;
    protected int groupScope = LDAPConnection.SCOPE_SUB;
    protected LDAPSearchConstraints groupConstraints;
    private   String[] getGroupAttrs;
    private   String[] getDynamicGroupAttrs;
    private   String[] getGroupMemberAttrs;
    /**
     * Constraints for group listing and member searches: batch size 100 and no limit on results.
     * When a caller asks for a limit, listGroups copies them and changes only the maximum number
     * of results.
     */
    private   LDAPSearchConstraints getGroupConstraints;
    private   String[] getUserAttrs;
    private   String[] getMemberOfAttrs;
    private   String[] getStaticMemberDNAttrs;
    private   LDAPSearchConstraints getUserConstraints;
    /**
     * Once true, checkHierarchy returns at once; create() clears it to force a new check.
     */
    private boolean checkedHierarchy = false;
    /**
     * Pool for administrative work; LDAPFactory binds its connections as the configured principal.
     * The pool is replaced, not reused, when the credential or pool size changes, or when
     * authenticate sees a connection failure.
     */
    private Pool defaultConnPool;
    /**
     * Pool whose connections authenticate rebinds as the user being checked. Only authenticate
     * draws from it, so a connection left bound as a user is never handed to the administrative
     * searches.
     */
    private Pool authConnPool;

    private boolean followReferrals = false;
    private boolean bindAnonymously = false;
    private int resultsTimeLimit = 0;
    private int connectTimeout = 0;
    private int parallelConnectDelay = 0;
    /**
     * Credentials the library uses when a referral leads to another server. Built in initialize()
     * only when referrals are followed; null otherwise.
     */
    private LDAPAtnRebindImpl rebindImpl = null;
    /**
     * When true, isMember also counts a group as a member of every group whose DN its own DN ends
     * with, even without a stored membership.
     */
    private boolean hierarchicalGroupMemberships = false;

    /**
     * Characters refused anywhere in a new group name; a leading '#' or double quote is refused as
     * well, since those are special at the start of a DN value. The user set below allows '<' and
     * '>'.
     */
    private static final char[] ILLEGAL_GROUP_CHAR_SET =
        { '\\', ',', ';', '+', '=', '<', '>' };

    private static final char[] ILLEGAL_USER_CHAR_SET =
        {'\\', ',', ';', '+', '=' };

    // Connections are created and closed by other methods.
    protected LDAPAtnDelegate(){
    }

    /**
     * Names the attribute methods accept, compared without case by isUserAttributeNameSupported.
     * getSupportedUserAttributeNames returns this array itself, not a copy.
     */
    private static final String[] supportedUserAttributes = { "displayname",
                                                              "employeenumber",
                                                              "employeetype",
                                                              "givenname",
                                                              "homephone",
                                                              "mail",
                                                              "title",
                                                              "preferredlanguage",
                                                              "departmentnumber",
                                                              "facsimiletelephonenumber",
                                                              "mobile",
                                                              "pager",
                                                              "telephonenumber",
                                                              "postaladdress",
                                                              "street",
                                                              "l",
                                                              "st",
                                                              "postofficebox",
                                                              "c",
                                                              "homepostaladdress"
    };
    
    //Property to set the time interval in seconds to use for logging the ldap connection fail warning message
    public static String CONN_FAIL_LOG_INTERVAL = "weblogic.security.providers.authentication.connWarningLogIntervalSeconds";
    /**
     * Minimum gap, in milliseconds, between two connection-failure warnings for the same server
     * URL; the static block below can replace it.
     */
    private static int LOG_PERIOD = 10*60*1000; // set default 10 minutes
 
    /**
     * Socket connect timeout in seconds, read from a system property. 0 leaves the socket
     * factories connecting without a timeout of their own.
     */
    private static int socketTimeout = 0;
    
    static {
        // Both properties share one try block. A log-interval value that fails to parse also
        // leaves the socket timeout unread, and in every failing case the defaults stay.
        try {
            String conFailIntervalStr = System.getProperty(CONN_FAIL_LOG_INTERVAL);
            if (conFailIntervalStr != null) {
                int interval = Integer.parseInt(conFailIntervalStr);
                // The property is given in seconds: a value of 60 gives 60000 ms.
                LOG_PERIOD =  interval * 1000;
            }
            
            String str_socket_timeout = System.getProperty("weblogic.security.providers.authentication.ldap.socketTimeout");
            if (str_socket_timeout != null) {
                socketTimeout = Integer.parseInt(str_socket_timeout);
            }
        } catch (Exception e) {
        // ignore
        }
    }

    private LdapAccountDelegate accountDelegate;

    /**
     * Each factory is created once, on first use, and kept in a static field. Every delegate in
     * the JVM therefore shares it, together with the keepAlive, timeout and provider name it was
     * built with.
     */
    private static LDAPSocketFactory atnSSLSocketFactory = null;
    private static LDAPSocketFactory atnSocketFactory = null;

    /**
     * Copies each MBean setting through its setter, so the setters' rules apply, such as empty
     * strings becoming null and scope text being parsed.
     */
    public LDAPAtnDelegate(LDAPAuthenticatorMBean provLDAPMBean)
    {
    	providerMBean = provLDAPMBean;
    	securityHelper = AuthenticationSecurityHelper.getInstance(provLDAPMBean);
        logATN=securityHelper.getATNServiceLogger();
        logIA=securityHelper.getIAServiceLogger();
        
        // Create the server information vector.
        serverInfo = new Vector();

        setUserObjectClass(provLDAPMBean.getUserObjectClass());
        setUserNameAttribute(provLDAPMBean.getUserNameAttribute());
        setGuidAttribute(provLDAPMBean.getGuidAttribute());
        setUserDynamicGroupDNAttribute(provLDAPMBean.getUserDynamicGroupDNAttribute());

        // Now set the User and Group search criteria information.
        setUserBaseDN(provLDAPMBean.getUserBaseDN());
        setUserSearchScope(provLDAPMBean.getUserSearchScope());

        setUserFromNameFilter(provLDAPMBean.getUserFromNameFilter());
        setAllUsersFilter(provLDAPMBean.getAllUsersFilter());

        setGroupBaseDN(provLDAPMBean.getGroupBaseDN());
        setGroupSearchScope(provLDAPMBean.getGroupSearchScope());

        setGroupFromNameFilter(provLDAPMBean.getGroupFromNameFilter());
        setAllGroupsFilter(provLDAPMBean.getAllGroupsFilter());
        setStaticGroupObjectClass(provLDAPMBean.getStaticGroupObjectClass());
        setStaticGroupNameAttribute(provLDAPMBean.getStaticGroupNameAttribute());
        setStaticMemberDNAttribute(provLDAPMBean.getStaticMemberDNAttribute());
        setStaticGroupDNsfromMemberDNFilter(provLDAPMBean.getStaticGroupDNsfromMemberDNFilter());
        setDynamicGroupObjectClass(provLDAPMBean.getDynamicGroupObjectClass());
        setDynamicGroupNameAttribute(provLDAPMBean.getDynamicGroupNameAttribute());
        setDynamicMemberURLAttribute(provLDAPMBean.getDynamicMemberURLAttribute());

        setFollowReferrals(provLDAPMBean.isFollowReferrals());
        setBindAnonymouslyOnReferrals(provLDAPMBean.isBindAnonymouslyOnReferrals());
        setResultsTimeLimit(provLDAPMBean.getResultsTimeLimit());
        setConnectTimeout(provLDAPMBean.getConnectTimeout());
        // System property overide
        setConnectionPoolSize(provLDAPMBean.getConnectionPoolSize());
        // The system property overrides the MBean pool size. A non-numeric value such as abc
        // throws inside the try, and the MBean value stays.
        try {
            String poolSizeProp = System.getProperty(LDAP_DELEGATE_POOL_SIZE_PROP);
            if ((poolSizeProp != null) && (poolSizeProp.length() > 0)) {
                setConnectionPoolSize(new Integer(poolSizeProp));
            }
        } catch (Exception ignore) {
        }
        setParallelConnectDelay(provLDAPMBean.getParallelConnectDelay());
        setGroupMembershipSearching(provLDAPMBean.getGroupMembershipSearching());
        setMaxGroupMembershipSearchLevel(provLDAPMBean.getMaxGroupMembershipSearchLevel());
        setUseRetrievedUserNameAsPrincipal(provLDAPMBean.getUseRetrievedUserNameAsPrincipal());
        setIgnoreDuplicateMembership(provLDAPMBean.getIgnoreDuplicateMembership());
        setKeepAliveEnabled(provLDAPMBean.isKeepAliveEnabled());
        // Turns the token group lookup on only for the matching MBean subtype; other providers
        // keep it off.
        setActiveDirectoryTokenGroupsLookup(provLDAPMBean);

        // Allow the system to make the hierarchical groupname
        // construction enabled.
        setHierarchyGroupMemberships(Boolean.getBoolean(ADMIN_HIERARCHY_GROUP_PROP));

        // Setup the created account filter based on the MBean.
        if(provLDAPMBean instanceof ActiveDirectoryAuthenticatorMBean) {
            // Only for this MBean subtype is account state checked. getDNForUser and
            // getEntryForUser AND this filter into the user search when authenticating, so a user
            // it excludes is not found and cannot bind.
            userAccountControlFilter =
                "(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
        }
        
    	// The MBean's connection settings become the only server entry, which initialize() then
    	// makes current.
    	addServerInfo(new LDAPServerInfo(false, provLDAPMBean.getHost(),
    												  provLDAPMBean.getPort(),
                                                      provLDAPMBean.isSSLEnabled(),
                                                      provLDAPMBean.getPrincipal(),
                                                      provLDAPMBean.getCredential(),
                                                      provLDAPMBean.isCacheEnabled(),
                                                      provLDAPMBean.getCacheSize(),
                                                      provLDAPMBean.getCacheTTL(),
                                                      provLDAPMBean.getConnectionRetryLimit()));

        // Must run after every setter above and after addServerInfo, because it derives filters
        // and constraints from those fields, reads server entry 0 and builds both pools.
        initialize();

        // Register the bean update listener to get notifications (mainly credential change)
        provLDAPMBean.addBeanUpdateListener(createBeanUpdateListener());

        // ...and the cache, if used.
        initializeUserCache(provLDAPMBean);


        if(logATN.isDebugEnabled()){
            logATN.debug("Created LDAPAtnDelegate = " + this);
        }
    }

    /**
     * Only activateUpdate acts; prepare and rollback accept every change. A credential change
     * updates the current server entry and rebuilds the admin pool so new connections bind with
     * the new secret, while authConnPool keeps its connections. A pool size change rebuilds both
     * pools at the new size.
     */
    private BeanUpdateListener createBeanUpdateListener()
    {
        return new BeanUpdateListener()
        {
            public void prepareUpdate(BeanUpdateEvent event)
                    throws BeanUpdateRejectedException
            {
            }

            public void activateUpdate(BeanUpdateEvent event)
            {
                // Events whose source is not an LDAPAuthenticatorMBean are ignored.
                if (event.getSourceBean() instanceof LDAPAuthenticatorMBean)
                {
                    BeanUpdateEvent.PropertyUpdate[] propertyUpdates =
                            event.getUpdateList();

                    for (int i = 0; i < propertyUpdates.length; i++) {
                        if (logATN.isDebugEnabled()) {
                            logATN.debug("\n\tChanged attributes: " +
                                    propertyUpdates[i].getPropertyName() +
                                    "\n\tisDynamic:" + propertyUpdates[i].isDynamic());
                        }
                        // The encrypted and the plain property names both count, matched without
                        // case.
                        if (propertyUpdates[i].getPropertyName().equalsIgnoreCase("CredentialEncrypted") ||
                                propertyUpdates[i].getPropertyName().equalsIgnoreCase("Credential")) {
                            // credential property for LDAP Authenticator MBean has been changed
                            // Need to re-construct connection pool with the change.
                            currServerInfo.setCredential(((LDAPAuthenticatorMBean)event.getSourceBean()).getCredential());
                            // Re-create connection pool with the new credential
                            if (logATN.isDebugEnabled()) {
                                logATN.debug("Credential was changed, conneciton pool will be re-constructed then.");
                            }
                            // LDAPFactory reads currServerInfo each time it connects, so the
                            // credential is set before the new pool exists; the old pool is closed
                            // first.
                            defaultConnPool.close();
                            defaultConnPool = new Pool(new LDAPFactory(keepAliveEnabled), poolSize);
                        }
                        // Connection pool size was changed, re-create connection pools
                        if (propertyUpdates[i].getPropertyName().equalsIgnoreCase("ConnectionPoolSize")) {
                            poolSize = ((LDAPAuthenticatorMBean)event.getSourceBean()).getConnectionPoolSize();
                            // Re-create connection pools with the new size
                            if (logATN.isDebugEnabled()) {
                                logATN.debug("Connection pool size was changed, conneciton pool will be re-constructed then.");
                            }
                            defaultConnPool.close();
                            defaultConnPool = new Pool(new LDAPFactory(keepAliveEnabled), poolSize);
                            authConnPool.close();
                            authConnPool = new Pool(new LDAPFactory(keepAliveEnabled), poolSize);
                        }
                    }
                }
            }

            public void rollbackUpdate(BeanUpdateEvent event)
            {
            }
        };
    }

    // Set methods in support of the constructor
    void setUserObjectClass(String userObjectClass) {
        this.userObjectClass = userObjectClass; }

    void setUserNameAttribute(String userNameAttribute) {
        this.userNameAttribute = userNameAttribute; }

    void setGuidAttribute(String guidAttribute) {
        this.guidAttribute = guidAttribute;
    }

    String getUserNameAttribute() { return userNameAttribute; }
    String getGuidAttribute() { return guidAttribute; }

    /**
     * An empty string is stored as null, so the null checks in isMember and createGroup turn that
     * dynamic membership path off.
     */
    void setUserDynamicGroupDNAttribute(String userDynamicGroupDNAttribute) {
        this.userDynamicGroupDNAttribute = userDynamicGroupDNAttribute;
        if(   (this.userDynamicGroupDNAttribute != null)
           && (this.userDynamicGroupDNAttribute.length() == 0) ) {
            this.userDynamicGroupDNAttribute = null;
        }
    }

    public String getUserDynamicGroupDNAttribute() {
        return userDynamicGroupDNAttribute; }

    void setUserBaseDN(String base) { userBaseDN = base; }

    /**
     * The text is kept for toString and the parsed scope for searches. makeScope throws for text
     * it does not recognize, so a bad MBean value makes the constructor fail.
     */
    void setUserSearchScope(String scopeStr) {
        userSearchScope = scopeStr;
        userScope = makeScope("user", scopeStr);
    }

    void setUserFromNameFilter(String filter) {
        userFromNameFilter = filter;
    }

    void setAllUsersFilter(String filter) {
        allUsersFilter = filter;
    }

    void setGroupBaseDN(String base) { groupBaseDN = base; }

    void setGroupSearchScope(String scopeStr) {
        groupSearchScope = scopeStr;
        groupScope = makeScope("group", scopeStr);
    }

    void setGroupFromNameFilter(String filter) {
        groupFromNameFilter = filter;
    }

    void setAllGroupsFilter(String filter) {
        allGroupsFilter = filter;
    }

    void setStaticGroupObjectClass(String staticGroupObjectClass) {
        this.staticGroupObjectClass = staticGroupObjectClass;
    }

    void setStaticGroupNameAttribute(String staticGroupNameAttribute) {
        this.staticGroupNameAttribute = staticGroupNameAttribute;
    }

    String getStaticGroupNameAttribute() {
        return staticGroupNameAttribute;
    }

    void setStaticMemberDNAttribute(String staticMemberDNAttribute) {
        this.staticMemberDNAttribute = staticMemberDNAttribute;
    }

    String getStaticMemberDNAttribute() {
        return staticMemberDNAttribute;
    }

    void setStaticGroupDNsfromMemberDNFilter(String groupDNsfromMemberDNFilter){
        this.staticGroupDNsfromMemberDNFilter = groupDNsfromMemberDNFilter;
    }

    /**
     * Empty is stored as null, and initialize() then builds group filters for static groups only.
     */
    void setDynamicGroupObjectClass(String dynamicGroupObjectClass) {
        this.dynamicGroupObjectClass = dynamicGroupObjectClass;
        if(   (this.dynamicGroupObjectClass != null)
           && (this.dynamicGroupObjectClass.length() == 0) ) {
            this.dynamicGroupObjectClass = null;
        }
    }

    String getDynamicGroupObjectClass() {
        return dynamicGroupObjectClass; }

    void setDynamicGroupNameAttribute(String dynamicGroupNameAttribute) {
        this.dynamicGroupNameAttribute = dynamicGroupNameAttribute;
        if(   (this.dynamicGroupNameAttribute != null)
           && (this.dynamicGroupNameAttribute.length() == 0) ) {
            this.dynamicGroupNameAttribute = null;
        }
    }

    String getDynamicGroupNameAttribute() {
        return dynamicGroupNameAttribute; }

    void setDynamicMemberURLAttribute(String dynamicMemberURLAttribute) {
        this.dynamicMemberURLAttribute = dynamicMemberURLAttribute;
        if(   (this.dynamicMemberURLAttribute != null)
           && (this.dynamicMemberURLAttribute.length() == 0) ) {
            this.dynamicMemberURLAttribute = null;
        }
    }

    public String getDynamicMemberURLAttribute() {
        return dynamicMemberURLAttribute; }

    /**
     * Checked by createUser, changeUserPassword and resetUserPassword; a password shorter than
     * this is refused before any connection is taken.
     */
    void setMinimumPasswordLength(int minimumPasswordLength) {
        this.minimumPasswordLength = minimumPasswordLength;
    }

    void setFollowReferrals(boolean followReferrals) {
        this.followReferrals = followReferrals;
    }
    
    boolean getFollowReferrals(){
    	return this.followReferrals;
    }

    void setBindAnonymouslyOnReferrals(boolean bindAnonymously) {
        this.bindAnonymously = bindAnonymously;
    }
    
    boolean getBindAnonymouslyOnReferrals(){
    	return this.bindAnonymously;
    }

    void setResultsTimeLimit(int resultsTimeLimit) {
        this.resultsTimeLimit = resultsTimeLimit;
    }
    
    int getResultsTimeLimit(){
    	return this.resultsTimeLimit;
    }

    void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    int getConnectTimeout(){
    	return this.connectTimeout;
    }

    /**
     * Only pools built afterwards use the new size; initialize() and the bean listener read it.
     */
    void setConnectionPoolSize(int poolSize){
        this.poolSize = poolSize;
    }

    int getConnectionPoolSize(){
        return this.poolSize;
    }

    void setParallelConnectDelay(int parallelConnectDelay){
        this.parallelConnectDelay = parallelConnectDelay;
    }

    int getParallelConnectDelay(){
        return this.parallelConnectDelay;
    }

    void setHierarchyGroupMemberships(boolean hierarchyGroupMemberships){
        this.hierarchicalGroupMemberships = hierarchyGroupMemberships;
    }
    
    boolean getHierarchyGroupMemberships(){
     return this.hierarchicalGroupMemberships;   
    }
    
    /**
     * Matching ignores case: LIMITED and limited both select GROUP_SEARCH_LIMITED, while null or
     * any other text falls back to unlimited.
     */
    public void setGroupMembershipSearching(String searchStyle){
        if( searchStyle == null ){
            this.groupMembershipSearching = GROUP_SEARCH_DEFAULT_STRING;
            this.groupMembershipSearchingType = GROUP_SEARCH_DEFAULT;
            return;
        }
        
        if( searchStyle.equalsIgnoreCase(this.GROUP_SEARCH_UNLIMITED_STRING) ){
            this.groupMembershipSearching = GROUP_SEARCH_UNLIMITED_STRING;
            this.groupMembershipSearchingType = GROUP_SEARCH_UNLIMITED;
        } else
        if( searchStyle.equalsIgnoreCase(this.GROUP_SEARCH_LIMITED_STRING) ){
            this.groupMembershipSearching = GROUP_SEARCH_LIMITED_STRING;
            this.groupMembershipSearchingType = GROUP_SEARCH_LIMITED;
        } else {
            this.groupMembershipSearching = GROUP_SEARCH_UNLIMITED_STRING;
            this.groupMembershipSearchingType = GROUP_SEARCH_DEFAULT;
        }
    }

    public String getGroupMembershipSearching(){
        return this.groupMembershipSearching;
    }
    
    public int getGroupMembershipSearchingType(){
        return this.groupMembershipSearchingType;
    }

    /**
     * Negative levels are clamped to 0, so -3 is stored as 0.
     */
    public void setMaxGroupMembershipSearchLevel(int level){
        if( level < 0 ){
            this.maxGroupMembershipSearchLevel = 0;
        } else {
            this.maxGroupMembershipSearchLevel = level;
        }
    }
    
    public int getMaxGroupMembershipSearchLevel(){
        return this.maxGroupMembershipSearchLevel;
    }

    public void setUseRetrievedUserNameAsPrincipal(boolean useRetrievedUserNameAsPrincipal){
        this.useRetrievedUserNameAsPrincipal = useRetrievedUserNameAsPrincipal;
    }

    public boolean getUseRetrievedUserNameAsPrincipal(){
        return this.useRetrievedUserNameAsPrincipal;
    }
    
    public void setIgnoreDuplicateMembership(boolean ignoreDuplicateMembers){
        this.ignoreDuplicateMembers = ignoreDuplicateMembers;
    }

    public boolean getIgnoreDuplicateMembership(){
        return this.ignoreDuplicateMembers;
    }
    
    public void setKeepAliveEnabled(boolean keepAliveEnabled){
    	this.keepAliveEnabled = keepAliveEnabled;
    }

    /**
     * Appends only. initialize() starts from element 0, and the factory moves on to later entries
     * when a server runs out of retries.
     */
    public void addServerInfo(LDAPServerInfo serverInfo){
    	this.serverInfo.addElement(serverInfo);
    }
    
    public LoggerSpi getATNServiceLogger(){
    	return logATN;
    }
    
    public LoggerSpi getIAServiceLogger(){
        return logIA;
    }

    /**
     * The cursor methods forward to LDAPAtnListerManager, which holds the name lists that the
     * listing methods here register.
     */
    public boolean haveCurrent(String listerCursor)
      throws InvalidCursorException
    {
        return LDAPAtnListerManager.haveCurrent(listerCursor);
    }

    public void advance(String listerCursor)
      throws InvalidCursorException
    {
        LDAPAtnListerManager.advance(listerCursor);
    }

    public void close(String listerCursor)
      throws InvalidCursorException
    {
        LDAPAtnListerManager.close(listerCursor);
    }

    /**
     * An LDAPException raised while reading the list becomes an unchecked LDAPAtnDelegateException
     * that names the cursor.
     */
    public String getCurrentName(String listerCursor)
      throws InvalidCursorException
    {
        LDAPAtnNameList nameList = LDAPAtnListerManager.getNameList(listerCursor);
        try {
            return nameList.getCurrentName();
        }
        catch (LDAPException le) {
            throw new LDAPAtnDelegateException(SecurityLogger.getHaveCurrentError(listerCursor), le);
        }
    }

    /**
     * A null cursor, or one the manager does not know, gives InvalidCursorException before the
     * list is read.
     */
    public String getCurrentDNName(String listerCursor)
      throws InvalidCursorException
    {
        try
        {
            if (listerCursor == null)
            {
                throw new InvalidCursorException(SecurityLogger.getCursorIsNull());
            }
            LDAPAtnNameList nameList = LDAPAtnListerManager.getNameList(listerCursor);
            if (nameList == null)
            {
                throw new InvalidCursorException(
                        SecurityLogger.getCursorNotFound(listerCursor));
            }
            return nameList.getCurrentDNName();
        }
        catch (LDAPException le)
        {
            throw new LDAPAtnDelegateException(
                    SecurityLogger.getHaveCurrentError(listerCursor), le);
        }
    }

    /**
     * Copies the current group's DN and GUID from a member-groups cursor into the user cache, so
     * later getDNForGroup and getGuidAttrValue calls can skip a search. Other cursor kinds, and a
     * disabled cache, are ignored; a null GUID is stored as NONE by cacheGuid.
     */
    public void cacheGroup(String groupCursor)throws InvalidCursorException{ 
    	
    	if (userCacheEnabled == false){
    		return;
    	}
    	
        LDAPAtnNameList list =
                LDAPAtnListerManager.getNameList(groupCursor);
        if(   (list != null)
           && (list instanceof LDAPAtnMemberGroupsNameList) ) {
            LDAPAtnMemberGroupsNameList nameList =
                (LDAPAtnMemberGroupsNameList) list;
            try{
                String currentName = nameList.getCurrentName();
                if (currentName != null) {
                    String currentDNName = nameList.getCurrentDNName();
                    if (currentDNName != null) {
                        userCache.putGroupDN(currentName, currentDNName);
                    }
                    cacheGuid(currentName, false, nameList.getCurrentGuid());
                }
            } catch (LDAPException le) {
              throw new LDAPAtnDelegateException(SecurityLogger.getHaveCurrentError(groupCursor), le);
            }
        }
    }

    /**
     * Set/Replace the existing description property for the input
     * user (OR GROUP) as name.
     * This method adds the description for the entry.  it replaces the
     * existing description(s).
     *
     * @param name - the user (OR group) as name entity.
     * @param description - the input (new) description to replace the existing
     * description(s) for this user (OR group) as name
     * @exception NotFoundException occurs if the user (OR group) as name
     * could not be found
     *
     */
    public void setDescription(String name, String description, boolean isUser )
        throws NotFoundException, InvalidParameterException
    {
        if (name == null ) {
            throw new InvalidParameterException(SecurityLogger.getNameCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("set description for user/group:" + name+ ",desc:" +description );
        }
        
        // The wrapper takes a pooled connection only when getDNForUser or getDNForGroup first
        // needs one, and the modify below reuses that same connection.
        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            // Users are looked up with the account filter off (false), so a user whom the
            // authentication filter would exclude can still be edited.
            String nameDN = isUser ? getDNForUser(conn, name, false) : getDNForGroup(conn, name);

            if(nameDN == null) {
                throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(name));
            }

            LDAPModificationSet modSet = new LDAPModificationSet();
            // All existing description values are replaced by this one.
            modSet.add(LDAPModification.REPLACE, new LDAPAttribute(DESC_ATTR, description));

            conn.getConn().modify(nameDN, modSet);


        } catch(LDAPException e) {
        	// On error the connection is disconnected and dropped from the wrapper, so the finally
        	// block returns nothing to the pool. handleLdapException then always throws. The same
        	// pattern recurs throughout the class.
        	disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(e, SecurityLogger.getErrorSettingDesc(name));
        }
        finally {
            returnConnection(conn);
        }   
    }  
    /**
     * Get the description property for the input
     * user (OR GROUP) as userOrGroupName.
     * This method returns the description FIRST description
     * for the user(OR GROUP) as userOrGroupName.
     *
     * @param userOrGroupName - the user (OR group) as userOrGroupName entity.
     * @param isUser - boolean indicating userOrGroupName is a user or a group
     * @return String description of the user (OR group)
     * @exception NotFoundException occurs if the user (OR group) could not be found
     * @exception InvalidParameterException occurs if the user or group is null
     *
     */
    public String getDescription(String userOrGroupName, boolean isUser )
        throws NotFoundException, InvalidParameterException
    {

        if (userOrGroupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getNameCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("get description for user/group:" + userOrGroupName);
        }


        // The name is filter-escaped before it replaces %u or %g, so a name such as a*b is
        // searched literally as a\2ab rather than as a wildcard.
        LDAPConnection conn = getConnection();
        try {
            LDAPSearchResults search;
            if(isUser) {
                String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(userOrGroupName));

                if(logATN.isDebugEnabled()) {
                    logATN.debug("search(\"" + userBaseDN + "\", \"" + filter
                               + "\", " + scopeToString(userScope) + ")");
                }

                search = conn.search(userBaseDN,
                                         userScope,
                                         filter, DESC_ATTRS,
                                         false, userConstraints);

            } else {
                String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(userOrGroupName));

                if(logATN.isDebugEnabled()) {
                    logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
                               + "\", " + scopeToString(groupScope) + ")");
                }

                search = conn.search(groupBaseDN,
                                         groupScope,
                                         filter, DESC_ATTRS,
                                         false, groupConstraints);
            }

           // No match gives NotFoundException, but a match with no description returns null.
           if (!search.hasMoreElements()) {
                    throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(userOrGroupName));
            }

           // Only the first matching entry is read; if the filter matches several, the rest are
           // ignored.
           LDAPEntry entry = search.next();
           if (entry == null) {
              return null;
           }    

           if (logATN.isDebugEnabled()) {
              logATN.debug("LDAP Entry for user/group " + userOrGroupName
                         + ": " + entry);
           }

           LDAPAttribute attr = entry.getAttribute(DESC_ATTR);
           if(attr == null){
                return null;
           }
              
           Enumeration enumVals = attr.getStringValues();

           if(enumVals != null) {
                if ( enumVals.hasMoreElements()) {
                     String desc =  (String) enumVals.nextElement();
                     if(logATN.isDebugEnabled()){
                        logATN.debug("get description returns:" + desc);
                     }
                     return desc;
                 } else {
                   return null;
                 }
            } else {
                return null;
            }
        } catch(LDAPException e) {
        	// conn is set to null after disconnecting so that the finally block does not return a
        	// broken connection to the pool.
        	disconnectConnection(conn);
        	conn = null;
            handleLdapException(e, null);
        }
        finally {
            returnConnection(conn);
        }
        return null;
    }

    // Group Searches

    /**
     * List a group members - both users and other groups that are
     * part of this group.
     *
     * @param groupName the group to be listed
     * @param userOrGroupNameWildcard the pattern to match in the name
     * @param maximumToReturn the maximum number to return, 0 means return
     * them all.
     * @return a LDAPAtnGroupMembersNameList Id with which you can get
     * the list's contents.
     * @exception NotFoundException occurs if the group isn't found.
     * @exception InvalidParameterException occurs if the group or member
     *            are null, or if the max is negative
     *
     */
    public String listGroupMembers( String groupName, String userOrGroupNameWildcard, int maximumToReturn )
        throws NotFoundException, InvalidParameterException
    {
        if (groupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }

        if(maximumToReturn < 0 ) {
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
        }

        if (userOrGroupNameWildcard == null ) {
            throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("list group members for group:" +groupName + " with wildcard:" +userOrGroupNameWildcard + " and return a max of"+maximumToReturn );
        }

        // The search requests the group's member attributes (the static member DN attribute and,
        // when configured, the member URL) so the name list can expand them.
        LDAPConnection conn = getConnection();
        try {
            String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(groupName));

            if (logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " + 
                          scopeToString(groupScope) + ")");
            }

            LDAPSearchResults search = conn.search(groupBaseDN,
                                                   groupScope,
                                                   filter, getGroupMemberAttrs,
                                                   false, getGroupConstraints);
            // An empty result means no group matched. The wildcard filters members later, inside
            // LDAPAtnGroupMembersNameList.
            if (!search.hasMoreElements()) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));
            }
            LDAPAtnNameList nameList =
                new LDAPAtnGroupMembersNameList(conn,
                                                this,
                                                search,
                                                userOrGroupNameWildcard,
                                                maximumToReturn,
                                                groupName,
                                                logATN);
            // The name list now owns this connection and the search results streaming over it.
            // conn is cleared so the finally block does not return it to the pool while the cursor
            // is still open.
            conn = null;
            String cursorName = LDAPAtnListerManager.addLister(nameList);
            return cursorName;
        } catch (LDAPException le) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(le, SecurityLogger.getErrorListingGroupMembers(groupName));
        } finally {
            returnConnection(conn);
        }

        return null;
    }

    // Group Searches

    /**
     * Creates a list of all the groups.
     *
     * @param groupNameWildcard the pattern to look for in the name.
     * @param maximumToReturn the maximum number to return, 0 means return
     * them all.
     * @return a String identifier for the resulting list on success.
     * @throws weblogic.management.utils.InvalidParameterException
     */
    public String listGroups(String groupNameWildcard, int maximumToReturn )
    throws InvalidParameterException
    {
        if (groupNameWildcard == null ) {
            throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
        } else if(maximumToReturn < 0 ) {
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("list groups:" + groupNameWildcard + " and return a max of:" + maximumToReturn );
        }

        LDAPConnection conn = getConnection();
        try {
            String filter = allGroupsFilter;
            // The wildcard * on its own uses allGroupsFilter. Any other pattern goes into
            // groupFromNameFilter with its asterisks kept: adm* with
            // (&(cn=%g)(objectclass=groupOfNames)) gives (&(cn=adm*)(objectclass=groupOfNames)),
            // while parentheses and backslashes are escaped.
            if(!groupNameWildcard.equals("*")) {
                filter = printf(groupFromNameFilter, 'g', getEncodedWildcard(groupNameWildcard));
            }

            if(logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
                        + "\", " + scopeToString(groupScope) + ")");
            }
            // A maximum of 0 reuses the shared constraints, whose result limit is 0, meaning none.
            // Any other value, such as 25, gets a copy that differs only in the maximum number of
            // results, so the shared object is never changed.
            LDAPSearchConstraints constraints = (maximumToReturn == 0) ?
                  getGroupConstraints : new LDAPSearchConstraints(
                  getGroupConstraints.getTimeLimit(),
                  getGroupConstraints.getServerTimeLimit(),
                  getGroupConstraints.getDereference(),
                  maximumToReturn, getGroupConstraints.getReferrals(),
                  getGroupConstraints.getBatchSize(),
                  getGroupConstraints.getRebindProc(),
                  getGroupConstraints.getHopLimit());

            LDAPSearchResults search = conn.search(groupBaseDN,
                                                   groupScope,
                                                   filter, getGroupAttrs,
                                                   false,
                                  constraints);
            LDAPAtnNameList nameList =
                new LDAPAtnGroupsNameList(conn, this, search, maximumToReturn, logATN);
            // As in listGroupMembers, the name list keeps the connection for the life of the
            // cursor.
            conn = null;
            String cursorName = LDAPAtnListerManager.addLister(nameList);
            return cursorName;
        } catch (LDAPException le) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(le, SecurityLogger.getErrorListingGroups(groupNameWildcard));
        } finally {
            returnConnection(conn);
        }

        return null;
    }

    /**
     * Is the input group found in the LDAPServer being managed, that is
     * contained within the BASE DN provided the group object class is accessible.
     *
     * @param groupName the group to be tested for containment.
     * @return a boolean - true if the group is in the LDAPServer managed, false otherwise.
     */
    public boolean groupExists(String groupName)
    throws InvalidParameterException
    {
        if (groupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }

        // Any LDAP error is reported as false rather than thrown, after the broken connection is
        // dropped.
        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            String groupDN = getDNForGroup(conn, groupName);
            if(groupDN == null) {
                return false;
            }
            return true;
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	nullConnection(conn);
            return false;
        }
        finally {
            returnConnection(conn);
        }
    }

    /**
     * Is the input user or group a member of the input group provided on whether
     * the recursive parameter is true.
     *
     * @param parentGroupName the group to be examined.
     * @param memberUserOrGroupName the member to be tested for containment.
     * @param recursive do a recursive scan of the group's members.
     * @return a boolean - true if the input group is a member of the input group, false otherwise.
     */
    public boolean isMember( String parentGroupName,
                             String memberUserOrGroupName,
                             boolean recursive )
        throws NotFoundException, InvalidParameterException
    {
        if (parentGroupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getParentGroupCanNotBeNull());
        }

        if (memberUserOrGroupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        }

        // A name is never its own member. The check ignores case, so Admins against admins is
        // refused too.
        if ( parentGroupName.equalsIgnoreCase(memberUserOrGroupName) ) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeParent());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("IsMember parent:" + parentGroupName + ", member:" + memberUserOrGroupName
                       + ",recursive:" + recursive);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        boolean memberIsGroup = false;
        boolean result = false;
        try {
            String groupDN = getDNForGroup(conn, parentGroupName);
            if (groupDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(parentGroupName));
            }

            // The member is looked up first as a user and only then as a group, so a name used by
            // both resolves to the user.
            String memberDN = getDNForUser(conn, memberUserOrGroupName, false);
            if (memberDN == null) {
                memberDN = getDNForGroup(conn, memberUserOrGroupName);
                memberIsGroup = true;
            }

            if (memberDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(memberUserOrGroupName));
            }
            // Static membership is checked first; the dynamic and hierarchical checks below run
            // only when it finds nothing.
            result = isMemberStatic(conn, groupDN, memberDN, memberIsGroup, new Stack(), recursive);
            if(!memberIsGroup && !result){
                // When a user attribute lists dynamic group DNs, each listed DN is tried.
                // isMemberStatic returns true at once when that DN equals groupDN, and, when
                // recursive, also when it is statically nested under groupDN.
                if( userDynamicGroupDNAttribute != null ) {
                    LDAPEntry entry = getUserMemberOfEntry(conn.getConn(), memberDN);
                    LDAPAttribute attr = entry.getAttribute(userDynamicGroupDNAttribute);
                    if(attr == null) {
                        return result;
                    }
                    for(Enumeration memberOfEnumVals = attr.getStringValues();
                            memberOfEnumVals != null &&
                            memberOfEnumVals.hasMoreElements(); ) {
                        String dynamicGroupDN = (String)
                                                memberOfEnumVals.nextElement();

                        // A non-recursive check skips every listed group except the target itself.
                        if(!recursive && dynamicGroupDN != null) {
                            if(!dynamicGroupDN.equals(groupDN)) continue;
                        }

                        result = isMemberStatic(conn, groupDN, dynamicGroupDN,
                                                memberIsGroup, new Stack(),
                                                recursive);
                        if(result) return result;
                    }
                } else if( dynamicGroupObjectClass != null ) {
                    result = isMemberDynamic(conn, groupDN, memberDN,
                                             new Stack(), recursive);
                }
            } else if(   memberIsGroup && !result && hierarchicalGroupMemberships
                      && memberDN.endsWith(groupDN) ) {
                // With hierarchical memberships, a group whose DN ends with the parent's DN lies
                // inside it. For groupDN cn=a,ou=groups and memberDN cn=b,cn=a,ou=groups,
                // recursive gives true at once, and non-recursive also holds because the member's
                // parent DN equals groupDN. cn=c,cn=b,cn=a,ou=groups passes only the recursive
                // test.
                if(recursive) {
                    result = true;
                } else {
                    DN gDN = new DN(groupDN);
                    if(gDN.equals(new DN(memberDN).getParent()))
                        result = true;
                }
            }
        } catch (LDAPException le) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le, null);
        } finally {
            returnConnection(conn);
        }

        return result;
    }

    /**
     * Uses no instance state. A leading # or double quote, or any character in
     * ILLEGAL_GROUP_CHAR_SET, is refused; sales,eu fails on the comma.
     */
    public static void validateGroupName(String groupName)
        throws InvalidParameterException
    {
        if ( groupName == null ) {
            throw new InvalidParameterException(
                    SecurityLogger.getGroupNameCanNotBeNull());
        }

        char leadingChar = groupName.charAt(0);
        if (leadingChar == '#' || leadingChar == '"') {

            throw new InvalidParameterException(SecurityLogger.getInvalidGroupName(
                    groupName, String.valueOf(leadingChar)));
        }

        for (char ch : ILLEGAL_GROUP_CHAR_SET) {
            if (groupName.indexOf(ch) >= 0) {
                throw new InvalidParameterException(SecurityLogger.getInvalidGroupName(
                        groupName, String.valueOf(ch)));
            }
        }
    }

    public void
        createGroup(String groupName, String description)
        throws AlreadyExistsException, InvalidParameterException
    {
        validateGroupName( groupName );

        if(logATN.isDebugEnabled()) {
            logATN.debug("create group, group:" + groupName +",desc:" +description );
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            // Ensures the domain, realm, user and group base entries exist before the new entry is
            // added under groupBaseDN.
            checkHierarchy(conn);

            // Names must be unique across users and groups: an existing group or an existing user
            // with this name both give AlreadyExistsException.
            String groupDN = getDNForGroup(conn, groupName);
            if(groupDN != null) {
                throw new AlreadyExistsException(SecurityLogger.getGroupAlreadyExists(groupName));
            }

            String userDN = getDNForUser(conn, groupName, false);
            if(userDN != null){
                throw new AlreadyExistsException(SecurityLogger.getUserAlreadyExistsGroup(groupName));

            }

            // The DN is built from the raw name, after validateGroupName has refused the
            // characters that would change its structure. With cn as the name attribute, admins
            // under ou=groups,dc=x gives cn=admins,ou=groups,dc=x.
            groupDN = staticGroupNameAttribute + "=" + groupName +
                               "," + groupBaseDN;

            LDAPAttributeSet attribSet = new LDAPAttributeSet();
            attribSet.add(new LDAPAttribute(OBJECTCLASS_ATTR,
                                            GROUP_OBJECTCLASS_VALUES));
            attribSet.add(new LDAPAttribute(CN_ATTR, groupName));
            attribSet.add(new LDAPAttribute(DESC_ATTR, description));
            
            // For the member URL the name is URL-encoded and then filter-escaped, because it ends
            // up in the filter part of an LDAP URL.
            String encodedgroupname = escapeUserOrGroupName(groupName);
            String encodedGroupDN = staticGroupNameAttribute + "=" + encodedgroupname +
                               "," + groupBaseDN;

            // Dynamic Group specific attributes
            if( userDynamicGroupDNAttribute != null ) {
                attribSet.add(new LDAPAttribute(dynamicMemberURLAttribute,
                    new StringBuilder().append("ldap:///").
                    append(userBaseDN).append("??sub?").append("(&").
                    append(allUsersFilter).append("(").
                    append(userDynamicGroupDNAttribute).append("=").
                    append(encodedGroupDN).append("))").toString()));
            }

            LDAPEntry entry = new LDAPEntry(groupDN, attribSet);
            conn.getConn().add(entry);

            // Remove existing group entries from the cache.
            if (userCacheEnabled) {
                // Drops any cached entry for this name, which could be the _NOT_EXIST_ marker left
                // by the existence check above, so later lookups see the new group.
                userCache.removeEntry(groupName, LDAPAtnCache.Type.Group);
                if(logATN.isDebugEnabled()) {
                    logATN.debug("removed group cache, group:" + groupName);
                }
            }
        } catch (LDAPException le) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le, SecurityLogger.getErrorAddingGroup(groupName));
        } finally {
            returnConnection(conn);
        }
    }

    public void addMemberToGroup( String groupName, String memberUserOrGroupName)
        throws NotFoundException, InvalidParameterException
    {
        if (groupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }

        if (memberUserOrGroupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        }

        if (groupName.equalsIgnoreCase(memberUserOrGroupName)) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeSameAsMember());
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("add member to group, group:" + groupName + ",member:" + memberUserOrGroupName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            checkHierarchy(conn);

            boolean memberIsGroup = false;

            String groupDN = getDNForGroup(conn, groupName);
            if(groupDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));
            }

            String memberDN = getDNForUser(conn, memberUserOrGroupName, false);
            if(memberDN == null ) {
                memberDN = getDNForGroup(conn, memberUserOrGroupName);
                memberIsGroup = true;
            }

            if(memberDN == null) {
                throw new NotFoundException(SecurityLogger.getMemberNotFound(memberUserOrGroupName));
            }

            // Group members are stored in the parent group's static member attribute; user members
            // are stored instead in the user's own wlsMemberOf attribute. The two kinds are
            // therefore read and written on different entries.
            if(memberIsGroup) {
                // Reject circular group memberships before adding the member

                if(isMember(memberUserOrGroupName, groupName, true)) {
                    // isMember(member, group, true) is true when the target group already sits, at
                    // any depth, inside the group being added. If admins contains ops, adding
                    // admins to ops would form a loop, so it is refused. isMember takes its own
                    // pooled connection.
                    throw new InvalidParameterException(
                        SecurityLogger.getNoCircularGroupMembership(
                               memberUserOrGroupName, groupName));
                }

                LDAPModificationSet groupModSet = new LDAPModificationSet();
                // The full value list is read, extended, and written back with a replace.
                LDAPEntry entry = conn.getConn().read(groupDN, getGroupMemberAttrs,
                                      groupConstraints);
                LDAPAttribute attr = entry.getAttribute(staticMemberDNAttribute);
                // A group with no members yet gets a new attribute holding just this DN.
                if (attr == null) {
                    attr = new LDAPAttribute( staticMemberDNAttribute, memberDN);
                }
                else {
                    //first check if the member already exists
                    for( Enumeration memberVals = attr.getStringValues();
                         memberVals != null && memberVals.hasMoreElements(); ) {
                        String staticMemberDN = (String) memberVals.nextElement();
                        // A DN that is already present, compared without case, makes the call
                        // return without writing, so adding the same member twice does nothing.
                        if( memberDN.equalsIgnoreCase(staticMemberDN) ){
                            return;
                        }

                    }
                    //member does not exist, so add this DN to the member values
                    attr.addValue(memberDN);
                }

                groupModSet.add(LDAPModification.REPLACE, attr);
                conn.getConn().modify(groupDN, groupModSet);
                // The member group's cached hierarchy is dropped because its set of parents has
                // just grown.
                if (groupMembershipCacheSupported){
                	getGroupMembershipCache().removeEntry(memberUserOrGroupName);
                }
                
            } else {
                LDAPEntry entry = conn.getConn().read(memberDN,
                        new String[] {WLSMEMBEROF_ATTR},
                        userConstraints);
                LDAPAttribute attr = entry.getAttribute(WLSMEMBEROF_ATTR);
                if (attr == null) {
                    attr = new LDAPAttribute(WLSMEMBEROF_ATTR, groupDN);
                }
                else {
                    //first check if the group already exists
                    for( Enumeration memberVals = attr.getStringValues();
                         memberVals != null && memberVals.hasMoreElements(); ) {
                        String memberValGroupDN = (String) memberVals.nextElement();
                        if( groupDN.equalsIgnoreCase(memberValGroupDN) ){
                            return;
                        }

                    }
                    //group does not exist, so add this DN to the member values
                    attr.addValue(groupDN);
                }

                LDAPModificationSet userModSet = new LDAPModificationSet();
                userModSet.add(LDAPModification.REPLACE, attr);
                conn.getConn().modify(memberDN, userModSet);
                // The user's cached group list is cleared so that the next listUserMemberGroups
                // searches again.
                if (userCacheEnabled){
                	userCache.clearUserMemberGroups(memberUserOrGroupName);
                }
            }            
        } catch (LDAPException le) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le, SecurityLogger.getErrorAddingMemberToGroup(
                                       memberUserOrGroupName, groupName));
        } finally {
            returnConnection(conn);
        }
    }

    public void removeMemberFromGroup(String groupName, String memberUserOrGroupName)
        throws NotFoundException, InvalidParameterException
    {
        if (groupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }
        if (memberUserOrGroupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        }
        if (groupName.equalsIgnoreCase(memberUserOrGroupName)) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeGroup());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("Remove member: "+ memberUserOrGroupName + " from group: " +groupName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            checkHierarchy(conn);

            boolean memberIsGroup = false;

            String groupDN = getDNForGroup(conn, groupName);
            if(groupDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));
            }

            String memberDN = getDNForUser(conn, memberUserOrGroupName, false);
            if(memberDN == null ) {
                memberDN = getDNForGroup(conn, memberUserOrGroupName);
                memberIsGroup = true;
            }

            if(memberDN == null) {
                throw new NotFoundException(SecurityLogger.getMemberNotFound(memberUserOrGroupName));
            }

            if(memberIsGroup) {

                // Only the member attribute is read. The member is removed from the local copy and
                // the remaining values are written back with REPLACE; under LDAP rules, a replace
                // with no values deletes the attribute, which is what happens when the last member
                // goes.
                LDAPEntry entry = conn.getConn().read(groupDN, new String[] {staticMemberDNAttribute}, groupConstraints);
                LDAPAttribute attr = entry.getAttribute(staticMemberDNAttribute);
                // A group without the attribute is left untouched and no cache entry is dropped. A
                // DN that is not in the list is written back unchanged.
                if (attr != null) {
                    attr.removeValue(memberDN);
                    LDAPModificationSet groupModSet = new LDAPModificationSet();
                    groupModSet.add(LDAPModification.REPLACE, attr);
                    conn.getConn().modify(groupDN, groupModSet);

                    if (groupMembershipCacheSupported){
                        getGroupMembershipCache().removeEntry(memberUserOrGroupName);
                    }
                }
            } else {
                LDAPEntry entry = conn.getConn().read(memberDN, new String[] {WLSMEMBEROF_ATTR}, userConstraints);
                LDAPAttribute attr = entry.getAttribute(WLSMEMBEROF_ATTR);
                if (attr != null) {
                    attr.removeValue(groupDN);

                    LDAPModificationSet userModSet = new LDAPModificationSet();
                    userModSet.add(LDAPModification.REPLACE, attr);
                    conn.getConn().modify(memberDN, userModSet);
                    if (userCacheEnabled){
                    	userCache.clearUserMemberGroups(memberUserOrGroupName);
                    }
                }

            }

        } catch (LDAPException le) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le, SecurityLogger.getErrorRemovingMemberFromGroup(memberUserOrGroupName, groupName));
        } finally {
            returnConnection(conn);
        }
    }

    public void removeGroup(String groupName)
        throws NotFoundException, InvalidParameterException
    {
        if (groupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("remove group:  " + groupName);
        }

        // List all the groups that this group is a member of.  For each group, remove
        // this group from it.

        String groupListCursor = null;
        try {
            // isSearchWithUser false makes listMemberGroups resolve the name only as a group, so a
            // user with the same name is never touched.
            groupListCursor = listMemberGroups(groupName, false);                

            while(haveCurrent(groupListCursor)){
                String parentGroupName = getCurrentName(groupListCursor);

                if(logATN.isDebugEnabled()) {
                    logATN.debug("Removing member: "+ groupName + " from group: " +parentGroupName);
                }
                // Each removal takes its own pooled connection, while the cursor keeps the one
                // that carries the search results.
                removeMemberFromGroup(parentGroupName, groupName);    

                advance(groupListCursor);                                      
            }

        }catch (InvalidCursorException ice){
            // An InvalidCursorException from the cursor calls becomes the unchecked delegate
            // exception; the finally block still closes the cursor.
            throw new LDAPAtnDelegateException(SecurityLogger.getErrorRemovingGroupInvCursor(groupName), ice);
        }
        finally {
            if(groupListCursor != null){
                try {
                    close(groupListCursor);
                } catch (InvalidCursorException ice){
                 // fall through
                }
            }
        }
        LDAPConnectionWrapper conn = getConnectionWrapper();
        String cursor = null;
        try {
            checkHierarchy(conn);

            String groupDN = getDNForGroup(conn, groupName);
            if(groupDN == null) {
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));
            }

            // List all the members of the group we are deleting and
            // remove each of them from the group.

            cursor = listGroupMembers(groupName, "*", 0);
            // Members are removed one at a time before the delete, through removeMemberFromGroup,
            // so each listed member's stored membership and cache entries are cleaned up the same
            // way as a single removal.
            while(haveCurrent(cursor)){
                String memberName = getCurrentName(cursor);

                if(logATN.isDebugEnabled()) {
                    logATN.debug("Removing member: "+ memberName + " from group: " +groupName);
                }

                removeMemberFromGroup(groupName, memberName);

                advance(cursor);

            }

            // The entry is deleted only after both loops finish; if any removal throws, the group
            // stays in place.
            conn.getConn().delete(groupDN);

            // Remove existing group entries from the cache.
            if(userCacheEnabled) {
                userCache.removeEntry(groupName, LDAPAtnCache.Type.Group);
            }
            if (groupMembershipCacheSupported){
            	getGroupMembershipCache().removeEntry(groupName);
            }
        } catch (LDAPException le) {        
        	disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le, SecurityLogger.getErrorRemovingGroup(groupName));
        } catch (InvalidCursorException ice){
                throw new LDAPAtnDelegateException(SecurityLogger.getErrorRemovingGroupInvCursor(groupName), ice);
        } finally {
            if(cursor != null){
                try {
                    close(cursor);
                } catch (InvalidCursorException ice){
                 // fall through
                }
            }
            returnConnection(conn);
        }
    }


    /**
     * Clears checkedHierarchy so that checkHierarchy reads the base entries again, adds any that
     * are missing, and clears the caches at its end.
     */
    public void create() {

        LDAPConnectionWrapper conn = getConnectionWrapper();
        checkedHierarchy = false;

        try {
            checkHierarchy(conn);
        }
        catch (LDAPException e) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(e, null);
        }
        finally {
            returnConnection(conn);
        }
    }

    /**
     * Deletes everything under userBaseDN and then under groupBaseDN, the base entries included.
     * NO_SUCH_OBJECT is ignored, so an already missing tree is not an error. The first other
     * failure is kept, the second tree is still attempted, and that first failure is reported at
     * the end. Caches are cleared after each tree that was removed without error.
     */
    public void destroy() {
        LDAPConnection conn = getConnection();
        LDAPException firstError = null;
        try {
            try {
                deleteSubTree(conn, userBaseDN);
                if (userCacheEnabled){
                	userCache.clear();
                }
                if (groupMembershipCacheSupported){
                	clearGroupMembershipCache();
                }
            } catch (LDAPException e) {
                if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
                    firstError = e;
                }
            }
            try {
                deleteSubTree(conn, groupBaseDN);
                if (userCacheEnabled){
                	userCache.clear();
                }
                if (groupMembershipCacheSupported){
                	clearGroupMembershipCache();
                }
            } catch (LDAPException e) {
                if (firstError == null &&
                    e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
                    firstError = e;
                }
            }
            if (firstError != null) {
                disconnectConnection(conn);
            	conn = null;
                handleLdapException(firstError, SecurityLogger.getErrorDestroyingProvider());
            }
        } finally {
            returnConnection(conn);
        }
    }

    /**
     * Returns the cached list when there is one. Otherwise it walks a member-groups cursor for the
     * user, caching each group's DN and GUID as it goes, and then caches the whole list, an empty
     * one included. The cursor is closed even when the walk throws.
     */
    List<String> listUserMemberGroups(String user) throws NotFoundException, InvalidCursorException, InvalidParameterException {
        List<String> memberGroups = null;
        if (userCacheEnabled){
            memberGroups = userCache.getUserMemberGroups(user);
        }
        if(memberGroups == null){
            memberGroups = new ArrayList<String>();
            String cursor = listMemberGroups(user, true);
            try{
                while(haveCurrent(cursor)){
                    memberGroups.add(getCurrentName(cursor));
                    cacheGroup(cursor);
                    advance(cursor);
                }
            }finally{
                close(cursor);
            }

            if (userCacheEnabled){
                userCache.putUserMemberGroups(user, memberGroups);
            }
        }
        return memberGroups;
    }

    /*
     * List the groups that a user or group is a member of
     *
     * @param userOrGroupName - the user or group where the isSearchWithUser
     *					contains whether this is a user or a group.
     * @param    isSearchWithUser    If true, searches for the user's groups
     *						    otherwise, searches for user's parent(s)
     * @return String cursor to iterate through the results
     *
     * @exception InvalidParameterException
     * @exception NotFoundException
     *
     */
    public String listMemberGroups(String userOrGroupName, boolean isSearchWithUser)
    throws NotFoundException, InvalidParameterException {

        if (userOrGroupName == null ) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("List groups that member: "+ userOrGroupName + " belongs to");
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {       
            boolean isGroup = false;
            String nameDN = null;
            // When isSearchWithUser is false, or no user is found, the name is resolved as a
            // group, and isGroup tells the name list which kind it got.
            if (isSearchWithUser){
                // These single-argument lookups borrow and return their own pooled connections;
                // the wrapper here takes one only when the search below runs.
                nameDN = getDNForUser(userOrGroupName);
            }
            if (nameDN == null) {
                nameDN = getDNForGroup(userOrGroupName);
                isGroup = true;
            }


            if(nameDN == null) {
                throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(userOrGroupName));
            }

            // The member DN is filter-escaped before replacing %m:
            // (&(member=%m)(objectclass=groupOfNames)) with cn=bob,ou=people gives
            // (&(member=cn=bob,ou=people)(objectclass=groupOfNames)).
            String filter = printf(staticGroupDNsfromMemberDNFilter,
                                    'm', getEncodedStringRepresentation(nameDN));

            if(logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
                           + "\", " + scopeToString(groupScope) + ")");
            }

            LDAPSearchResults search = conn.getConn().search(groupBaseDN,
                    groupScope, filter,
                    getGroupAttrs, false, getGroupConstraints);
            LDAPAtnNameList nameList =
                new LDAPAtnMemberGroupsNameList(conn.getConn(), this, search, isGroup,
                                                nameDN, 0, logATN);
            // The name list owns the connection from here on, so the wrapper is cleared and the
            // finally block returns nothing.
            nullConnection(conn);
            String cursorName = LDAPAtnListerManager.addLister(nameList);
            return cursorName;

        } catch (LDAPException le) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le, SecurityLogger.getErrorListingMemberGroups(userOrGroupName));
        } finally {
            returnConnection(conn);
        }

        return null;

    }

    /**
     * For the specified group name, create a list of all the members
     * who can be users or groups. Because we can't rely solely upon the object class
     * of the returned LDAP entries, we get all the possible matching entries (by the
     * filter criteria) and then iterate to get the users who fit this entry's return
     *
     * @param groupName the group to be listed
     * @param userNameWildcard the pattern to match in the user name
     * @param maximumToReturn the maximum number to return, 0 means return
     * all of them.
     * @return a String[] of users in the group
     * @exception NotFoundException occurs if the group isn't found.
     * @exception InvalidParameterException occurs if the group is null, or
     * if the max is negative
     */
    public String[] listAllUsersInGroup( String groupName, String userNameWildcard, int maximumToReturn )
        throws NotFoundException, InvalidParameterException{

        if (groupName         == null )
            throw new InvalidParameterException(SecurityLogger.getGroupCanNotBeNull());
        if (maximumToReturn < 0 )
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());

        if(logATN.isDebugEnabled()) {
            logATN.debug("list users in group :" +groupName +" with userName wildcard:" + userNameWildcard + " and return a max of " +maximumToReturn );
        }

        LDAPConnection conn = getConnection();
        try{

            String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(groupName));

            // First we need to determine the group members
            if(logATN.isDebugEnabled()) {
               logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter
                         + "\", " + scopeToString(groupScope) + ")");
            }


            LDAPSearchResults search = conn.search(groupBaseDN,
                                                   groupScope,
                                                   filter, getGroupMemberAttrs,
                                                   false, getGroupConstraints);
            if (!search.hasMoreElements())
                throw new NotFoundException(SecurityLogger.getGroupNotFound(groupName));

            // Unlike the cursor-based listings, the helper collects every user before returning,
            // so the connection goes back to the pool in the finally block.
            LDAPAtnGroupMembersUsers helper = new LDAPAtnGroupMembersUsers(conn, this, search, userNameWildcard, logATN, maximumToReturn, groupName);
            return helper.getUsers();
        }
        catch (LDAPException le) {
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(le, SecurityLogger.getErrorListingGroupMembers(groupName));
        } finally {
            returnConnection(conn);
        }

        return null;
    }


    public String listUsers(String userNameWildcard, int maximumToReturn)
      throws InvalidParameterException
    {
        if (userNameWildcard == null ) {
            throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
        } else if(maximumToReturn < 0 ) {
            throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("list users, user:" + userNameWildcard +
                       ",max:" + maximumToReturn);
        }

        LDAPConnection conn = getConnection();
        try {
            String filter = allUsersFilter;
            // As in listGroups, * on its own selects every user through allUsersFilter; other
            // patterns keep their asterisks and escape the other special characters.
            if(!userNameWildcard.equals("*")) {
                filter = printf(userFromNameFilter, 'u', getEncodedWildcard(userNameWildcard));
            }

            if(logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + userBaseDN + "\", \"" + filter
                           + "\", " + scopeToString(userScope) + ")");
            }
            LDAPSearchConstraints constraints = (maximumToReturn == 0) ?
                  getUserConstraints : new LDAPSearchConstraints(
                  getUserConstraints.getTimeLimit(),
                  getUserConstraints.getServerTimeLimit(),
                  getUserConstraints.getDereference(),
                  maximumToReturn, getUserConstraints.getReferrals(),
                  getUserConstraints.getBatchSize(),
                  getUserConstraints.getRebindProc(),
                  getUserConstraints.getHopLimit());

            LDAPSearchResults search = conn.search(userBaseDN,
                                                   userScope,
                                                   filter, getUserAttrs,
                                                   false, constraints);
            LDAPAtnNameList nameList =
                new LDAPAtnUsersNameList(conn, this, search, maximumToReturn, logATN);
            conn = null; // the name list keeps the connection
            String cursorName = LDAPAtnListerManager.addLister(nameList);
            return cursorName;
        }
        catch (LDAPException le) {
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(le, SecurityLogger.getErrorListingUsers(userNameWildcard));
        } finally {
            returnConnection(conn);
        }

        return null;
    }

    public boolean userExists(String userName)
        throws InvalidParameterException
    {
        if (userName == null ) {
            throw new InvalidParameterException(SecurityLogger.getUserCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("userExists? user:" + userName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();        
        try {
            // authenticating is true here, so for providers with an account filter, a user the
            // filter excludes is reported as not existing.
            String userDN = getDNForUser(conn, userName, true);
            if(userDN != null) {
                if(logATN.isDebugEnabled()) {
                    logATN.debug("user exists, user:" + userName);
                }
                return true;
            }
        } catch(LDAPException e) {
            // Errors end in false rather than an exception, once the broken connection has been
            // dropped.
            disconnectConnection(conn);
        	nullConnection(conn);
        }
        finally {
            returnConnection(conn);
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("user does not exist, user:" + userName);
        }
        return false;
    }

    /**
     * Returns the name as the directory spells it, taken from the DN or the entry by
     * getUsernameFromDNName. It returns null when the user is not found or the lookup fails.
     */
    String getUserNameAttrField(String userName)
        throws InvalidParameterException
    {
    	if (userName == null ) {
            throw new InvalidParameterException(SecurityLogger.getUserCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("getUserDNName? user:" + userName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();        
        try {
            String userDN = getDNForUser(conn, userName, true);
            if(userDN != null) {
                if(logATN.isDebugEnabled()) {
                    logATN.debug("found user from ldap, user:" + userName + ", userDN=" + userDN);
                }
                return getUsernameFromDNName(userName, userDN, conn);
            }
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	nullConnection(conn);
        }
        finally {
            returnConnection(conn);
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("user does not exist, user:" + userName);
        }
        return null;
    }
 
    /**
     *
     * Add a user to the LDAPServer.
     *
     * @param userName - the name of the new user
     * @param password - the user's password
     * @param description - the user's description
     */
    public void
        createUser( String userName, String password, String description )
        throws AlreadyExistsException, InvalidParameterException
    {
    	
        // All input checks, including the password policy in securityHelper, run before a
        // connection is taken, so a rejected name or password causes no directory traffic.
        validateUserName( userName );

        if (password == null) {
            throw new InvalidParameterException(SecurityLogger.getPasswordCanNotBeNull());
        }
        
        if (password.length() < minimumPasswordLength) 
            throw new InvalidParameterException(SecurityLogger.getPasswordMinLength("" + minimumPasswordLength));
        
        securityHelper.validatePassword(userName, password);
                
        LDAPConnectionWrapper conn = getConnectionWrapper();
        if (logATN.isDebugEnabled()) {
            logATN.debug( "Create user:" + userName + " desc:" + description);
        }

        try {
            checkHierarchy(conn);

            String userDN = getDNForUser(conn, userName, false);
            if (userDN != null) {
                throw new AlreadyExistsException(SecurityLogger.getUserAlreadyExists(userName));
            }

            String groupDN = getDNForGroup(conn, userName);
            
            if (groupDN != null) {
                throw new AlreadyExistsException(SecurityLogger.getGroupAlreadyExistsUser(userName));
            }
 
            // The DN is built from the raw name, e.g. uid=alice,ou=people,dc=x, after
            // validateUserName has refused the characters that would split it.
            userDN = userNameAttribute + "=" + userName + "," + userBaseDN;

            LDAPAttributeSet attribSet = new LDAPAttributeSet();
            attribSet.add(new LDAPAttribute(OBJECTCLASS_ATTR,
                                            USER_OBJECTCLASS_VALUES));
            // cn, sn and uid all receive the login name, filling the attributes the object classes
            // above provide.
            attribSet.add(new LDAPAttribute(CN_ATTR, userName));
            attribSet.add(new LDAPAttribute(SN_ATTR, userName));
            attribSet.add(new LDAPAttribute(UID_ATTR, userName));
            
            attribSet.add(new LDAPAttribute(DESC_ATTR, description));
            attribSet.add(new LDAPAttribute(PASS_ATTR, password));

            LDAPEntry entry = new LDAPEntry(userDN, attribSet);
            conn.getConn().add(entry);

            // Remove existing user entries from the cache.
            if (userCacheEnabled) {
                // Drops any cached DN, which may be the _NOT_EXIST_ marker set by the existence
                // check above, so the new user is found next time.
                userCache.removeEntry(userName, LDAPAtnCache.Type.User);
                if (logATN.isDebugEnabled()) {
                    logATN.debug("removed user cache, user:" + userName);
                }
            }

        } catch (LDAPException le) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le,  SecurityLogger.getErrorAddingUser(userName));
        } finally {
            returnConnection(conn);
        }
    }

    public void changeUserPassword(String userName, String oldPassword, String newPassword)
        throws NotFoundException, InvalidParameterException
    {
        if (userName == null) {
            throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
        }
        if (oldPassword == null || newPassword == null) {
            throw new InvalidParameterException(
                SecurityLogger.getPasswordCanNotBeNull());
        }

        if (newPassword.length() < minimumPasswordLength)
            throw new InvalidParameterException(
                SecurityLogger.getPasswordMinLength("" + minimumPasswordLength));

        securityHelper.validatePassword(userName, newPassword);
        if (logATN.isDebugEnabled()) {
            logATN.debug("change user password, user:" + userName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            String userDN = getDNForUser(conn, userName, false);
            if (userDN == null) {
                throw new NotFoundException(
                    SecurityLogger.getUserNotFound(userName));
            }

            try {
                // Binding as the user proves the old password; the modify then runs with the
                // user's own rights on this pooled connection.
                conn.getConn().bind(LDAP_VERSION, userDN, oldPassword);
                LDAPModificationSet modSet = new LDAPModificationSet();
                modSet.add(LDAPModification.REPLACE, new LDAPAttribute(PASS_ATTR, newPassword));
                conn.getConn().modify(userDN, modSet);
            } catch (LDAPException le) {
                switch(le.getLDAPResultCode()) {
                  // Both codes here mean the old password did not match; the connection is bound as
                  // the principal again first.
                  case LDAPException.INAPPROPRIATE_AUTHENTICATION:
                  case LDAPException.INVALID_CREDENTIALS:
                      conn.conn.bind(LDAP_VERSION, currServerInfo.getPrincipal(), currServerInfo.getCredential());
                      throw new InvalidParameterException(
                          SecurityLogger.getInvalidPasswordForUser(userName));
                  default:
                      disconnectConnection(conn);
                  	  nullConnection(conn);
                      handleLdapException(le, null);
                      break;
                }        
            }

            //change the binding user back to the setting user
            if (conn.conn != null) {
                // Without this rebind the connection would go back to the admin pool still bound
                // as the user, and the next borrower would search with that user's rights.
                conn.conn.bind(LDAP_VERSION, currServerInfo.getPrincipal(), currServerInfo.getCredential());
            }
        } catch (LDAPException le) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(le, SecurityLogger.getErrorChangingPassword(userName));
        } finally {
            returnConnection(conn);    
        }
    }

    public void resetUserPassword(String userName, String newPassword) 
        throws NotFoundException, InvalidParameterException 
    {
        if (userName == null) {
            throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
        }

        if (newPassword == null) {
            throw new InvalidParameterException(
                SecurityLogger.getPasswordCanNotBeNull());
        }

        if (newPassword.length() < minimumPasswordLength)
            throw new InvalidParameterException(
                SecurityLogger.getPasswordMinLength("" + minimumPasswordLength));

        securityHelper.validatePassword(userName, newPassword);
        
        if(logATN.isDebugEnabled()) {
            logATN.debug("change user password, user:" + userName);
        }
            
        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            String userDN = getDNForUser(conn, userName, false);
            if(userDN == null) {
                throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
            }	

            // This is an administrative reset. No old password is checked, the change runs as the
            // configured principal, and the new value replaces every existing value.
            LDAPModificationSet modSet = new LDAPModificationSet();
            modSet.add(LDAPModification.REPLACE, new LDAPAttribute(PASS_ATTR, newPassword));            
            conn.getConn().modify(userDN, modSet);

        } catch(NotFoundException e1) {
            // NotFoundException passes through unchanged; otherwise the catch below would wrap it.
            throw e1;
        } catch(Throwable e) {
            if(e instanceof LDAPException) {
                LDAPException le = (LDAPException) e;
                // A constraint violation means the server refused the new value under one of its
                // constraints. It is reported as InvalidParameterException carrying the server's
                // message, and the connection is kept and returned to the pool.
                if(le.getLDAPResultCode() == LDAPException.CONSTRAINT_VIOLATION) {
                    ValidationFailedException ve = new ValidationFailedException(
                        SecurityLogger.getErrorChangingPassword(userName) + 
                        ", error message:" + le.getLDAPErrorMessage());
                    throw new InvalidParameterException(ve);
                }

                disconnectConnection(conn);
            	nullConnection(conn);
                handleLdapException(le, SecurityLogger.getErrorChangingPassword(userName));
            }
            // Reached for any failure that is not an LDAPException, since handleLdapException
            // always throws.
            throw new LDAPAtnDelegateException(SecurityLogger.getErrorChangingPassword(userName), e);
        } finally {
            returnConnection(conn);
        }
    }

    public void removeUser(String userName)
        throws NotFoundException, InvalidParameterException
    {
        if (userName == null) {
            throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("remove user, user:" + userName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            checkHierarchy(conn);

            String userDN = getDNForUser(conn, userName, false);
            if(userDN == null) {
                throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
            }    

            // Memberships that addMemberToGroup stored for this user live in the user's own
            // wlsMemberOf attribute and disappear with the entry.
            conn.getConn().delete(userDN);

            // Remove existing user entries from the cache.
            if(userCacheEnabled) {
                userCache.removeEntry(userName, LDAPAtnCache.Type.User);
            }
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(e,  SecurityLogger.getErrorRemovingUser(userName));
        }
        finally {
            returnConnection(conn);
        }
    }

    String getPasswordForUser(String user)
        throws NotFoundException, InvalidParameterException
    {
        if (user == null) {
            throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("get password for user:" + user);
        }

        LDAPConnection conn = getConnection();
        try {
            String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(user));

            if(logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + userBaseDN + "\", \"" + filter
                           + "\", " + scopeToString(userScope) + ")");
            }

            // Only userpassword is requested. The first value of the first matching entry is
            // returned as text; no match gives NotFoundException, and a match without the
            // attribute gives null.
            LDAPSearchResults search = conn.search(userBaseDN,
                                                   userScope,
                                                   filter, PASS_ATTRS,
                                               false, userConstraints);

            if (!search.hasMoreElements() ) {
                throw new NotFoundException(SecurityLogger.getUserNotFound(user));
            }

            LDAPEntry entry = search.next();
            if (entry == null) {
              return null;
            }

            // The entry holds the password, so only its DN is logged
            if (logATN.isDebugEnabled()) {
              logATN.debug("LDAP Entry for user " + user + ": " + entry.getDN());
            }

            LDAPAttribute attr = entry.getAttribute(PASS_ATTR);
            if(attr == null) {
                return null;
            }
              
            Enumeration enumVals = attr.getStringValues();

            if(enumVals != null) {
                if (enumVals.hasMoreElements()) {
                    if(logATN.isDebugEnabled()) {
                        logATN.debug("get password returned a value");
                    }
                    return (String) enumVals.nextElement();
                } 
            } 
            return null;
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }

        return null;
    }


    public String[] getSupportedUserAttributeNames()
    {
        return supportedUserAttributes;
    }

    public boolean isUserAttributeNameSupported(String userAttributeName)
        throws InvalidParameterException
    {
        if (userAttributeName == null ) {
            throw new InvalidParameterException(SecurityLogger.getUserAttributeNameCanNotBeNull());
        }

        // Linear scan over the 20 fixed names, ignoring case, so Mail and mail both match.
        for(int i = 0; i< supportedUserAttributes.length; i++){
           if(userAttributeName.equalsIgnoreCase(supportedUserAttributes[i])) {
              return true;
           }
        }
        return false;
    }

    public OpenType  getSupportedUserAttributeType(String userAttributeName)
        throws InvalidParameterException
    {
        if (!isUserAttributeNameSupported(userAttributeName)) {
            throw new InvalidParameterException(SecurityLogger.getUserAttributeNameNotSupported());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("Getting user attribute type for "+ userAttributeName);
        }

        LDAPConnection conn = getConnection();
        try {
            // The schema is fetched from the server on every call; nothing here caches it.
            LDAPSchema dirSchema = new LDAPSchema();
            dirSchema.fetchSchema(conn);
            LDAPAttributeSchema attrType = dirSchema.getAttribute(userAttributeName);

            if(attrType != null){
                int attrSyn = attrType.getSyntax();

                // Only the binary and integer syntaxes map to something other than STRING (BYTE and
                // INTEGER). Every other syntax, and an attribute missing from the schema, gives STRING.
                if(attrSyn == LDAPSchemaElement.cis){
                     return SimpleType.STRING;
                } else if(attrSyn == LDAPSchemaElement.ces){
                     return SimpleType.STRING;
                } else if(attrSyn == LDAPSchemaElement.binary){
                     return SimpleType.BYTE;
                } else if(attrSyn == LDAPSchemaElement.integer) {
                     return (SimpleType.INTEGER);
                } else if(attrSyn == LDAPSchemaElement.telephone) {
                     return (SimpleType.STRING);
                } else if(attrSyn == LDAPSchemaElement.dn){
                     return SimpleType.STRING;
                } else if(attrSyn == LDAPSchemaElement.unknown){
                     return SimpleType.STRING;
                } else {
                     return SimpleType.STRING;
                }
            } else {
                 return SimpleType.STRING;
            }
        } catch(LDAPException e) {
            if(logATN.isDebugEnabled()) {
                logATN.debug("getting supported user attribute type for "+ userAttributeName + "failed due to LDAP connection problems");
            }
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }

        // handleLdapException always throws, so this is not reached.
        return null;
    }


    public Object  getUserAttributeValue(String userName, String userAttributeName)
        throws NotFoundException, InvalidParameterException
    {
        if (userName == null) {
            throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
        }

        if (!isUserAttributeNameSupported(userAttributeName)) {
            throw new InvalidParameterException(SecurityLogger.getUserAttributeNameNotSupported());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("For user " + userName +", getting value for attribute "
                        + userAttributeName);
        }

        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
             String userDN = getDNForUser(conn, userName, false);
             if (userDN == null) {
               throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
             }
              
             // Reads just the one attribute, without search constraints, and returns its first
             // value as a String, or null when the attribute is absent.
             LDAPEntry entry = conn.getConn().read(userDN, new String[] { userAttributeName});
             Object returningObj = null;

             LDAPAttribute newAttr = entry.getAttribute(userAttributeName);
             if(newAttr != null) {
                Enumeration e = newAttr.getStringValues();
                if(e != null && e.hasMoreElements()) {
                    returningObj = e.nextElement();
                }
             }

             if(logATN.isDebugEnabled()) {
                logATN.debug("User attribute value is " + returningObj);
             }
             return returningObj; 		
        } catch(LDAPException e) {
            if(logATN.isDebugEnabled()) {
                logATN.debug("For user "+userName + ",getting value for attribute " + userAttributeName +
                             "failed due to LDAP connection problems");
            }
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
        return null;
    }



    public void setUserAttributeValue(String userName, String userAttributeName, Object newValue)
        throws NotFoundException, InvalidParameterException
    {
        if (userName == null) {
            throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
        }

        if (!isUserAttributeNameSupported(userAttributeName)) {
            throw new InvalidParameterException(SecurityLogger.getUserAttributeNameNotSupported());
        }

        if(logATN.isDebugEnabled()) {
            logATN.debug("For user " + userName +", setting user attribute value for "
                        + userAttributeName);

        }

        LDAPConnection conn = getConnection();
        try {
             // Wraps the raw connection so that getDNForUser uses it instead of taking a second
             // one.
             String userDN = getDNForUser(new LDAPConnectionWrapper(conn), userName, false); 
             if (userDN == null) {
               throw new NotFoundException(SecurityLogger.getUserNotFound(userName));
             }

              LDAPEntry entry = conn.read(userDN, new String[] {userAttributeName});
              LDAPModificationSet modSet = new LDAPModificationSet();
              if(newValue == null) {
                  LDAPAttribute resetAttr = entry.getAttribute(userAttributeName);
                  if(resetAttr != null) {
                     // Deleting the current values makes a null newValue remove the attribute.
                     // Nothing is sent when the attribute is already absent.
                     modSet.add(LDAPModification.DELETE, resetAttr);
                     conn.modify(userDN, modSet);
                  }              
              } else {
                  // Any non-null value is stored as its toString text, replacing all current
                  // values.
                  LDAPAttribute replaceAttr = new LDAPAttribute(userAttributeName, newValue.toString());
                  if (replaceAttr != null) {
                      modSet.add(LDAPModification.REPLACE, replaceAttr);
                      conn.modify(userDN, modSet);
                  }
              }
              
              if(logATN.isDebugEnabled()) {
                  logATN.debug("User attribute value set is " + newValue);
              }

        } catch(LDAPException e) {
            if(logATN.isDebugEnabled()) {
                logATN.debug("For user "+userName + ", setting value for attribute " + userAttributeName +
                           "failed due to LDAP connection problems");
            }
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
    }


    // ***************************************************************************
    // Utility Methods
    // ***************************************************************************

    protected static int makeScope(String type, String scope) {
	// Null means SUB. Text starting with sub in any case, e.g. subtree or SUBTREE, selects SUB;
	// text starting with lower-case one, e.g. onelevel, selects ONE. Anything else, including
	// base, throws.
	int myScope = LDAPConnection.SCOPE_SUB;
	if(scope == null ) {
            // just use the defaulted sub scope
            return myScope;
        } 
  
        String scopeLower = scope.toLowerCase();

        if(scopeLower.startsWith("sub")) {
            myScope = LDAPConnection.SCOPE_SUB;
        } else if(scope.startsWith("one")) {
            myScope = LDAPConnection.SCOPE_ONE;
        } else {
            throw new LDAPAtnDelegateException(SecurityLogger.getInvSearchScope(type, scope));
        }

        return myScope;
    }

    /**
     * Returns the next cursor id.
     *
     * @return integer cursor ID.
     */
    synchronized int getNextCursorId() {
	// Post-increment under the instance lock: the first call returns 0, the next returns 1, and
	// two threads never receive the same id.
	return nextCursorId++;
    }

    public static String scopeToString(int scope) {
        switch(scope) {
            case LDAPConnection.SCOPE_BASE:
                return "base DN only";
            case LDAPConnection.SCOPE_ONE:
                return "base DN + 1"; 
            case LDAPConnection.SCOPE_SUB:
                return "base DN & below";
            default:
               return "unknown or invalid scope";
        }
    }


    public String getDNForGroup(LDAPConnection conn, String groupName)
        throws LDAPException
    {
    	return getDNForGroup(getConnectionWrapper(conn), groupName);
    }

    public String getDNForGroup(LDAPConnectionWrapper conn, String groupName)
        throws LDAPException
    {
        // The group DN may come from the cache.

        String groupDN = null;

        // The cache may return a DN, the _NOT_EXIST_ marker from an earlier failed search, or null
        // when nothing is cached; only null leads to a search.
        if (userCacheEnabled) {
            groupDN = userCache.getGroupDN(groupName);
        }
        if( groupDN == null ){

            String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(groupName));

            if(logATN.isDebugEnabled()) {
                logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " + 
                            scopeToString(groupScope) + ")");
            }

            // GROUP_ATTRS asks for no attributes, since only the DN is needed.
            LDAPSearchResults search = conn.getConn().search(
                                           groupBaseDN,
                                           groupScope,
                                           filter, GROUP_ATTRS,
                                           false, groupConstraints);

            if (search.hasMoreElements()) {
                // With several matches, the first entry returned wins.
                groupDN = search.next().getDN();
                if (userCacheEnabled) {
                    userCache.putGroupDN(groupName, groupDN);
                }
            } else {
                if (userCacheEnabled) {
                    // Negative results are cached too, so repeated lookups of a missing group do
                    // not reach the server; createGroup removes this marker.
                    userCache.putGroupDN(groupName, "_NOT_EXIST_");
                }
            }
        }
        if (logATN.isDebugEnabled()) {
            logATN.debug("DN for group " + groupName + ": " + groupDN);
        }
        // The marker never leaves this method; callers see null for a missing group.
        if ("_NOT_EXIST_".equals(groupDN)) {
            groupDN = null;
        }

        return groupDN;
    }


    public void checkHierarchy(LDAPConnection conn)
      throws LDAPException
    {
    	checkHierarchy(getConnectionWrapper(conn));
    }
    
       /**
         * Checks that the groupDN and userDN are rooted properly.
         * If not, the method adds the appropriate security structures.
         *
     * @param conn    LDAPConnection
     */
     public void checkHierarchy(LDAPConnectionWrapper conn)
        throws LDAPException
    {
	// Runs its reads at most once per instance until create() resets the flag.
	if (checkedHierarchy) {
	    return;
	}

	if(logATN.isDebugEnabled()) {
	    logATN.debug("Checking hierarchy, create any entries that are not found");
	}

	checkedHierarchy = true;

	String[] noAttrs = { "1.1" };
	// With domainName x and realmName r, the entries checked are dc=x and ou=r,dc=x, followed by
	// userBaseDN and groupBaseDN.
	String domainDN  = DC_ATTR + "=" + domainName;
	String realmDN   = OU_ATTR + "=" + realmName + "," + domainDN;

	// Each level is read with no attributes. Only NO_SUCH_OBJECT leads to creating it, and any
	// other error is rethrown. Parents are handled first because LDAP refuses to add an entry
	// whose parent is missing.
	try {
	    conn.getConn().read(domainDN, noAttrs);
	} catch (LDAPException e) {
	    switch(e.getLDAPResultCode()) {
	    case LDAPException.NO_SUCH_OBJECT:
		// Create the domain level object
		String[] domainObjectClassValues ={ "top", "domain" };
		LDAPAttributeSet attribSet = new LDAPAttributeSet();
		attribSet.add(new LDAPAttribute(OBJECTCLASS_ATTR,
						domainObjectClassValues));
		attribSet.add(new LDAPAttribute(DC_ATTR, domainName));
		LDAPEntry entry = new LDAPEntry(domainDN, attribSet);
		conn.getConn().add(entry);
		break;
	    default:
		throw e;
	    }
	}

	try {
	    conn.getConn().read(realmDN, noAttrs);
	} catch (LDAPException e) {
	    switch(e.getLDAPResultCode()) {
	    case LDAPException.NO_SUCH_OBJECT:
		// Create the realm level object
		String[] realmObjectClassValues = { "top", "organizationalUnit" };
		LDAPAttributeSet attribSet = new LDAPAttributeSet();
		attribSet.add(new LDAPAttribute(OBJECTCLASS_ATTR,
						realmObjectClassValues));
		attribSet.add(new LDAPAttribute(OU_ATTR, realmName));
		LDAPEntry entry = new LDAPEntry(realmDN, attribSet);
		conn.getConn().add(entry);
		break;
	    default:
		throw e;
	    }
	}

	try {
	    conn.getConn().read(userBaseDN, noAttrs);
	} catch (LDAPException e) {
	    switch(e.getLDAPResultCode()) {
	    case LDAPException.NO_SUCH_OBJECT:
		// Create the user level object
		String[] userObjectClassValues = { "top", "organizationalUnit" };
		LDAPAttributeSet attribSet = new LDAPAttributeSet();
		attribSet.add(new LDAPAttribute(OBJECTCLASS_ATTR,
						userObjectClassValues));
		// A missing user base is created as an organizationalUnit with ou=people, whatever its
		// configured DN says; a missing group base likewise gets ou=groups.
		attribSet.add(new LDAPAttribute(OU_ATTR, OU_PEOPLE_VALUE));
		LDAPEntry entry = new LDAPEntry(userBaseDN, attribSet);
		conn.getConn().add(entry);
		break;
	    default:
		throw e;
	    }
	}

	try {
	    conn.getConn().read(groupBaseDN, noAttrs);
	} catch (LDAPException e) {
	    switch(e.getLDAPResultCode()) {
	    case LDAPException.NO_SUCH_OBJECT:
		// Create the group level object
		String[] groupObjectClassValues = { "top", "organizationalUnit" };
		LDAPAttributeSet attribSet = new LDAPAttributeSet();
		attribSet.add(new LDAPAttribute(OBJECTCLASS_ATTR,
						groupObjectClassValues));
		attribSet.add(new LDAPAttribute(OU_ATTR, OU_GROUP_VALUE));
		LDAPEntry entry = new LDAPEntry(groupBaseDN, attribSet);
		conn.getConn().add(entry);
		break;
	    default:
		throw e;
	    }
	}

        // Caches are cleared afterwards, since negative entries cached before the base entries
        // existed may now be stale.
        if (userCacheEnabled) {
		userCache.clear();
	}
        if (groupMembershipCacheSupported){
        	clearGroupMembershipCache();
        }
    }

    /**
     * Depth first: each direct child, found with a one-level search, is deleted along with its own
     * subtree before the entry itself, because LDAP refuses to delete an entry that still has
     * children. A failure on one child is remembered and the rest are still tried; the first
     * failure is thrown after the entry's own delete has been attempted.
     */
    private void deleteSubTree(LDAPConnection conn, String baseDN)
      throws LDAPException
    {
	LDAPException firstError = null;
	String   theDN = "";

	try {
	    // Delete all of the descendents of this entry
	    if (logATN.isDebugEnabled()) {
		logATN.debug("Deleting all descendents of plus DN " + baseDN);
	    }
	    LDAPSearchResults results = conn.search(baseDN,
						    LDAPConnection.SCOPE_ONE,
						    "objectclass=*",
						    DELETE_ATTRS, false);
	    while (results.hasMoreElements()) {
            try {
                LDAPEntry entry = results.next();
                String    entryDN = entry.getDN();
                deleteSubTree(conn, entryDN);
            } catch (LDAPException e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
	    }

	    // Delete this entry itself.
	    conn.delete(baseDN);

	} catch (LDAPException e) {
	    if (firstError == null) {
		firstError = e;
	    }
	}
	if (firstError != null) {
	    throw firstError;
	}
    }


    /**
     * Is the input user or group a member of the input group, looking at
     * static group memberships.
     *
     * @param groupDN the group to be examined.
     * @param memberDN the member to be tested for containment.
     * @return a boolean - true if the input group is a member of the input group, false otherwise.
     */
    private boolean isMemberStatic
        (LDAPConnectionWrapper conn, String groupDN, String memberDN, boolean memberIsGroup, Stack seen, boolean recursive)
      throws LDAPException
    {
	if(logATN.isDebugEnabled()) {
	    logATN.debug("IsMemberStatic group:" + groupDN + ", member:" + memberDN );
	}

        // A DN equal to the group, ignoring case, counts as a member of it. isMember relies on
        // this when it passes a dynamic group DN as the member.
        if(groupDN.equalsIgnoreCase(memberDN)) {
            return true;
        }

        // Throws if memberDN is already on the stack of DNs visited in this walk, so a loop of
        // nested groups ends in an exception instead of endless recursion.
        checkForCircularity(groupDN, memberDN, seen);
        seen.push(memberDN);

	if (logATN.isDebugEnabled()) {
	    logATN.debug("does \""+groupDN+"\" contain \""+memberDN+"\"?");
	}

        // Any static parent
        String filter = printf(staticGroupDNsfromMemberDNFilter,
                                'g', getEncodedStringRepresentation(groupDN));

        // Two passes: %g is filled with the group DN and then %m with the member DN, so the
        // configured filter may use either placeholder or both.
        filter = printf(filter, 'm', getEncodedStringRepresentation(memberDN));

	if (logATN.isDebugEnabled()) {
	    logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " 
                + scopeToString(groupScope) + ")");
	}

        LDAPSearchResults search = conn.getConn().search(groupBaseDN,
                                               groupScope,
                                               filter, GROUP_ATTRS,
                                               false, groupConstraints);

        // Each group found contains the member directly. A match with groupDN ends the search.
        // Otherwise, when recursive, the found group is tested in turn as a member of groupDN,
        // climbing one level per call.
        while (search.hasMoreElements()) {
            LDAPEntry entry = search.next();
	    String otherDN = entry.getDN();
	    if (logATN.isDebugEnabled()) {
		logATN.debug("member " + memberDN + " is a member of " +
			       otherDN);
	    }
	    if (groupDN.equalsIgnoreCase(otherDN)) {
		return true;
	    }
            if (recursive &&
            isMemberStatic(conn, groupDN, otherDN, memberIsGroup, seen, recursive)) {
                return true;
            }
        }
        // Pop our own DN off the stack of visted groups
        seen.pop();
        return false;
    }

    private boolean isMemberDynamic
        (LDAPConnectionWrapper conn, String groupDN, String memberDN, Stack seen, boolean recursive)
      throws LDAPException
    {

	if(logATN.isDebugEnabled()) {
	    logATN.debug("IsMemberDynamic group:" + groupDN + ", member:" + memberDN );
	}

        checkForCircularity(groupDN, memberDN, seen);
        seen.push(memberDN);

        conn.getConn().read(groupDN, getGroupMemberAttrs);
        seen.pop();
        return false;
    }

   /**
    * Check to see if the input checking DN is already seen, indicative of circular
    * groups.
    *
    * The parameter seen records the previous searches
    * for memberhsip containment.
    *
    * @param originalDN the group that is the search point for performing the
    *	circular containment.  Only used for the error message.
    * @param checkingDN the dn that is being searched for within the seen list.
    * @param seen the stack that records the groups
    *		to make sure you do not go in an infinite loop.
    **/
    private static void checkForCircularity(String originalDN,
					    String checkingDN,
					    Stack  seen)
	throws LDAPAtnDelegateException
    {
	// The message lists the path by popping the stack until the repeated DN or the bottom is
	// reached. With stack cn=b, cn=c and checkingDN cn=b, it reads "while checking 'cn=a', found
	// cn=b -> cn=c -> cn=b". Losing the popped entries does not matter, because the exception ends
	// the walk.
	if (seen.contains(checkingDN)) {
	    StringBuffer sb = new StringBuffer( "circular group: while checking '" );
	    sb.append(originalDN);
	    sb.append("', found ");
	    sb.append(checkingDN);
	    // Add all the extra names to the message
	    String s;
	    do {
		sb.append(" -> ");
		sb.append(s=(String)seen.pop());
	    } while (!s.equalsIgnoreCase(checkingDN) && !seen.empty());
	    throw new LDAPAtnDelegateException(sb.toString());

	}
    }


    /**
     * Initialize the delegate. The following values need to be set
     * before getting called.
     *
     *		userObjectClass
     *		userNameAttribute
     *		userDN
     *		staticGroupObjectClass
     *		dynamicGroupObjectClass,
     *		staticGroupNameAttribute
     *		dynamicGroupNameAttribute
     *		dynamicMemberURLAttribute
     *		staticGroupDNsfromMemberDNFilter
     *
     *         hostname
     *         portnum
     *         isSSL
     *		principal
     */
    protected synchronized void initialize()
    {
	// Calculate various divergent search parameters
        if (!isStringNullOrEmpty(guidAttribute)) {
            // A configured GUID attribute replaces the 1.1 request, so user lookups return the
            // GUID for the cache along with the DN.
            userAttrs = new String[] { guidAttribute };
        }

	// Defaults are built only for empty settings. With userNameAttribute uid and userObjectClass
	// person, the user filter becomes (&(uid=%u)(objectclass=person)).
	if (isStringNullOrEmpty(userFromNameFilter)) {
	    // set to a reasonable default
	    setUserFromNameFilter( "(&(" + userNameAttribute + "=%u)" +
					  "(objectclass=" + userObjectClass +
					"))" );
	}

	if (isStringNullOrEmpty(allUsersFilter)) {
	    // set to a reasonable default
	    setAllUsersFilter( "(objectclass=" + userObjectClass + ")" );
	}

	// The group name filter ORs the static and dynamic forms when both classes are set, and
	// otherwise uses whichever one is set. With neither set, the static branch is used.
	if (isStringNullOrEmpty(groupFromNameFilter)) {
	    if(   !isStringNullOrEmpty(dynamicGroupObjectClass)
	       && !isStringNullOrEmpty(staticGroupObjectClass) ) {
		setGroupFromNameFilter(
	       "(|(&(" + staticGroupNameAttribute +  "=%g)" +
		"(objectclass=" + staticGroupObjectClass + "))" +
		"(&(" + dynamicGroupNameAttribute +  "=%g)" +
		"(objectclass=" + dynamicGroupObjectClass + ")))");
	    } else if(isStringNullOrEmpty(dynamicGroupObjectClass)) {
		setGroupFromNameFilter(
		"(&(" + staticGroupNameAttribute +  "=%g)" +
		"(objectclass=" + staticGroupObjectClass + "))");
	    } else {
		setGroupFromNameFilter(
		"(&(" + dynamicGroupNameAttribute +  "=%g)" +
		"(objectclass=" + dynamicGroupObjectClass + "))");
	    }
	}

	if (isStringNullOrEmpty(allGroupsFilter)) {
	    if(   !isStringNullOrEmpty(dynamicGroupObjectClass)
	       && !isStringNullOrEmpty(staticGroupObjectClass) ) {
		setAllGroupsFilter(
		    "(|(objectclass=" + staticGroupObjectClass + ")" +
		    "(objectclass=" + dynamicGroupObjectClass + "))");
	    } else if(isStringNullOrEmpty(dynamicGroupObjectClass)) {
		setAllGroupsFilter("(objectclass=" + staticGroupObjectClass+ ")");
	    } else {
		setAllGroupsFilter("(objectclass=" +dynamicGroupObjectClass+")");
	    }
	}

        // When the dynamic name attribute is unset or equal to the static one, it is requested
        // only once. The GUID attribute is appended to each of these lists when configured.
        if(   (this.dynamicGroupNameAttribute == null) || this.dynamicGroupNameAttribute.isEmpty()
	   || this.dynamicGroupNameAttribute.equalsIgnoreCase(this.staticGroupNameAttribute) ) {
            getGroupAttrs =
		    plusGuidAttr(new String[] { this.staticGroupNameAttribute });
            getStaticMemberDNAttrs =
		    plusGuidAttr(new String[] { this.userNameAttribute,
                                        this.staticGroupNameAttribute });
        } else {
            getGroupAttrs =
		    plusGuidAttr(new String[] { this.staticGroupNameAttribute ,
                                        this.dynamicGroupNameAttribute });
            getStaticMemberDNAttrs =
		    plusGuidAttr(new String[] { this.userNameAttribute,
                                        this.staticGroupNameAttribute ,
                                        this.dynamicGroupNameAttribute });
        }

        // If we have a dynamic member attribute then use the dynamic
        // group name attribute...else fall back to the static one
        if(   (this.dynamicMemberURLAttribute != null) && !this.dynamicMemberURLAttribute.isEmpty()
           && (this.dynamicGroupNameAttribute != null) && !this.dynamicGroupNameAttribute.isEmpty() )
                getDynamicGroupAttrs =
                plusGuidAttr(new String[] { this.dynamicGroupNameAttribute ,
                                            this.dynamicMemberURLAttribute });
        else if(   (this.dynamicMemberURLAttribute != null) && !this.dynamicMemberURLAttribute.isEmpty() )
                getDynamicGroupAttrs =
                plusGuidAttr(new String[] { this.staticGroupNameAttribute ,
                                            this.dynamicMemberURLAttribute });

        // Member searches also fetch the member URL when one is configured, so group member lists
        // can include dynamic members.
        if( (this.dynamicMemberURLAttribute != null) && !this.dynamicMemberURLAttribute.isEmpty() ){
					getGroupMemberAttrs =
                            new String[] { this.staticMemberDNAttribute,
                                           this.dynamicMemberURLAttribute };
		} else {
					getGroupMemberAttrs =
                            new String[] { this.staticMemberDNAttribute };
        }

        getUserAttrs = new String[] { this.userNameAttribute };
        // Holds a null name when no user-side dynamic group attribute is set; isMember calls
        // getUserMemberOfEntry only when it is set.
        getMemberOfAttrs = new String[] { this.userDynamicGroupDNAttribute };

        // The first server entry starts as current, so the constructor must have added one; the
        // factory moves on from here when connections fail.
        currServerInfo = (LDAPServerInfo) serverInfo.elementAt(0);
        currServerInfoIdx = 0;
        
        if(this.followReferrals) {
           if(this.bindAnonymously) {
              // Anonymous referral binds use an empty DN and an empty password.
              rebindImpl = new LDAPAtnRebindImpl("","");
           } else {
              rebindImpl = new LDAPAtnRebindImpl(currServerInfo.getPrincipal(), currServerInfo.getCredential());
           }
        }   

        userConstraints = new LDAPSearchConstraints();

        if(this.followReferrals) {
           userConstraints.setReferrals(true);
           userConstraints.setRebindProc(rebindImpl);                      
        }
        
        if (this.resultsTimeLimit > 0) {
            // set as milliseconds
            userConstraints.setTimeLimit(resultsTimeLimit);
            // set as seconds
            userConstraints.setServerTimeLimit(resultsTimeLimit);
        }

        groupConstraints = new LDAPSearchConstraints();

        if(this.followReferrals) {
           groupConstraints.setReferrals(true);
           groupConstraints.setRebindProc(rebindImpl);                      
        }

        if (this.resultsTimeLimit > 0) {
            // set as milliseconds
            groupConstraints.setTimeLimit(resultsTimeLimit);
            // set as seconds
            groupConstraints.setServerTimeLimit(resultsTimeLimit);
        }

        getGroupConstraints = new LDAPSearchConstraints();
        // With a batch size of 100, the library fetches search results from the server 100 at a
        // time.
        getGroupConstraints.setBatchSize(100);

        getGroupConstraints.setMaxResults(0);   // no limit on results

        if(this.followReferrals) {
           getGroupConstraints.setReferrals(true);
           getGroupConstraints.setRebindProc(rebindImpl);                      
        }
        
        if (this.resultsTimeLimit > 0) {
            // set as milliseconds
            getGroupConstraints.setTimeLimit(resultsTimeLimit);
            // set as seconds
            getGroupConstraints.setServerTimeLimit(resultsTimeLimit);
        }
                            
        getUserConstraints = new LDAPSearchConstraints();
        getUserConstraints.setBatchSize(100);

        getUserConstraints.setMaxResults(0);    // no limit on results

        if(this.followReferrals) {
           getUserConstraints.setReferrals(true);
           getUserConstraints.setRebindProc(rebindImpl);                      
        }

        if (this.resultsTimeLimit > 0) {
            // set as milliseconds
            getUserConstraints.setTimeLimit(resultsTimeLimit);
            // set as seconds
            getUserConstraints.setServerTimeLimit(resultsTimeLimit);
        }

        // The pools come last because LDAPFactory reads currServerInfo, rebindImpl and the timeout
        // fields when it connects.
        defaultConnPool = new Pool(new LDAPFactory(this.keepAliveEnabled), poolSize);
        authConnPool = new Pool(new LDAPFactory(this.keepAliveEnabled), poolSize);

    }

    // ****************************************************************************
    // Connection Pool (Get/Return)
    // ****************************************************************************

    /*
     * Get an LDAP connection from the pool.
     *
     * @return an LDAPConnection
     * @exception LDAPAtnDelegateException
     */
    public LDAPConnection getConnection() {
        return getConnection(defaultConnPool);
    }

    /**
     * A factory failure comes out of getInstance as InvocationTargetException and is turned into
     * the unchecked LDAPAtnDelegateException.
     */
    private LDAPConnection getConnection(Pool pool)
    {
        LDAPConnection conn;
        try
        {
            conn = (LDAPConnection) pool.getInstance();
            if (logATN.isDebugEnabled())
            	logATN.debug("getConnection return conn:" + conn);
            return conn;
        }
        catch (InvocationTargetException e)
        {
            throw new LDAPAtnDelegateException(SecurityLogger.getCouldNotGetConnection(), e);
        }
    }

    /**
     * Return an LDAP connection to the pool.
     *
     * @param conn     LDAPConnection
     */ 
    public void returnConnection (LDAPConnection conn) {
        returnConnection (defaultConnPool,  conn);
    }

    /**
     * Returns the wrapped connection if one was ever taken. A wrapper that never called getConn,
     * or was cleared after an error, returns nothing.
     */
    void returnConnection (LDAPConnectionWrapper connr) {
    	if (connr != null) {
    		returnConnection (connr.conn);
    	}
    }

    /**
     * A null connection is ignored; this is how error paths that have already disconnected skip
     * the return.
     */
    private void returnConnection (Pool pool, LDAPConnection conn) {
        if(conn != null) {
            if( logATN.isDebugEnabled() ) {
                logATN.debug("returnConnection conn:" + conn);
            }
            pool.returnInstance(conn);
        }
    }

    // ****************************************************************************
    // Authentication Method
    // ****************************************************************************
    
    
    /*
     * Bind with the login name and password given for the input user.
     * 
     * @param name - the user name in the directory.
     * @param passwd - the pasword
     * @return a String user name of the authenticated user.
     *
     */
    public String authenticate(String name, String passwd) {

        // Runs in two phases: an admin connection finds the user's DN, then a connection from
        // authConnPool binds as that DN with the password. A null result means the user was not
        // found, the password was null or empty, or the bind was refused; connection trouble
        // throws instead. The returned name is the given one unless
        // useRetrievedUserNameAsPrincipal asks for the directory's spelling.
        LDAPConnection adminConn = null;
        String         userDN = null; 
        
        if(logATN.isDebugEnabled()) {
            logATN.debug("authenticate user:" + name);
        }

        // Get the user's DN (So we can bind)
        int tryNumber = 1;
        // The loop allows at most MAXATTEMPTS lookups, and a lookup that returns no DN also
        // counts. The result codes listed in the switch rebuild both pools and retry, and the
        // last attempt ends in handleLdapException, as any other code does.
        while (userDN == null && tryNumber <= MAXATTEMPTS) {
            // A new admin connection is taken on each pass; the finally block returns it, or
            // nothing if it was dropped.
            adminConn = getConnection();
            try {
                // authenticating is true, so the account filter applies when configured. A user
                // who is not found still uses up an attempt: the first pass returns null and
                // tryNumber becomes 2, the second pass looks again (hitting the cached _NOT_EXIST_
                // marker when caching is on), and the loop ends with userDN still null.
                userDN = getDNForUser(new LDAPConnectionWrapper(adminConn), name, true);
                tryNumber++;
            } catch(LDAPException le) {
                switch( le.getLDAPResultCode() ) {
                    // For these result codes the pooled admin connection is treated as unusable.
                    // It is returned, both pools are closed and rebuilt so that new connections
                    // bind with the current server settings, and the lookup runs again while
                    // attempts remain.
                    case LDAPException.OTHER :
                    case LDAPException.SERVER_DOWN :
                    case LDAPException.LDAP_TIMEOUT :
                    case LDAPException.TIME_LIMIT_EXCEEDED :
                    case LDAPException.INVALID_CREDENTIALS :
                    {
                        // The pools are swapped while holding the instance lock. The connection is
                        // returned to the old pool before that pool is closed, and adminConn is
                        // cleared so the finally block does not return it again.
                        synchronized (this) {
                            // The connection to the LDAP server may be bad, so close
                            // and re-open the LDAP connection pool.
                            returnConnection(adminConn);
                            defaultConnPool.close();
                            defaultConnPool =
                                new Pool(new LDAPFactory(this.keepAliveEnabled), poolSize);
                            authConnPool.close();
                            authConnPool =
                                new Pool(new LDAPFactory(this.keepAliveEnabled), poolSize);
                            adminConn = null;
                        }
                        // With MAXATTEMPTS at 2, a first failure makes tryNumber 2 and the loop
                        // retries; a second failure makes it 3, and handleLdapException throws.
                        if (++tryNumber > MAXATTEMPTS) {
                            handleLdapException(le, null);
                        }
                        break;
                    }
                    default:
                        // Any other code drops the connection and throws at once, without a retry.
                        disconnectConnection(adminConn);
                    	adminConn = null;
                        handleLdapException(le, null);
                } // switch
            } // try/catch
            finally {
                returnConnection(adminConn);
            }
        }

        // An empty password is refused before any bind, because under LDAP rules a simple bind
        // with a DN and an empty password is an unauthenticated bind, which a server may accept as
        // a success.
        if (userDN != null && passwd != null
                && !"".equals(passwd)) {
            // got the user's DN, now get a connection for the user and
            // bind
            if (logATN.isDebugEnabled()) {
                logATN.debug("authenticate user:" + name + " with DN:" +userDN);
            }
 
            // The bind changes the identity of this pooled connection, which is why user binds go
            // through authConnPool and never the admin pool.
            LDAPConnection authConn = getConnection(authConnPool);
            try {
                authConn.bind(LDAP_VERSION, userDN, passwd);
                if (logATN.isDebugEnabled()) {
                    logATN.debug("authentication succeeded");
                }
                
            } catch (LDAPException le) {
                // A wrong password is reported as null rather than as an exception, and the
                // connection is still returned in the finally block.
                switch (le.getLDAPResultCode()) {
                case LDAPException.INAPPROPRIATE_AUTHENTICATION:
                case LDAPException.INVALID_CREDENTIALS:
                    if (logATN.isDebugEnabled()) {
                        logATN.debug("authentication failed "+le.getLDAPResultCode());
                    }
                    return null;
                default:
                    disconnectConnection(authConn);
            		authConn = null;
                    handleLdapException(le, null);
                }
            } finally {
                // Always return the authConn
                returnConnection(authConnPool, authConn);
            }

            String username = null;
            // Reads the name from the user's DN, or from the entry when the DN does not carry it,
            // on a fresh admin connection.
            if (useRetrievedUserNameAsPrincipal) {
                adminConn = getConnection();
                try {
                    username = getUsernameFromDNName(name, userDN, new LDAPConnectionWrapper(adminConn));

                } catch (LDAPException e) {
                    disconnectConnection(adminConn);
                	adminConn = null;
                    handleLdapException(e, null);
                }
                finally {
                    returnConnection(adminConn);
                }
            }
            else {
                username = name;
            }
            return username;

        } else {
            // no password, cannot authenticate 
            return null;
        }
    }
    
    /**
     * With userNameAttribute uid, the DN uid=JDoe,ou=people,dc=x gives JDoe, the directory's
     * spelling even if the login used jdoe. If no RDN starts with the attribute, as in cn=John
     * Doe,ou=people, the entry is searched and its first value of the attribute is used; if that
     * also yields nothing, the given name is returned.
     */
    private String getUsernameFromDNName(String name, String userDN, LDAPConnectionWrapper conn ) throws LDAPException
    {
        String username = null;

        String[] list = LDAPDN.explodeDN(userDN,false);
        for (int i=0;i<list.length;i++) {
            if (list[i].startsWith(userNameAttribute)) {
                username = list[i].substring(list[i].indexOf('=')+1);
                break;
            }
        }

        if (username == null) {
            LDAPEntry userEntry = getEntryForUser(conn, name, true);
            LDAPAttribute attrib = userEntry.getAttribute(userNameAttribute);
            String values[] = attrib.getStringValueArray();
            if (values!=null && values.length>0) {
                username = values[0];
            }
        }

        if (username == null) {
            username = name;
        }

        if (logATN.isDebugEnabled()) {
            logATN.debug("Retrieved username from LDAP :" + username);
        }

        return username;
    }
    
    /*
     * Retrieve the user DN name form the user name 
     */
    public String getDNForUser(LDAPConnection conn, String user, boolean authenticating)
        throws LDAPException
    {
    	return getDNForUser(getConnectionWrapper(conn), user, authenticating);
    }
    
    public String getDNForUser(LDAPConnectionWrapper connr, String user, boolean authenticating)
        throws LDAPException
    {
        // The user DN may come from the cache.

        String userDN = null;
        // The cache key includes whether the account filter applies, so a DN found without the
        // filter is never reused to authenticate a user the filter would exclude.
        boolean authenticatingWithFilter =
            authenticating && userAccountControlFilter != null;
        
        if(userCacheEnabled)
            userDN = userCache.getUserDN(user, authenticatingWithFilter);

        if(userDN == null) {
            String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(user));

            // If you are authenticating a user check whether it is active
            // or not based on the control.
            if(authenticatingWithFilter)
                filter = "(&" + filter + userAccountControlFilter + ")";
            
            if(logATN.isDebugEnabled()) {
                logATN.debug("getDNForUser search(\"" + userBaseDN +
                                          "\", \"" + filter +
                                          "\", " + scopeToString(userScope) + ")");
            }
            
            LDAPSearchResults search = connr.getConn().search(
                                           userBaseDN,
                                           userScope,
                                           filter, userAttrs,
                                           false, userConstraints);

            if (search.hasMoreElements()) {
                LDAPEntry entry = search.next();
                // The first match wins. With caching on, both the DN and the entry's GUID are
                // stored, the GUID coming from the attributes requested through userAttrs.
                userDN = entry.getDN();
                if(userCacheEnabled) {
                    userCache.putUserDN(user, authenticatingWithFilter, userDN);
                    cacheGuid(user, true, getGuid(entry));
                }
            } else {
                // A negative result is cached under the same key; createUser removes the marker
                // when it adds the user.
                if(userCacheEnabled)
                    userCache.putUserDN(user, authenticatingWithFilter, "_NOT_EXIST_");
            }
        }
        if (logATN.isDebugEnabled()) {
            logATN.debug("DN for user " + user + ": " + userDN);
        }

        if("_NOT_EXIST_".equals(userDN))
            userDN = null;

        return userDN;
    }

    /**
     * Uses the same filter rules as getDNForUser but no cache. It returns the entry carrying only
     * the user name attribute, or null when nothing matches.
     */
    private LDAPEntry getEntryForUser(LDAPConnectionWrapper conn, String user, boolean authenticating) throws LDAPException {
        String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(user));

        // If you are authenticating a user check whether it is active
        // or not based on the control.
        if (authenticating && userAccountControlFilter != null)
            filter = "(&" + filter + userAccountControlFilter + ")";
         String[] attr = new String[1];
         attr[0] = new String(userNameAttribute);

        if(logATN.isDebugEnabled()) {
            logATN.debug("getEntryForUser search(\"" + userBaseDN +
                    "\", \"" + filter +
                    "\", " + scopeToString(userScope) + ")");
        }

        LDAPSearchResults search = conn.getConn().search(
                userBaseDN,
                userScope,
                filter, attr,
                false, userConstraints);

        if (search.hasMoreElements()) {
            return search.next();
        }
        return null;
    }

    /**
     * Process an LDAPException thrown during a method call.
     * Throw an LDAPAtnDelegateException.
     */
    public void handleLdapException (LDAPException exc, String msg)
    {
        // Connection problems: close the pools
        if (exc.getLDAPResultCode() == LDAPException.CONNECT_ERROR
                || exc.getLDAPResultCode() == LDAPException.SERVER_DOWN
                || exc.getLDAPResultCode() == LDAPException.LDAP_TIMEOUT) {
            // Never returns normally: every path throws an unchecked LDAPAtnDelegateException. For
            // a connect error, a down server or a timeout, both pools are closed first and the
            // caller's message is replaced by the could-not-connect message.
            defaultConnPool.close();
            authConnPool.close();
            throw new LDAPAtnDelegateException(SecurityLogger.getCouldNotGetConnection(), exc);
        }

        if (msg != null) {
            throw new LDAPAtnDelegateException(msg, exc);
        }
        else {
            throw new LDAPAtnDelegateException(SecurityLogger.getCaughtUnexpectedExc(), exc);
        }
    }
    
    public void disconnectConnection(LDAPConnection conn) {
    	if (conn != null) {
    		try {
    			conn.disconnect();
    		}
    		catch (Exception ignore) {
    			// if connection is bad,
    			// ok to ignore the disconnect exc
    		}	
    	}
    }
    
    private void disconnectConnection(LDAPConnectionWrapper connR) {
    	if (connR != null) {
    		disconnectConnection(connR.conn);
    	}
    }

    
    /**
     * Get an Identity asserted user's member of entry in the LDAPserver
     */
    LDAPEntry getGroupMemberEntry(LDAPConnection conn, String uniqueMemberDN)
        throws LDAPException
    {
        // Requests the user name attribute, the group name attribute or attributes, and the GUID
        // attribute together, as assembled in initialize().
        return conn.read(uniqueMemberDN, getStaticMemberDNAttrs, groupConstraints);
    }

    /**
     * Get a group entry from the LDAP server.
     */
    LDAPEntry getGroupEntry(LDAPConnection conn, String groupDN)
        throws LDAPException
    {
        return conn.read(groupDN, getGroupAttrs, groupConstraints);
    }

    LDAPEntry getGroupWithMemberAttrs(LDAPConnection conn, String groupDN)
        throws LDAPException
    {
        return conn.read(groupDN, getGroupMemberAttrs, groupConstraints);
    }

    /**
     * Get a identity asserted users member of attribute from the LDAPServer
     */
    LDAPEntry getUserMemberOfEntry(LDAPConnection conn, String userDN) 
        throws LDAPException 
    {
        return conn.read(userDN, getMemberOfAttrs, userConstraints);
    }

    /**
     * Get the users from the input filter OR static group name.
     */
    LDAPSearchResults getUsersFromFilter(LDAPConnection conn, String filter)
        throws LDAPException {

        if(logATN.isDebugEnabled()) {
            logATN.debug("search(\"" + userBaseDN +
                                  "\", \"" + filter +
                                  "\", " + scopeToString(userScope) + ")");
        }

        // Uses the unlimited-result user constraints and returns only the user name attribute of
        // each match.
        return conn.search(
                                       userBaseDN,
                                       userScope,
                                       filter, getUserAttrs,
                                       false, getUserConstraints);
    }

    /**
     * Get all the dynamic groups from the LDAP server.
     */
    LDAPSearchResults getAllDynamicGroups(LDAPConnection conn)
      throws LDAPException
    {
        // Builds the filter from the configured dynamic class, e.g. (objectclass=groupOfURLs), and
        // asks for the name, member URL and GUID attributes assembled in initialize().
        String filter = "(objectclass=" + dynamicGroupObjectClass + ")";
        if(logATN.isDebugEnabled()) {
            logATN.debug("search(\"" + groupBaseDN +
                                  "\", \"" + filter +
                                  "\", " + scopeToString(groupScope) + ")");
        }

        return conn.search(
                                           groupBaseDN,
                                           groupScope,
                                           filter, getDynamicGroupAttrs,
                                           false, getGroupConstraints);
    }

    /**
     * Get all the groups from the LDAP server.
     */
    LDAPSearchResults getAllGroups(LDAPConnection conn, String groupDN, int groupScope)
      throws LDAPException
    {
        // The groupScope parameter hides the field of the same name, so the caller's scope is the
        // one used, under the caller's base DN.
        String filter = allGroupsFilter;
        if(logATN.isDebugEnabled()) {
            logATN.debug("search(\"" + groupDN +
                                  "\", \"" + filter +
                                  "\", " + scopeToString(groupScope) + ")");
        }

        return conn.search(
                                       groupDN,
                                       groupScope,
                                       filter, getGroupAttrs,
                                       false, getGroupConstraints);
    }

    /**
     * True when some entry under userDN, within userScope, matches filter; with SCOPE_SUB, entries
     * below the user's DN count as well. Takes its own pooled connection.
     */
    boolean isUserInFilter(String userDN, String filter) throws LDAPException {
        if(logATN.isDebugEnabled()) {
            logATN.debug("search(\"" + userDN +
                                  "\", \"" + filter +
                                  "\", " + scopeToString(userScope) + ")");
        }

        LDAPConnection conn = null;
        try {
            conn = getConnection();
            LDAPSearchResults search = conn.search(
                                           userDN,
                                           userScope,
                                           filter, getUserAttrs,
                                           false, getUserConstraints);

            if (search != null && search.hasMoreElements()) {
                return true;
            }
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(e, null);
        }
        finally {
            returnConnection(conn);
        }
        return false;
    }
    
    LDAPSearchResults getUsersInFilter(LDAPConnection conn, String searchDN, String filter, int scope) throws LDAPException {
        if (logATN != null) {
            logATN.debug("search(\"" + searchDN + "\",\"" + filter + "\", " + scopeToString(scope) + ")");
        }

        return conn.search(
                searchDN,
                scope,
                filter, getUserAttrs,
                false, getUserConstraints);
    }

    /**
     * Fills %-letter placeholders, not java.util.Formatter patterns. After a %, the given letter
     * in either case takes the replacement, %% gives a single %, and any other character is kept
     * along with its %; a lone % at the end is dropped. With u and bob: (uid=%u) and (uid=%U) both
     * give (uid=bob), 100%% gives 100%, and %x stays %x.
     */
    public static String printf(String printMe, char character, String replacement) {
    	StringBuffer filter = new StringBuffer();
    	int len = printMe.length();
        boolean sawPercent = false;
        char ch;
        for (int i = 0; i < len; i++) {
            ch = printMe.charAt(i);
            if (sawPercent) {
            	if (ch == character || Character.toLowerCase(ch) == Character.toLowerCase(character)) {
                    filter.append(replacement); 
                } else {
                    switch (ch) {
                    case '%':
                    	filter.append(ch); 
                        break;
                    default:
                    	filter.append('%'); 
                    	filter.append(ch); 
                        break;
                    }
                }
                sawPercent = false;
            } else {
                switch (ch) {
                case '%':
                    sawPercent = true;
                    break;
                default:
                	filter.append(ch); 
                    break;
                }
            }
        }
        return filter.toString();
    }


    // *******************************************************************************
    // Public Utility Methods
    // *******************************************************************************
    public boolean isInEmbeddedLdap() {
	return false;
    }

    public boolean isOIDLdap() {
	return (providerMBean instanceof OracleInternetDirectoryAuthenticatorMBean);
    }

    /**
     * Returns the first string value of the attribute, or null when the attribute is absent or has
     * no values.
     */
    public String getStringAttr(LDAPEntry entry, String AttrName) {
    	LDAPAttribute attr = entry.getAttribute(AttrName);
	    if (attr == null) {
	    	return null;
	    }
	    Enumeration enumVals = attr.getStringValues();
	    if (enumVals != null) {
	        if(enumVals.hasMoreElements()) {
	        	return (String) enumVals.nextElement();
	        }
	    }
    	return null;
    }


    /**
     * Closes and nulls both pools; afterwards getConnection has no pool to draw from, so this must
     * be the last call on the delegate.
     */
    void close() {
        defaultConnPool.close();
        defaultConnPool = null;
        authConnPool.close();
        authConnPool = null;
    }
    
    /**
     * URL-encodes the name and then escapes it for a search filter, the form createGroup places in
     * a member URL; null and empty input come back unchanged.
     */
    public static String escapeUserOrGroupName(String userOrGroupName) {
        if (userOrGroupName != null && !userOrGroupName.isEmpty()) {
            return getEncodedStringRepresentation(LDAPUrl.encode(userOrGroupName));
        } else {
            return userOrGroupName;
        }
    }

    /**
     * Return a String that represents the Object in a form that can be
     * inserted into a search filter: byte arrays become escaped hex values,
     * special filter characters in strings are escaped.
     */
    static public String getEncodedStringRepresentation(Object obj) {
        // null in gives null out.
        if(obj == null)
            return null;

        // Each byte becomes a backslash and two upper-case hex digits, so {0x0A, 0xFF} gives
        // \0A\FF, the filter form used here for binary SID values.
        if(obj instanceof byte[]) {
            byte bytes[] = (byte[]) obj;
            StringBuffer b1 = new StringBuffer(bytes.length*3);

            for(int i=0; i<bytes.length; i++) {
                b1.append('\\');
                hexDigit(b1, bytes[i]);
            }

            return b1.toString();
        }

        String str = null;
        if (!(obj instanceof String)) {
            str = obj.toString();
        } else {
            str = (String) obj;
        }

        int len = str.length();
        StringBuffer buf = new StringBuffer(len);

        // Escapes *, (, ), backslash and NUL as backslash plus two hex digits, so a*(b) becomes
        // a\2a\28b\29. A space in first position becomes backslash-space; later spaces stay as
        // they are.
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            switch (ch) {
              case '*': 
                buf.append("\\2a");
                break;
              case '(': 
                buf.append("\\28");
                break;
              case ')': 
                buf.append("\\29");
                break;
              case '\\':
                buf.append("\\5c");
                break;
              case '\0':
                buf.append("\\00");
                break;
              case ' ':
                if(i == 0)
                    buf.append("\\ ");
                else
                    buf.append(" ");
                break;
              default:
                buf.append(ch);
            }
        }

        return buf.toString();
    }

    /**
     * Encode a name pattern for a search filter, keeping '*' as a wildcard.
     */
    private static String getEncodedWildcard(String wildcard) {
        // Escapes as above, then turns every \2a back into *, so admin* still matches by prefix
        // while parentheses and backslashes stay escaped.
        String encoded = getEncodedStringRepresentation(wildcard);
        return encoded == null ? null : encoded.replace("\\2a", "*");
    }

    private static void
    hexDigit(StringBuffer buf, byte x) {
        char c;

        // The shift sign-extends negative bytes, and the mask keeps the low four bits: for 0xFF, x
        // >> 4 is -1, and & 0xf gives 15, written as F.
        c = (char) ((x >> 4) & 0xf);
        if (c > 9)
            c = (char) ((c-10) + 'A');
        else
            c = (char)(c + '0');
        buf.append(c);
        c = (char) (x & 0xf);
        if (c > 9)
            c = (char)((c-10) + 'A');
        else
            c = (char)(c + '0');
        buf.append(c);
    }

    /**
     * Creates pooled connections: each newInstance connects to the current server, applies
     * referral, timeout and delay options, and binds as the configured principal. keepAlive is
     * fixed when the factory is built, but as an inner class it reads the delegate's other fields
     * at connection time, so later changes to currServerInfo or its credential reach new
     * connections.
     */
    class LDAPFactory implements Factory {
        boolean keepAlive = false;
        LDAPFactory() {
        }
        LDAPFactory(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }

        public Object newInstance() throws InvocationTargetException{
            // startIdx records where this call began, so the loop can tell when it has cycled
            // through every server once.
            int startIdx = currServerInfoIdx;
            int numServers = serverInfo.size();
            int connectiontryAttempt = 0;
            LDAPConnection conn = null;
            while (true) {
                try {
                  if(logATN.isDebugEnabled()) {
                     logATN.debug("new LDAP connection to host " + currServerInfo.getHost()+
                                  " port " + currServerInfo.getPort() + 
                                  " use local connection is " + currServerInfo.getUseLocalConnection());
                  }
		  connectiontryAttempt++;
                  if (currServerInfo.getUseLocalConnection()) {
                	// A local server entry gets its connection from the platform proxy and
                	// connects with host null and port 0 below.
                	conn = com.bea.common.security.utils.CSSPlatformProxy.getInstance().getLDAPConnection();
                  } else if (currServerInfo.isSSLEnabled()) {
                     if(atnSSLSocketFactory == null) {                                 
                         atnSSLSocketFactory = new AtnLDAPSSLSocketFactory(keepAlive, connectTimeout, securityHelper, providerMBean.getName());
                     }
                     conn = new LDAPConnection(atnSSLSocketFactory);
                  } else {                
                     if(atnSocketFactory == null) {
                         atnSocketFactory = new AtnLDAPSocketFactory(keepAlive, connectTimeout, providerMBean.getName());
                     }

                     conn = new LDAPConnection(atnSocketFactory);
                  }

                  if(logATN.isDebugEnabled()) {
                    logATN.debug("created new LDAP connection " + conn);
                  }

                  if(logATN.isDebugEnabled()) {
                     conn.setProperty("com.netscape.ldap.trace",
                                     "+ldap_trace.logATN");
                  }

                  // Referral handling is also set as connection options, with the same rebind
                  // credentials as the search constraints.
                  if(followReferrals) {
                      conn.setOption(LDAPConnection.REFERRALS, new Boolean(true));
                      conn.setOption(LDAPConnection.REFERRALS_REBIND_PROC, rebindImpl);
                  }
                  if (connectTimeout > 0){
                	  conn.setConnectTimeout(connectTimeout);
                  }
                  if (resultsTimeLimit > 0){
                      conn.setOption(LDAPConnection.TIMELIMIT, new Integer(resultsTimeLimit));
                  }
                  if (parallelConnectDelay > 0) {
                	  conn.setConnSetupDelay(parallelConnectDelay);
                  }
                  if (currServerInfo.getUseLocalConnection()) {
                     conn.connect(null, 0);
                  } else {
                     conn.connect(currServerInfo.getHost(), currServerInfo.getPort());
                  }

                  // Every fresh connection, in either pool, starts bound as the configured
                  // principal.
                  conn.bind(LDAP_VERSION,currServerInfo.getPrincipal(), currServerInfo.getCredential());
                  
                  if(logATN.isDebugEnabled()) {
                     logATN.debug("connection succeeded");
                  }
                  // Return the connection here.
                  return conn;
                } 
                catch(LDAPException e) {
                  // A failed attempt disconnects the half-built connection before the next try.
                  disconnectConnection(conn);
                  conn = null;
                  if(logATN.isDebugEnabled()) {
                     logATN.debug("connection failed "+e);
                  }

                  // Retries use each server entry's own limit. With one server and a limit of 3,
                  // attempts 1 and 2 loop and attempt 3 throws. With two servers and a limit of 2,
                  // two failures on the first move to the second with the count reset, and two
                  // more wrap the index back to startIdx and throw. The move to a new server stays
                  // in the shared fields for later calls.
                  if ( numServers > 1 && (connectiontryAttempt == currServerInfo.getConnectionRetryLimit()) ){
                      // if here then we have tried the current server as many times as
                      // reconnectAttempts it will take.  If there is more than one server,
                      // set the server to try to the next server in the list and reset
                      // start idx
                      currServerInfoIdx++;
                      if (currServerInfoIdx == numServers){
                          currServerInfoIdx = 0;
                      }
                      // We now have cycled through the list of servers.
                      if (currServerInfoIdx == startIdx){
                          throw new InvocationTargetException(e);
                      }
                      currServerInfo = (LDAPServerInfo) serverInfo.elementAt(currServerInfoIdx);
                      connectiontryAttempt=0;
                  } else {
                      if (connectiontryAttempt == currServerInfo.getConnectionRetryLimit()){
                          throw new InvocationTargetException(e);
                      }
                  }
                      // Retries on the starting server are used up
                      if (startIdx == currServerInfoIdx && currServerInfo.getConnectionRetryLimit() <= connectiontryAttempt){
                    	    // Reached only when the retry limit is 0 or below: the attempt count,
                    	    // already 1, never equals it, so the first failure on the starting
                    	    // server returns null instead of throwing.
                    	    return null;
                      }
                } // catch
            } // while
        }

        public void destroyInstance(Object obj) {
            try {
                if(logATN.isDebugEnabled()) {
                    logATN.debug("destroy LDAP connection "+obj);
                }

                ((LDAPConnection)obj).disconnect();
            } catch(LDAPException e) {
               // Intentionally ignoring any connection termination errors at this point
            }
        }
    }

    /**
     * Replaces the static logger, so the change applies to every instance.
     */
    public void setDebugLog(LoggerSpi logger){
        logATN=logger;
    }

    public LoggerSpi getDebugLog(){
        return logATN;
    }


    public String toString() {
        String str = "LDAPAtnDelegate: " + domainName + ", realm = " + realmName +"\n\t" +
                     "user: " + userObjectClass + "," + userNameAttribute + "," + userDynamicGroupDNAttribute +"\n\t" +
                     "userDN: " + userBaseDN + ", scope: " + userSearchScope  + "\n\t" +
                     "userFilters: " + userFromNameFilter + " ," + allUsersFilter  +"\n\t" +
                     "groupDN: " +groupBaseDN + ", scope: " + groupSearchScope +"\n\t" +
                     "groupFilters: " + groupFromNameFilter +" ," + allGroupsFilter + "\n\t" +
                     "sgroup: " +staticGroupObjectClass +"," + staticGroupNameAttribute  +"," + staticMemberDNAttribute+"\n\t" +
                     "sgroupFilters: " + staticGroupDNsfromMemberDNFilter+"\n\t" +
                     "dgroup: " +dynamicGroupObjectClass+","+dynamicGroupNameAttribute +","+dynamicMemberURLAttribute+"\n";


        for(int i = 0; i < serverInfo.size(); i++){
            str = str + serverInfo.elementAt(i);
        }
        return str;
    }

    public static boolean isStringNullOrEmpty(String testString) {
        return testString == null || testString.length() == 0;
    }

    /**
     *   Method to initialize the user cache.
     */
    private void initializeUserCache(LDAPAuthenticatorMBean provLDAPMBean) {
    	//
    	// Read the user cache parameters and setup the cache.
    	//
    	userCacheEnabled = provLDAPMBean.isCacheEnabled();
    	if(userCacheEnabled) {
    		int cacheSize = provLDAPMBean.getCacheSize();
    		cacheTTL      = provLDAPMBean.getCacheTTL();

    		// Determine the size in entries assuming 50 bytes per user entry.
    		if(cacheSize <= 0)
    			maxEntriesInCache = defaultMaxEntriesInCache;
    		else
    			maxEntriesInCache = (cacheSize * 1024)/50;

    		// Set default cacheTTL if needed.
    		if(cacheTTL <= 0)
    			cacheTTL = defaultCacheTTL;

    		// With a cache size of 10, the size is (10 * 1024) / 50 = 204 entries after integer
    		// division; a size of 0 or less uses the default entry count.
    		userCache = new LDAPAtnCache(maxEntriesInCache, cacheTTL);
    		if(logATN.isDebugEnabled())
                logATN.debug("Caching is enabled "+ maxEntriesInCache);

    	}
    }

    /**
    *   Method to initialize the group membership hierarchy cache.
    */
   protected void initializeGroupMembershipCache(GroupMembershipHierarchyCacheMBean provLDAPMBean) {
           //
           // Read the group membership parameters and setup the cache.
           //
           groupMembershipCacheSupported = provLDAPMBean.getEnableGroupMembershipLookupHierarchyCaching();
           // The schema check runs only when caching is on, and it sets groupNamesCaseSensitive
           // before the cache below is built with it.
           if (groupMembershipCacheSupported){
        	   determineGroupAttributeCaseSensitivity(staticGroupNameAttribute);
           }
           if(groupMembershipCacheSupported) {
                   maxGroupMembershipsInCache = provLDAPMBean.getMaxGroupHierarchiesInCache();
                   groupHierarchyCacheTTL = provLDAPMBean.getGroupHierarchyCacheTTL();

                   // Set default cache sizes if needed.
                   if(maxGroupMembershipsInCache <= 0)
                           maxGroupMembershipsInCache = defaultMaxGroupMembershipsInCache;
                   if(groupHierarchyCacheTTL <= 0)
                           groupHierarchyCacheTTL = defaultGroupHierarchyCacheTTL;

                   // A size or TTL of 0 or less falls back to 100 entries and 60 seconds.
                   groupMembershipCache = new GroupMembershipCache(maxGroupMembershipsInCache, groupHierarchyCacheTTL, groupNamesCaseSensitive);
                   if(logATN.isDebugEnabled())
                           logATN.debug("Group membership hierarchy caching is enabled "+ maxGroupMembershipsInCache);

           }
   }

   private void determineGroupAttributeCaseSensitivity(String groupAttribute){
   	// 
   	// Look at the Schema if possible and determine if the attribute is case sensitive or not.
   	//
    	groupNamesCaseSensitive = true;
   	LDAPConnection conn = null;
   	try{
   		conn = getConnection();
   		LDAPSchema dirSchema = new LDAPSchema();
   		dirSchema.fetchSchema(conn);
   		LDAPAttributeSchema theAttr = dirSchema.getAttribute(groupAttribute);
   		if (theAttr != null){
   			if (theAttr.getSyntax() == LDAP_SYNTAX_CIS){
   				groupNamesCaseSensitive = false;
   			}
   		}
   	} catch(LDAPException e) {
   		if(logATN.isDebugEnabled())
   			logATN.debug("Unable to determine group case sensitivity from schema, default to case sensitive caching");
            // An LDAP error drops the connection; other exceptions keep it, and the finally block
            // returns it to the pool.
            disconnectConnection(conn);
        	conn = null;
   	} catch(Exception lade) {
   		if(logATN.isDebugEnabled())
   			logATN.debug("Unable to determine group case sensitivity from schema, defaulting to case sensitive caching");
   	}
   	finally {
   		returnConnection(conn);
   	}
	if (logATN.isDebugEnabled()){
		logATN.debug("Group case sensitivity is "+groupNamesCaseSensitive);
	}
   }

	public boolean supportsGroupMembershipCaching() {
		return getGroupMembershipCache() != null;
	}

	/**
	 * Callers must first check supportsGroupMembershipCaching, since the cache getter returns null
	 * when caching is off.
	 */
	public Vector getGroupMembershipFromCache( String groupName ){
		Vector result = getGroupMembershipCache().getGroupMembership(groupName);
		if (logATN.isDebugEnabled()){
			logATN.debug("Cached group membership for "+groupName+" : "+result);
		}
		return result;
	}

	public void addGroupMembershipToCache( String groupName, Vector subGroups ){
		if (logATN.isDebugEnabled()){
			logATN.debug("Caching group hierarchy membership for "+groupName);
		}
		getGroupMembershipCache().putGroupMembership(groupName, subGroups);
	}

	/**
	 * Determines whether one-shot group membership lookup is supported
	 * @return true if one-shot group membership lookup is supported
	 */
	public boolean oneShotGroupMembershipLookupEnabled(){
		return activeDirectoryTokenGroupOptimizationEnabled;
	}

	/**
	 * Get the group membership for a given authenticated user in one LDAP operation
	 * @param userName
	 * @param groups vector to put result into
	 */
	public void oneShotGroupMembershipLookup( String userName,Vector groups ){
		if (logATN.isDebugEnabled()){
			logATN.debug("oneShotGroupMembershipLookup called for "+userName);
		}
		// Adds WLSGroupImpl principals to the caller's vector; when the lookup is off, nothing is
		// added.
		if (activeDirectoryTokenGroupOptimizationEnabled){
			activeDirectoryLookupTokenGroups(userName,groups);
		}
		if (logATN.isDebugEnabled()){
			logATN.debug("oneShotGroupMembershipLookup returns with "+groups.size()+" groups");
		}
	}

	private void setActiveDirectoryTokenGroupsLookup(LDAPAuthenticatorMBean provLDAPMBean){
		//
		// If this is not an Active Directory provider then this does not apply
		//
		if (! (provLDAPMBean instanceof ActiveDirectoryAuthenticatorMBean)){
			return;
		}
		ActiveDirectoryAuthenticatorMBean adMBean = (ActiveDirectoryAuthenticatorMBean)provLDAPMBean;
		activeDirectoryTokenGroupOptimizationEnabled = adMBean.getUseTokenGroupsForGroupMembershipLookup();
		if (activeDirectoryTokenGroupOptimizationEnabled){
			if (logATN.isDebugEnabled()){
				logATN.debug("Active Directory TokenGroup Lookup is enabled");
			}
			tokenGroupAttr = new String [1];
			tokenGroupAttr[0]="tokenGroups";
			// SID caching is optional; without it every SID is searched each time. A maximum of 0
			// or less gives 500 entries.
			if (adMBean.getEnableSIDtoGroupLookupCaching()){
				maxSIDsInCache = adMBean.getMaxSIDToGroupLookupsInCache();
				if (maxSIDsInCache <= 0){
					maxSIDsInCache = defaultMaxSIDsInCache;
				}
				if (logATN.isDebugEnabled()){
					logATN.debug("SID to group lookup caching is enabled, max is "+maxSIDsInCache);
				}
				SIDCache = new ActiveDirectorySIDToGroupCache( maxSIDsInCache );
			}
		}
	}

	private String activeDirectoryLookupGroupNameBySID(LDAPConnection conn, byte [] theSID){
		String  groupName = null;
		// The SID bytes become a \hh string, which serves both as the cache key and as the value
		// in the search filter.
		String encodedSID = getEncodedStringRepresentation(theSID);
		if (SIDCache != null){
			groupName = SIDCache.getGroupName(encodedSID);
			if ( groupName != null ){
				if (logATN.isDebugEnabled()){
					logATN.debug("Group found in cache "+groupName);
				}
				// An empty cached name marks a SID known to match no group, so null comes back
				// without a search.
				if (groupName.length() == 0){
					return null;
				}
				return groupName;
			}
		}
		try{
			String [] groupNameAttr = new String [1];
			groupNameAttr[0] = staticGroupNameAttribute;
			String filter = printf("(&(objectSid=%u)(objectclass=group))",'u',encodedSID);
			// No constraints are passed, so the connection's own options govern this search.
			LDAPSearchResults search = conn.search(groupBaseDN, groupScope, filter, groupNameAttr, false);
			if (search == null || !search.hasMoreElements()) {
				if (logATN.isDebugEnabled()){
					logATN.debug("No groupname found for SID "+encodedSID);
				}
				if (SIDCache != null){
					// Only a search that found nothing is cached as empty. An entry without the
					// name attribute, or a search error, returns null without caching, so that SID
					// is searched again next time.
					SIDCache.putGroupName( encodedSID, new String("") );
				}
				return null;
			}
			LDAPEntry entry = search.next();
			if (entry == null)
				return null;
			LDAPAttribute attr = entry.getAttribute(staticGroupNameAttribute);
			if (attr == null)
				return null;
			Enumeration enumVals = attr.getStringValues();
			if (enumVals == null || !enumVals.hasMoreElements())
				return null;
			groupName=(String)enumVals.nextElement();
		}catch(LDAPException e){
			// Errors are logged at debug level and swallowed; the caller then skips this SID.
			if (logATN.isDebugEnabled()){
				logATN.debug("LDAPException in activeDirectoryLookupGroupNameBySID ",e);
			}
		}
		if (groupName != null){
			if (logATN.isDebugEnabled()){
				logATN.debug("Group mapping found is "+groupName);
			}
			if (SIDCache != null){
				SIDCache.putGroupName( encodedSID, groupName );
			}
			return groupName;
		}
		if (logATN.isDebugEnabled()){
			logATN.debug("No group mapping was found for "+encodedSID);
		}
		return null;
	}

	private void activeDirectoryLookupTokenGroups(String userName, Vector groups){
		if (logATN.isDebugEnabled()){
			logATN.debug("activeDirectoryLookupTokenGroups called for "+userName);
		}
		LDAPConnection conn = null;
		try{
			// Get the DN for the user
			conn = getConnection();
            // When the user is not found, the method returns with no groups added.
            String nameDN = getDNForUser(new LDAPConnectionWrapper(conn), userName, false);
			if (nameDN == null) {
				if (logATN.isDebugEnabled()){
					logATN.debug("DN for user not found");
				}
				// Each early return gives the connection back itself and clears conn, so the
				// finally block does not return it a second time.
				returnConnection(conn);
				conn = null;
				return;
			}
			// Read the users lDAP entry specifying the token groups attr
			LDAPEntry result = conn.read(nameDN, tokenGroupAttr);
			if ( result == null ){
				if (logATN.isDebugEnabled()){
					logATN.debug("No user entry found for DN: "+nameDN+" and "+tokenGroupAttr[0]+" attribute");
				}
				returnConnection(conn);
				conn = null;
				return;
			}
			LDAPAttribute tokenGroupsLDAPAttr = result.getAttribute(tokenGroupAttr[0]);
			if ( tokenGroupsLDAPAttr == null ){
				if (logATN.isDebugEnabled()){
					logATN.debug("tokenGroup attribute was not found for "+nameDN);
					logATN.debug("Verify that the tokenGroup attribute is present in the Active Directory schema");
					logATN.debug("Verify the principal "+currServerInfo.getPrincipal()+ " has permission to read the tokenGroups attribute in Active Directory");
				}
				returnConnection(conn);
				conn = null;
				// Besides the debug hints, a missing attribute is always reported through
				// SecurityLogger with the user's DN and the configured principal.
				SecurityLogger.logTokenGroupsAttributeNotAccessable(logATN, nameDN,currServerInfo.getPrincipal());
				return;
			}
			// Each value is a binary SID. One that maps to no group is skipped, so the vector can
			// end up with fewer new entries than the attribute has values.
			Enumeration valueList = tokenGroupsLDAPAttr.getByteValues();
			if ( valueList == null ){
				if (logATN.isDebugEnabled()){
					logATN.debug("No user entry found for DN: "+nameDN+" and "+tokenGroupAttr[0]+" attribute");
				}
				returnConnection(conn);
				conn = null;
				return;
			}
			while (valueList.hasMoreElements()){
				String groupName = activeDirectoryLookupGroupNameBySID(conn,(byte[])valueList.nextElement() );
				if (logATN.isDebugEnabled()){
					logATN.debug("SID to Group returns "+groupName);
				}
				if (groupName != null){
					groups.add( new WLSGroupImpl(groupName));	
				}
			}
		} catch(LDAPException e) {
			if (logATN.isDebugEnabled()){
				logATN.debug("LDAPException in activeDirectoryLookupTokenGroups ",e);
			}
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(e, null);
        }
        finally {
        	returnConnection(conn);
        }
		return;
	}

	/**
	 * Base for the two socket factories that the LDAP library calls to open connections. It holds
	 * keepAlive and the computed timeout, and rate-limits connection-failure warnings per server
	 * URL through a concurrent map of the last time each was logged.
	 */
	private abstract static class CSSLDAPSocketFactory implements LDAPSocketFactory {
		protected boolean keepAlive = false;
		protected AuthenticationSecurityHelper securityHelper = null;
        private String providerName;
        private ConcurrentMap<String, Long> connectionFailMap;   
        protected int socket_timeout;
		
		public CSSLDAPSocketFactory(boolean keepAlive,
				AuthenticationSecurityHelper securityHelper, String prvName) {
			this.keepAlive = keepAlive;
			this.securityHelper = securityHelper;
            this.providerName  = prvName;
            connectionFailMap = new ConcurrentHashMap<String, Long>();
		}
		   
		/**
		 * socket_timeout, in ms, becomes the smaller of the two positive values, with the property
		 * used alone when the connect timeout is 0. Property 30 and connect 10 give 10000,
		 * property 5 and connect 10 give 5000, and property 30 with connect 0 gives 30000. When
		 * the property is 0 or unset, it stays 0 whatever the connect timeout is.
		 */
		public CSSLDAPSocketFactory(boolean keepAlive,int connTimeout, AuthenticationSecurityHelper securityHelper, String prvName) {
	            this(keepAlive, securityHelper, prvName);
	            //keep secure in case user set the timeout value too large
	            if (socketTimeout > 0){
	                if( socketTimeout < connTimeout)
                        socket_timeout = socketTimeout * 1000;
                    else if (connTimeout > 0)
                        socket_timeout = connTimeout * 1000; 
					else 
						socket_timeout = socketTimeout * 1000; 
	            }
	        }
		
		public abstract Socket makeSocket(String hostname, int portnum) throws LDAPException;
		
		/**
		 * Warns at most once per LOG_PERIOD for each protocol, host and port. With the default
		 * 600000 ms, failures at 0 s and at 5 min log once, and another at 10 min logs again. The
		 * map keeps the time of the last logged warning, not of the last failure.
		 */
		void logLDAPConnError(String ldapType, String host, int port, Exception e){
	         String url = ldapType +"//" + host + ":" +port;  
	         if (url != null){
	            boolean toLog = false;
	            long currentTime = System.currentTimeMillis();
	            if(connectionFailMap.containsKey(url)){
	                Long lastLogTimeStamp = connectionFailMap.get(url);       
	                if(currentTime - lastLogTimeStamp >= LOG_PERIOD){
	                    toLog = true;
	                }
	            }else{ //Not in map so it is guaranteed to log
	                toLog = true;
	            }        
	            if(toLog){
	                //Put a new timestamp of current time to connectionFailed Map and log the message
	                connectionFailMap.put(url, new Long(currentTime));
	                ProvidersLogger.logLdapConnectionFailedWarning(logATN, providerName, ldapType, host, port, e.getLocalizedMessage()); 
	            }         
	         }
	     }
	}
    private static class AtnLDAPSSLSocketFactory
    extends CSSLDAPSocketFactory {
        public AtnLDAPSSLSocketFactory(boolean keepAlive,AuthenticationSecurityHelper securityHelper, String prvName) {
        	super(keepAlive, securityHelper, prvName);
        }
        
        public AtnLDAPSSLSocketFactory(boolean keepAlive,int connTimeout, AuthenticationSecurityHelper securityHelper, String prvName) {
            	super(keepAlive, connTimeout, securityHelper, prvName);	
        }

        
        /**
         * Returns null instead of a socket when there is no security helper or no SSL lookup
         * service. With a timeout, an unconnected socket is created, keepAlive set, and connect
         * called with the timeout; otherwise the factory connects directly. The handshake is
         * started here, so TLS failures surface in this method.
         */
        public Socket makeSocket(String host, int port)
        throws LDAPException
        {
            SSLSocket socket = null;
            try
            {
            	if (securityHelper == null) {
            		return null;
            	}
            	
                LDAPSSLSocketFactoryLookupService sslSocketFactoryLookupService = securityHelper.getLDAPSSLSocketFactoryLookupService();
                if (sslSocketFactoryLookupService == null) {
                    return null;
                }
                SSLSocketFactory socketFactory = sslSocketFactoryLookupService.getSSLSocketFactory();

                if(socket_timeout > 0) {
                    socket = (SSLSocket) socketFactory.createSocket();
                    if(keepAlive) {
                        socket.setKeepAlive(true);
                    }                    
                        
                    if(logATN.isDebugEnabled()) {
                        logATN.debug("Connecting to host=" + host +
                                ", ssl port=" + port + 
                                ", socket_timeout=" + socket_timeout + "ms");
                    }
                    socket.connect(new InetSocketAddress(host, port), socket_timeout);                        
                    if(logATN.isDebugEnabled()) {
                        logATN.debug("Successfully connected to host=" + host +
                                ", ssl port=" + port);
                    }
                } else {
                    if(logATN.isDebugEnabled()){
                        logATN.debug("Connecting to host="+host+", ssl port="+port);
                    }
                    socket = (SSLSocket)socketFactory.createSocket(host, port);
                    if(logATN.isDebugEnabled()){
                        logATN.debug("Successfully connected to host="+host+", ssl port="+port);
                    }
                    if(keepAlive) {
                        socket.setKeepAlive(true);
                    }                    
                }
                
                socket.startHandshake();
                return socket;
            }catch (Exception e){
                // Any failure closes the half-open socket, is logged through the rate limiter, and
                // is rethrown as an LDAPException with CONNECT_ERROR, the code on which
                // handleLdapException closes both pools.
                closeSocket(socket);
                LDAPException ex = new LDAPException(e.getMessage(),
                  LDAPException.CONNECT_ERROR);
                ex.initCause(e);
                logLDAPConnError("ldaps", host, port, e);
                throw ex;
            }
        }
    }

    private static class AtnLDAPSocketFactory
            extends CSSLDAPSocketFactory {
        public AtnLDAPSocketFactory(boolean keepAlive, String prvName) {
        	super(keepAlive, null, prvName);
        }
        
        public AtnLDAPSocketFactory(boolean keepAlive, int connTimeout, String prvName) {
        	super(keepAlive, connTimeout, null, prvName);	
        }

        /**
         * Plain sockets with the same timeout rules as the SSL factory; keepAlive is set before
         * connecting on the timeout path and after connecting on the direct one.
         */
        public Socket makeSocket(String host, int port)
        throws LDAPException
        {
            Socket socket = null;
            try {                
                if(socket_timeout > 0) {
                    socket = new Socket();
                    if(keepAlive) {
                        if(logATN.isDebugEnabled()) {
                    	    logATN.debug("Keepalive set on socket for LDAP connection");
                        }
                        socket.setKeepAlive(true);
                    }
                    
                    if(logATN.isDebugEnabled()) {
                        logATN.debug("Connecting to host=" + host +
                                ", port=" + port + 
                                ", socket_timeout=" + socket_timeout + "ms");
                    }
                    socket.connect(new InetSocketAddress(host, port), socket_timeout);                        
                    if(logATN.isDebugEnabled()) {
                        logATN.debug("Successfully connected to host=" + host +
                                ", port=" + port);
                    }
                } else {
                    if(logATN.isDebugEnabled()){
                        logATN.debug("Connecting to host="+host+", port="+port);
                    }
                    
                    socket = new Socket(host, port);
                    if(logATN.isDebugEnabled()) {
                        logATN.debug("Successfully connected to host=" + host +
                                ", port=" + port);
                    }
                    if(keepAlive){
                	    if(logATN.isDebugEnabled()) {
                            logATN.debug("Keepalive set on socket for LDAP connection");
                	    }
                        socket.setKeepAlive(true);
                    } 
                }
                return socket;
            }catch (Exception e){
                closeSocket(socket);
                LDAPException ex = new LDAPException(e.getMessage(),
                  LDAPException.CONNECT_ERROR);
                ex.initCause(e);
                logLDAPConnError("ldap", host, port, e);                
                throw ex;
            }
        }
    }

    private static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ce) {
                // don't care about socket close exceptions if the connection is bad
            }
        }
    }

    // Rebind implementation used when following referrals
    class LDAPAtnRebindImpl implements LDAPRebind{
      private String dn;
      private String passwd;
      
      private LDAPAtnRebindImpl(String dn, String passwd){
          this.dn = dn;
          this.passwd = passwd;
      }
      
      public LDAPRebindAuth getRebindAuthentication(String host, int port){
          if(logATN.isDebugEnabled()){
              logATN.debug("Rebind to host "+host+":"+port);
          }        
         // Every referral host receives the same DN and password, chosen once in initialize().
         return new LDAPRebindAuth(dn, passwd);
      }  
    }

    public String getUserAttr( String userName, String attrName, boolean isZOS )
    {
        // First value of the named attribute, via getUserAttrs; null when the user or the
        // attribute is missing.
        List results = getUserAttrs(userName, new String [] {attrName}, isZOS);
        if (results != null && results.size() > 0) {
            return (String) results.get(0);
        }        
        return null;
    }

    public String getGroupAttr( String groupName, boolean isDN, String attrName, boolean isZOS )
    {
        LDAPConnection conn = getConnection();
        String[]	attrs		= { attrName };
        List 		groups		= null;

        try {
            // With isDN the name is already a DN; with isZOS the DN is looked up first. Either way
            // a base-scope search of that entry follows. Otherwise the group is found by name
            // under groupBaseDN. Only the first value is returned.
            if(isZOS || isDN) {
                String groupDN = (isDN ? groupName :
                        getDNForGroup(new LDAPConnectionWrapper(conn), groupName) );

                if(logATN.isDebugEnabled()) {
                    logATN.debug("search(\"" + groupDN + "\")");
                }

                LDAPSearchResults result = conn.search(groupDN,
                        LDAPConnection.SCOPE_BASE, null,
                        attrs, false);

                groups = getAttrStringValues(result, attrs);
            }
            else {
                String filter = printf(groupFromNameFilter, 'g', getEncodedStringRepresentation(groupName));

                if (logATN.isDebugEnabled()) {
                    logATN.debug("search(\"" + groupBaseDN + "\", \"" + filter + "\", " + 
                                        scopeToString(groupScope) + ")");
                }

                LDAPSearchResults result = conn.search(groupBaseDN,
                        groupScope,
                        filter, attrs,
                        false, groupConstraints);

                groups = getAttrStringValues(result, attrs);

            }
        }catch(LDAPException e) {
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(e, null);
        }
        finally {
            returnConnection(conn);
        }

        if(groups != null && groups.size()>0) {
            return (String) groups.get(0);
        }
        return null;

    }

    public List getUserAttrs( String userName, String[] attrs, boolean isZOS )
    {
        LDAPConnection conn = getConnection();

        try {
            // With isZOS the user's DN is found first and then read with a base-scope search;
            // otherwise one search by name returns the attributes. In both cases only the first
            // matching entry counts.
            if (isZOS) {
                String userDN = getDNForUser(new LDAPConnectionWrapper(conn), userName, false);
                if(logATN.isDebugEnabled()) {
                    logATN.debug("search(\"" + userDN + "\")");
                }

                LDAPSearchResults result = conn.search(userDN,
                        LDAPConnection.SCOPE_BASE, null,
                        attrs, false);

                return getAttrStringValues(result, attrs);
            } else {
                String filter = printf(userFromNameFilter, 'u', getEncodedStringRepresentation(userName));

                if(logATN.isDebugEnabled()) {
                    logATN.debug("getEntryForUser search(\"" + userBaseDN +
                            "\", \"" + filter +
                            "\", " + scopeToString(userScope) + ")");
                }

                LDAPSearchResults result = conn.search(
                        userBaseDN,
                        userScope,
                        filter, attrs,
                        false, userConstraints);

                return getAttrStringValues(result, attrs);

            }
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(e, null);
        } finally {
            returnConnection(conn);
        }
        return null;
    }


    public List getAttrStringValues( LDAPSearchResults result, String[] attrNames)
    throws LDAPException
    {
        LDAPEntry entry = null;
        // Gathers the values of every requested attribute of the first entry, in attrNames order.
        // It returns null when there is no entry, and an empty list when the entry has none of the
        // attributes.
        if ( result != null && result.hasMoreElements() ){
            entry = result.next();
        } else
            return null;

        if (entry == null){
            return null;
        }
        List results = new LinkedList();

        for(int i = 0; i < attrNames.length; i++) {
            LDAPAttribute attr = entry.getAttribute(attrNames[i]);
            if(attr != null) {
                Enumeration e = attr.getStringValues();
                while(e!=null && e.hasMoreElements()) {
                    results.add(e.nextElement());
                }
            }    			
        }
        return results;
    }

    /**
     * Retrieve a user's dn .
     * @param user user to retreive dn for
     */
    protected String getDNForUser( String user )
    {
        // Convenience form with its own pooled connection and the account filter off; errors throw
        // through handleLdapException, so the return null after it is never reached.
        LDAPConnectionWrapper conn = getConnectionWrapper();        
        try {
            String dn = getDNForUser(conn, user, false);

            if (logATN.isDebugEnabled())
                logATN.debug("Retrieved dn:" + dn +" for user:" + user);
            return dn;
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(e, null);
            return null;
        }
        finally {
            returnConnection(conn);
        }
    }

    /**
     * Retrieve a group's dn.
     * @param group group to retreive dn for
     */
    protected String getDNForGroup( String group )
    {
        LDAPConnectionWrapper conn = getConnectionWrapper();
        try {
            String dn = getDNForGroup(conn, group);

            if (logATN.isDebugEnabled())
                logATN.debug("Retrieved dn:" + dn +" for group:" + group);

            return dn;
        } catch(LDAPException e) {
            disconnectConnection(conn);
        	nullConnection(conn);
            handleLdapException(e, null);
            return null;
        }
        finally {
            returnConnection(conn);
        }
    }

    /**
     * With no GUID attribute configured, null comes back at once. A cached value wins, with NONE
     * meaning the entry has none; otherwise the entry at dn is read, and the result, null
     * included, is cached under the name.
     */
    public String getGuidAttrValue(String dn, String name, boolean isUser) {
        String guidAttr = this.getGuidAttribute();
        if (isStringNullOrEmpty(guidAttr)) {
            return null;
        }
        if (userCacheEnabled) {
            String cachedGUID = userCache.getGUID(name, isUser);
            if (cachedGUID != null) {
                return NONE.equals(cachedGUID) ? null : cachedGUID;
            }
        }

        LDAPConnection conn = getConnection();
        String result = null;
        try {
            LDAPEntry entry = conn.read(dn, new String[] {guidAttr});
            result = getGuid(entry, guidAttr);
        } catch (LDAPException le) {
            disconnectConnection(conn);
        	conn = null;
            handleLdapException(le, null);
        } finally {
            returnConnection(conn);
        }
        if (userCacheEnabled) {
            cacheGuid(name, isUser, result);
        }
        return result;
    }

    protected void cacheGuid(String name, boolean isUser, String guid) {
        // Callers must check that the cache is on first, since userCache is null otherwise.
        String cachedGUID = guid == null ? NONE : guid;
        userCache.putGUID(name, isUser, cachedGUID);
    }

    /**
     * Writes lower-case hex, two digits per byte, each pair after a backslash: {0x0A, 0xFF} gives
     * \0a\ff. hexDigit writes the same bytes in upper case, so the two strings differ wherever a
     * digit is a letter.
     */
    public static String convertToString(byte[] byteArr) {
        String str = ""; 
        int len = byteArr.length;
        for (int i=0;i<len;i++) {
            int val = (byteArr[i] & 0xf0);
            val = val >> 4;
            String comp = Integer.toString(val,16);
            comp += Integer.toString((byteArr[i] & 0x0f),16);
            str += "\\"+comp;             
        }
        return str;
    }

    /**
     * Built on first use under the instance lock, casting the provider MBean to the hierarchy
     * cache MBean type. Returns null when there is no MBean or when caching turns out to be off.
     */
    private synchronized GroupMembershipCache getGroupMembershipCache() {
    	if (providerMBean == null) {
    		return null;
    	}
    	if (!groupMembershipCacheInitialized) {
    		initializeGroupMembershipCache((GroupMembershipHierarchyCacheMBean)providerMBean);
    		groupMembershipCacheInitialized = true;
    	}
    	return groupMembershipCache;
    }

    private void clearGroupMembershipCache() {
    	GroupMembershipCache gmc = getGroupMembershipCache();
    	if (gmc == null) {
    		return;
    	}
    	gmc.clear();
    }

	/**
	 * Same rules as validateGroupName except that < and > are allowed: bob<1> passes while bob,1
	 * fails.
	 */
	private static void validateUserName(String userName)
    throws InvalidParameterException
    {
        if(userName == null) {
            throw new InvalidParameterException(SecurityLogger.getUserNameCanNotBeNull());
        }

        char leadingChar = userName.charAt(0);
        if (leadingChar == '#' || leadingChar == '"') {
            throw new InvalidParameterException(
                    SecurityLogger.getInvalidUserName(userName, String.valueOf(leadingChar)));
        }

        for (char ch : ILLEGAL_USER_CHAR_SET) {
            if (userName.indexOf(ch) >= 0) {
                throw new InvalidParameterException(
                      SecurityLogger.getInvalidUserName(userName, String.valueOf(ch)));
            }
        }
    }
    
    private String[] plusGuidAttr(String[] baseAttrs)
    {
        // Copies the names into a new array one longer, with the GUID attribute last: {cn} with
        // GUID attribute g gives {cn, g}. Without a GUID attribute, the same array comes back.
        String guidAttr = getGuidAttribute();
        if (isStringNullOrEmpty(guidAttr)) {
            return baseAttrs;
        }

        if (baseAttrs == null) {
            return null;
        }

        String[] attrs = new String[baseAttrs.length + 1];
        for (int i = 0; i < baseAttrs.length; i++) {
            attrs[i] = baseAttrs[i];
        }
        attrs[baseAttrs.length] = guidAttr;

        return attrs;
    }

    String getGuid(LDAPEntry entry)
    {
        String guidAttr = getGuidAttribute();
        if (isStringNullOrEmpty(guidAttr)) {
            return null;
        }

        return getGuid(entry, guidAttr);
    }

    String getGuid(LDAPEntry entry, String guidAttr)
    {
        String result = null;
        LDAPAttribute attr = entry.getAttribute(guidAttr);
        if (attr != null) {
            boolean isBinaryAttr = false;
            // For the two MBean subtypes tested here, the GUID is read as raw bytes and
            // stringified with convertToString; for every other provider, the first string value
            // is used as is.
            if((providerMBean instanceof ActiveDirectoryAuthenticatorMBean) || (providerMBean instanceof NovellAuthenticatorMBean)) {
                if(logATN.isDebugEnabled()){
                    logATN.debug(guidAttr + " is binary");
                }        
                isBinaryAttr = true;
            }

            if (isBinaryAttr) {
                byte [][] values = attr.getByteValueArray();
                if ( values != null && values.length != 0) {
                    result = convertToString(values[0]);
                    if (logATN.isDebugEnabled()) {
                        logATN.debug("Retrieved stringized guid:" + result);
                    }
                } else {
                    result = null;
                    if (logATN.isDebugEnabled()) {
                        logATN.debug("No stringized guid attribute is retrieved and return null");
                    }
                }
            }
            else {
                String[] values = attr.getStringValueArray();
                if ( values != null && values.length != 0) {
                    result = values[0];
                    if (logATN.isDebugEnabled()) {
                        logATN.debug("Retrieved guid:" + result);
                    }
                } else {
                    result = null;
                    if (logATN.isDebugEnabled()) {
                        logATN.debug("No guid attribute is retrieved and return null");
                    }
                }
            }
        }
        return result;
    }

	public LDAPSearchConstraints getGroupConstraints() {
		return groupConstraints;
	}
    public void setAccountDelegate(LdapAccountDelegate accountDelegate) {
        this.accountDelegate = accountDelegate;
    }

    public LdapAccountDelegate getAccountDelegate() {
        return accountDelegate;
    }


    public String getUserBaseDN(){
    	return userBaseDN;
    }
    
    /**
     * Drops the wrapper's reference without disconnecting, either after an error has closed the
     * connection or once a name list has taken it over, so that returnConnection(wrapper) skips
     * it.
     */
    void nullConnection(LDAPConnectionWrapper connr){
    	if (connr != null) {
    		connr.conn = null;
    	}
    }
    
    LDAPConnectionWrapper getConnectionWrapper(){
    	return new LDAPConnectionWrapper();
    }

    LDAPConnectionWrapper getConnectionWrapper(LDAPConnection conn){
    	return new LDAPConnectionWrapper(conn);
    }
    
    /**
     * Lets a method carry one connection through several lookups while taking it from the pool
     * only when first needed. If nothing needed it, conn stays null and nothing is returned.
     */
    class LDAPConnectionWrapper {
    	LDAPConnection conn = null;
    	
    	LDAPConnectionWrapper() {
    	}
    	
    	LDAPConnectionWrapper(LDAPConnection conn) {
    		this.conn = conn;
    	}
    	
    	/**
    	 * Takes a connection from the default pool on the first call and keeps it for later calls.
    	 */
    	LDAPConnection getConn() {
    		if (conn == null) {
    			conn = LDAPAtnDelegate.this.getConnection();
    		}
    		return conn;
    	}
    	
    	void setConnection(LDAPConnection conn){
    		this.conn = conn;
    	}
    	
    	void nullConn(){
    		this.conn = null;
    	}
    }
}
