/*
 * Sets up an LDAP authentication delegate that reads users and groups from the server's embedded
 * LDAP directory, using a fixed schema: people under ou=people and groups under ou=groups within
 * the realm and domain subtree. Static groups are groupOfUniqueNames and dynamic groups are
 * groupOfURLs. The constructor sets that schema, copies optional settings from the authenticator
 * MBean, and registers one or two server entries built from the embedded LDAP host, port, SSL flag
 * and credential. It then runs the inherited initialize() followed by the user cache setup.
 * Password lookup decrypts a stored password only when it is held in encrypted form.
 */
package weblogic.security.providers.authentication;

import com.bea.common.security.utils.LDAPServerInfo;

import java.security.AccessController;
import java.util.Vector;

import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.configuration.EmbeddedLDAPMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.internal.SerializedSystemIni;
import weblogic.security.internal.encryption.ClearOrEncryptedService;
import weblogic.security.providers.utils.GroupMembershipCache;
import weblogic.security.service.PrivilegedActions;

public class EmbeddedLDAPAtnDelegate extends LDAPAtnDelegate {

    /**
     * Created on the first call to getPasswordForUser(requestor, userName) and reused by later
     * calls.
     */
    ClearOrEncryptedService encryptionService = null;

    // sets ups the required schema attributes
    public EmbeddedLDAPAtnDelegate(ProviderMBean pmbean, DefaultAuthenticatorMBean mbean, String realmName, String domainName, boolean masterOnly) {
        // The security helper and loggers come from pmbean, while providerMBean holds the
        // authenticator MBean, which the null check further down allows to be absent.
        this.providerMBean = mbean;
        this.securityHelper = AuthenticationSecurityHelper.getInstance(pmbean);
        this.logATN = securityHelper.getATNServiceLogger();
        this.logIA = securityHelper.getIAServiceLogger();
        this.serverInfo = new Vector<LDAPServerInfo>();
        this.realmName = realmName;
        this.domainName = domainName;

        // user scope.
        setUserObjectClass("person");
        setUserNameAttribute("uid");
        setGuidAttribute("orclguid");
        setUserDynamicGroupDNAttribute("wlsMemberOf");
        // With realm "myrealm" and domain "mydomain" this gives ou=people,ou=myrealm,dc=mydomain;
        // the group base below follows the same pattern with ou=groups.
        setUserBaseDN("ou=people,ou="+realmName+",dc="+domainName);
        setUserSearchScope("subtree");
        setUserFromNameFilter("(&(uid=%u)(objectclass=person))");
        setAllUsersFilter("(objectclass=person)");

        // group scope.
        setGroupBaseDN("ou=groups,ou="+realmName+",dc="+domainName);
        setGroupSearchScope("subtree");
        // One lookup by name matches a cn among both static and dynamic groups; %g marks where the
        // group name goes, as %u does for the user name in the user filter.
        setGroupFromNameFilter("(|" + "(&(cn=%g)(objectclass=groupofUniqueNames))" + "(&(cn=%g)(objectclass=groupOfURLs))" + ")");
        setAllGroupsFilter("(|" + "(objectclass=groupofUniqueNames)" + "(objectclass=groupOfURLs)" + ")");

        // static group scope.
        setStaticGroupDNsfromMemberDNFilter("(&(uniquemember=%m)(objectclass=groupOfUniqueNames))");
        setStaticGroupObjectClass("groupOfUniqueNames");
        setStaticGroupNameAttribute("cn");
        setStaticMemberDNAttribute("uniquemember");

        // dynamic group scope.
        setDynamicGroupObjectClass("groupofURLs");
        setDynamicGroupNameAttribute("cn");
        setDynamicMemberURLAttribute("memberURL");

        // Without an authenticator MBean these optional settings are skipped and the inherited
        // values stay in effect.
        if (mbean != null) {
            //optional attributes
            setMinimumPasswordLength(mbean.getMinimumPasswordLength());

            setGroupMembershipSearching(mbean.getGroupMembershipSearching());
            setMaxGroupMembershipSearchLevel(mbean.getMaxGroupMembershipSearchLevel());
            setUseRetrievedUserNameAsPrincipal(mbean.getUseRetrievedUserNameAsPrincipal());
            setKeepAliveEnabled(mbean.isKeepAliveEnabled());
        }

        //enable hierarchy caching for an application
        setHierarchyGroupMemberships(Boolean.getBoolean("weblogic.security.hierarchyGroupMemberships"));

        // look up the embedded LDAP server settings.
        EmbeddedLDAP embeddedLDAP = EmbeddedLDAP.getEmbeddedLDAP();
        String host = EmbeddedLDAP.getEmbeddedLDAPHost();
        int port = EmbeddedLDAP.getEmbeddedLDAPPort();
        boolean useSSL = EmbeddedLDAP.getEmbeddedLDAPUseSSL();
        EmbeddedLDAPMBean embeddedLDAPMBean = embeddedLDAP.getEmbeddedLDAPMBean();

        // update the configuration data.
        AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController
                .doPrivileged(PrivilegedActions.getKernelIdentityAction());
        // The first entry is local unless masterOnly is set on a non-admin server. For example,
        // masterOnly true on a managed server gives a single non-local entry.
        boolean localConnection = !masterOnly || ManagementService.getRuntimeAccess(kernelId).isAdminServer();
        addServerInfo(new LDAPServerInfo(localConnection, host, port, useSSL, "cn=Admin", embeddedLDAPMBean.getCredential(),
                embeddedLDAPMBean.isCacheEnabled(), embeddedLDAPMBean.getCacheSize(), embeddedLDAPMBean.getCacheTTL(), 1));

        // On a managed server with masterOnly false, a second, non-local entry for the same host,
        // port and credential is added after the local one. On the admin server only the first
        // entry is kept.
        if (!masterOnly && !ManagementService.getPropertyService(kernelId).isAdminServer()) {
            addServerInfo(new LDAPServerInfo(false, host, port, useSSL, "cn=Admin", embeddedLDAPMBean.getCredential(), embeddedLDAPMBean.isCacheEnabled(),
                    embeddedLDAPMBean.getCacheSize(), embeddedLDAPMBean.getCacheTTL(), 1));
        }

        //initialize the nested class objects.
        initialize();
        // Runs after initialize() and reads the cache settings from the same embedded LDAP MBean
        // that supplied the server entries.
        initializeUserCache(embeddedLDAPMBean);

        if (logATN.isDebugEnabled()) {
            logATN.debug("Created LDAPAtnDelegate = " + this);
        }
    }

    /**
     * Initialize the user name cache for this authenticator.
     *
     */
    private void initializeUserCache(EmbeddedLDAPMBean embeddedLDAPMBean) {

        // When caching is off, no user cache is created and maxEntriesInCache and cacheTTL keep
        // their earlier values.
        this.userCacheEnabled = embeddedLDAPMBean.isCacheEnabled();

        if (userCacheEnabled) {
            // The size is taken in KB and turned into an entry count at 50 bytes per entry. A size
            // of 32, or any value of 0 or less, gives 32*1024/50 = 655 entries.
            int cacheSize = embeddedLDAPMBean.getCacheSize();
            int cacheTTL = embeddedLDAPMBean.getCacheTTL();

            // Default cache size is 32KB, so if cacheSize is 0 or less, set the cache size to 32KB
            if (cacheSize <= 0)
                maxEntriesInCache = (32 * 1024) / 50;
            else
                maxEntriesInCache = (cacheSize * 1024) / 50;

            // if TTL is 0 or less, set it to 1 min, default
            if (cacheTTL <= 0)
                this.cacheTTL = 60;
            else
                this.cacheTTL = cacheTTL;

            // The TTL passed here is the adjusted field value, so a configured 0 becomes 60.
            userCache = new LDAPAtnCache(maxEntriesInCache, this.cacheTTL);

            if (logATN.isDebugEnabled())
                logATN.debug("Caching is enabled " + maxEntriesInCache);
        }
    }

    /**
     * Initialize the group membership cache.
     *
     */
    @Override
    protected void initializeGroupMembershipCache(GroupMembershipHierarchyCacheMBean defaultLDAPMBean) {
        // Group names in the hierarchy cache are always compared without regard to case for the
        // embedded directory, whatever the base class would otherwise use.
        this.groupNamesCaseSensitive = false;
        this.groupMembershipCacheSupported = defaultLDAPMBean.getEnableGroupMembershipLookupHierarchyCaching();

        if (groupMembershipCacheSupported) {
            // Non-positive values below fall back to 100 hierarchies and a 60 TTL, mirroring the
            // user cache defaults.
            this.maxGroupMembershipsInCache = defaultLDAPMBean.getMaxGroupHierarchiesInCache();
            this.groupHierarchyCacheTTL = defaultLDAPMBean.getGroupHierarchyCacheTTL();

        // if size is 0 or less, set the cache size to 100 entries, a default
            if (maxGroupMembershipsInCache <= 0)
                maxGroupMembershipsInCache = 100; // default size

        // if TTL is 0 or less, set it to 1 min, a default
            if (groupHierarchyCacheTTL <= 0)
                groupHierarchyCacheTTL = 60;

        // allocate the memory for the group membership cache
            groupMembershipCache = new GroupMembershipCache(maxGroupMembershipsInCache, groupHierarchyCacheTTL, groupNamesCaseSensitive);

            if (logATN.isDebugEnabled())
                logATN.debug("Group membership hierarchy caching is enabled " + maxGroupMembershipsInCache);
        }
    }

    /**
     * Returns null both when no password is found and when the stored value is not encrypted. Only
     * an encrypted value is decrypted and returned in clear.
     */
    String getPasswordForUser(AuthenticatedSubject requestor, String userName) throws NotFoundException, InvalidParameterException {

        String password = getPasswordForUser(userName);
        if (password == null)
            return null;

        if (encryptionService == null)
            encryptionService = new ClearOrEncryptedService(SerializedSystemIni.getEncryptionService());

        // A password stored as plain text is not returned, so callers get null rather than the
        // clear value.
        if (!encryptionService.isEncrypted(password))
            return null;

        return encryptionService.decrypt(password);
    }
    
    /**
     * Tells callers that use the base delegate type that this instance reads the embedded
     * directory.
     */
    @Override
    public boolean isInEmbeddedLdap() {
    
        return true;
    }
}
