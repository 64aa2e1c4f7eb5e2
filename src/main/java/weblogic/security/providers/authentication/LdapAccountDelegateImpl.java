/*
 * Exposes LDAP "accounts" (directory entries found with account-specific filters and attributes)
 * for a security realm, alongside user and group operations that are passed straight to an
 * LDAPAtnDelegate. Account settings start as copies of the delegate's group settings, with "%g"
 * turned into "%a" in the filters, and setGlobalConfigProperties can later override them. Account
 * lookups resolve a name to a DN and GUID through the delegate's user cache, including a sentinel
 * for names known to be absent, and fall back to a directory search. Listing methods run a search
 * and hand the open connection to a name-list object registered as a cursor, which hasNext,
 * getCurrentNameOfCursor, advanceCursor and closeCursor then walk. getUserAccountList and
 * getGroupAccountList return nothing until global configuration has been applied.
 */
package weblogic.security.providers.authentication;

import com.bea.common.security.SecurityLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.principal.PrincipalFactory;
import weblogic.security.providers.utils.GroupMembershipCache;
import weblogic.security.spi.WLSGroup;
import weblogic.security.utils.AccountUtil;
import weblogic.security.utils.CSSDelegatesCombiner;
import weblogic.security.utils.LdapAccountDelegate;

/**
 * Most configuration fields are guarded by synchronized setters, while the lookup paths read them
 * without locking and rely on the delegate's own cache and connection pool.
 */
public class LdapAccountDelegateImpl implements LdapAccountDelegate, LdapAccountConfigHelper {

	/**
	 * Substitution tokens: "%a" is filled with the account name and "%m" with a member DN, and
	 * "%g" group tokens are rewritten to "%a" when group filters are reused.
	 */
	private static final String ACCOUNT_TOKEN = "%a";
	private static final String GROUP_TOKEN = "%g";
	private static final String MEMBER_TOKEN = "%m";
	private static final String NOT_SET_PARAM = "NOT_SET";
	/**
	 * Sentinel stored in the user cache for an account name that has no directory entry, so repeat
	 * lookups return null without searching again.
	 */
	private static final String NOT_EXIST = "_NOT_EXIST_";

	public static final String ACCOUNT_BASE_DN = "accountBaseDn";
	public static final String ACCOUNT_BASE_DN_DEF = "ou=accounts, o=example.com";
	public static final String ACCOUNT_SEARCH_SCOPE = "accountSearchScope";
	public static final String STATIC_ACCOUNT_NAME_ATTR = "staticAccountNameAttribute";
	public static final String STATIC_ACCOUNT_OBJECT_CLASS = "staticAccountObjectClass";
	public static final String STATIC_ACCOUNT_MEMBER_USER_DN_ATTR = "staticAccountMemberUserDnAttribute";
	public static final String STATIC_ACCOUNT_USER_FILTER = "staticAccountMemberUserFilter";
	public static final String DYNAMIC_ACCOUNT_NAME_ATTR = "dynamicAccountNameAttribute";
	public static final String DYNAMIC_ACCOUNT_OBJECT_CLASS= "dynamicAccountObjectClass";
	public static final String DYNAMIC_ACCOUNT_MEMBER_URL_ATTR = "dynamicAccountMemberUrlAttribute";
	public static final String DYNAMIC_ACCOUNT_USER_DN_ATTR = "dynamicAccountUserDnAttribute";
	public static final String ACCOUNT_FROM_NAME_FILTER = "accountFromNameFilter";
	public static final String ACCOUNT_ALL_FILTER = "allAccountsFilter";

	protected String accountBaseDn = ACCOUNT_BASE_DN_DEF;
	/**
	 * -1 means "not configured"; initParameters then replaces it with the delegate's group search
	 * scope.
	 */
	protected int accountSearchScope = -1;
	protected String staticAccountNameAttribute;
	protected String staticAccountObjectClass;
	protected String staticAccountMemberUserDnAttribute;
	protected String staticAccountMemberUserFilter;
	protected String dynamicAccountNameAttribute;
	protected String dynamicAccountObjectClass;
	protected String dynamicAccountMemberUrlAttribute;
	protected String dynamicAccountUserDnAttribute;
	protected String accountFromNameFilter;
	protected String allAccountsFilter;
	protected boolean writableLDAP = false;

	/**
	 * Holds every key passed through setProperty or setGlobalConfigProperties, including keys that
	 * map to no account field.
	 */
	protected Properties cfgProps = new Properties();
	/**
	 * Per-account property sets keyed by account name; the first Properties object given for a
	 * name is stored as is and later ones are merged into it.
	 */
	protected Map<String, Properties> accountPropsMap = new HashMap<String, Properties>();
	protected GroupMembershipCache accountMembershipCache = null;
	protected static PrincipalFactory pf = PrincipalFactory.getInstance();

	/**
	 * Used together with providerMBean as the registration key in CSSDelegatesCombiner, so both
	 * must match between createAccountDelegate and cleanupRegister.
	 */
	protected AtnDelegateCaller callerType = AtnDelegateCaller.Authenticator;
	protected ProviderMBean providerMBean;
	protected String realmName;
	protected String domainName;
	protected String providerName;
	protected LDAPAtnDelegate atnDelegate;

	protected boolean isEmbeddedLdap = false;

	protected LDAPAuthenticatorMBean provLDAPMBean;

	/**
	 * Set only by setGlobalConfigProperties; until then getUserAccountList and getGroupAccountList
	 * return empty lists without touching LDAP.
	 */
	private boolean configDone = false;

	/**
	 * Attribute names requested in every account search and read, rebuilt by
	 * initAttributeRetrieveList whenever the attribute settings may have changed.
	 */
	private String[] accountAttributesToQuery = null;

	protected LdapAccountDelegateImpl() {

	}

	public LdapAccountDelegateImpl(LDAPAuthenticatorMBean provLDAPMBean, String realmName,
			String domainName, LDAPAtnDelegate atnDelegate) {
		this.provLDAPMBean = provLDAPMBean;
		// The provider name doubles as the store name reported in every EntryHolder this class
		// creates.
		this.providerName = provLDAPMBean.getName();
		this.realmName = realmName;
		this.domainName = domainName;
		this.atnDelegate = atnDelegate;
		// initParameters reads atnDelegate, so it has to run after that field is assigned above.
		initParameters();
	}

    public synchronized String getProperty(String name) {
        return cfgProps.getProperty(name);
    }

    public synchronized void setProperty(String name, String value) {
        cfgProps.setProperty(name, value);
    }

	/**
	 * Fills each account setting that is still null, empty or -1 with the matching group setting
	 * from the delegate. When called from the public constructor every field is unset, so all of
	 * them come from the group configuration. accountBaseDn is not touched here and keeps its
	 * default unless a property overrides it.
	 */
	protected synchronized void initParameters() {
		if (this.accountSearchScope == -1) {
			this.accountSearchScope = this.atnDelegate.groupScope;
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(accountFromNameFilter)) {
			// Group filters name their value with "%g"; the copy is rewritten to "%a" so
			// getAccountFromNameFilter can substitute the account name into it.
			accountFromNameFilter = tokenReplace(this.atnDelegate.groupFromNameFilter);
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(allAccountsFilter)) {
			allAccountsFilter = tokenReplace(this.atnDelegate.allGroupsFilter);
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(staticAccountNameAttribute)) {
			staticAccountNameAttribute = this.atnDelegate.getStaticGroupNameAttribute();
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(staticAccountObjectClass)) {
			staticAccountObjectClass = this.atnDelegate.staticGroupObjectClass;
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(staticAccountMemberUserDnAttribute)) {
			staticAccountMemberUserDnAttribute = this.atnDelegate
					.getStaticMemberDNAttribute();
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(staticAccountMemberUserFilter)) {
			staticAccountMemberUserFilter = this.atnDelegate.staticGroupDNsfromMemberDNFilter;
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(dynamicAccountNameAttribute)) {
			dynamicAccountNameAttribute = this.atnDelegate
					.getDynamicGroupNameAttribute();
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(dynamicAccountObjectClass)) {
			dynamicAccountObjectClass = this.atnDelegate
					.getDynamicGroupObjectClass();
		}
		if (LDAPAtnDelegate
				.isStringNullOrEmpty(dynamicAccountMemberUrlAttribute)) {
			dynamicAccountMemberUrlAttribute = this.atnDelegate
					.getDynamicMemberURLAttribute();
		}
		if (LDAPAtnDelegate.isStringNullOrEmpty(dynamicAccountUserDnAttribute)) {
			dynamicAccountUserDnAttribute = this.atnDelegate
					.getUserDynamicGroupDNAttribute();
		}

		initAttributeRetrieveList();
	}

	/**
	 * A HashSet removes duplicates, so an attribute configured for several roles is requested
	 * once. The order of the resulting array follows the set's iteration order, not the order of
	 * the calls below.
	 */
	protected synchronized void initAttributeRetrieveList() {
		Set<String> attSet = new HashSet<String>();
		addAttribute(this.atnDelegate.userNameAttribute,attSet);
		addAttribute(staticAccountNameAttribute, attSet);
		addAttribute(staticAccountMemberUserDnAttribute, attSet);
		addAttribute(dynamicAccountNameAttribute, attSet);
		addAttribute(dynamicAccountUserDnAttribute, attSet);
		addAttribute(dynamicAccountMemberUrlAttribute, attSet);
		addAttribute(atnDelegate.getGuidAttribute(), attSet);
		accountAttributesToQuery = attSet.toArray(new String[attSet.size()]);
	}

	/**
	 * Null and empty names are skipped, so unset attributes never end up in the LDAP attribute
	 * list.
	 */
	private void addAttribute(String paraName,Set<String> attSet) {
		if(paraName == null) {
			return; // the parameter is not set.
		}
		if(!LDAPAtnDelegate.isStringNullOrEmpty(paraName)) {
			attSet.add(paraName);
		}
	}

	/**
	 * Returns the stored array itself, which is replaced as a whole whenever
	 * initAttributeRetrieveList runs again.
	 */
	public String[] getAccountAttributesList() {
	    return accountAttributesToQuery;
	}

	/**
	 * Rewrites each "%g" to "%a"; for example "(&(cn=%g)(objectclass=group))" becomes
	 * "(&(cn=%a)(objectclass=group))". Null or empty input is returned unchanged.
	 */
	private static String tokenReplace(String groupFilter) {
		if(LDAPAtnDelegate.isStringNullOrEmpty(groupFilter)) {
			return groupFilter;
		}
		String accFilter = groupFilter.replaceAll(GROUP_TOKEN,ACCOUNT_TOKEN);
		return accFilter;
	}

	/**
	 * Applies each property to cfgProps and to the matching account field, then rebuilds the
	 * attribute list so that renamed attributes are fetched. initParameters is not run again, so a
	 * filter supplied here is used exactly as given, without "%g" rewriting. The method also marks
	 * configuration as done, which enables the account-list methods.
	 */
	@Override
    public synchronized void setGlobalConfigProperties(Properties props) {
        copyProperties(this.cfgProps, props);
        initAttributeRetrieveList();
        this.configDone = true;
    }

	/**
	 * Returns the same Properties instance that setProperty and setGlobalConfigProperties modify.
	 */
	public Properties getGlobalConfigProperties() {
	    return this.cfgProps;
    }

    /**
     * Iterates the key set of the incoming properties, so entries visible only through their
     * defaults are not copied. A null argument copies nothing.
     */
    private void copyProperties(Properties original, Properties additional) {
        if (additional != null) {
            Set keys = additional.keySet();
            for (Object obj : keys) {
                String key = (String)obj;
                String value = additional.getProperty(key);
                original.setProperty(key, value);
                updateAccountCfgVariables(key, value);
            }
        }
    }

	/**
	 * Keys match case-insensitively, and a null value leaves the field as it was. A non-numeric
	 * accountSearchScope throws NumberFormatException from Integer.parseInt, leaving the keys
	 * visited before it already applied.
	 */
	private void updateAccountCfgVariables(String key, String value) {
		if(value == null) {
			return;
		}
		if(ACCOUNT_BASE_DN.equalsIgnoreCase(key)) {
			this.accountBaseDn = value;
		} else if (ACCOUNT_SEARCH_SCOPE.equalsIgnoreCase(key)) {
			this.accountSearchScope = Integer.parseInt(value);
		} else if(ACCOUNT_FROM_NAME_FILTER.equalsIgnoreCase(key)) {
			this.accountFromNameFilter = value;
		} else if(ACCOUNT_ALL_FILTER.equalsIgnoreCase(key)) {
			this.allAccountsFilter = value;
		} else if(STATIC_ACCOUNT_NAME_ATTR.equalsIgnoreCase(key)) {
			this.staticAccountNameAttribute = value;
		}  else if(STATIC_ACCOUNT_OBJECT_CLASS.equalsIgnoreCase(key)) {
			this.staticAccountObjectClass = value;
		} else if(STATIC_ACCOUNT_MEMBER_USER_DN_ATTR.equalsIgnoreCase(key)) {
			this.staticAccountMemberUserDnAttribute = value;
		} else if(STATIC_ACCOUNT_USER_FILTER.equalsIgnoreCase(key)) {
			this.staticAccountMemberUserFilter = value;
		}
		else if(DYNAMIC_ACCOUNT_NAME_ATTR.equalsIgnoreCase(key)) {
			this.dynamicAccountNameAttribute = value;
		} else if(DYNAMIC_ACCOUNT_OBJECT_CLASS.equalsIgnoreCase(key)) {
			this.dynamicAccountObjectClass = value;
		} else if(DYNAMIC_ACCOUNT_MEMBER_URL_ATTR.equalsIgnoreCase(key)) {
			this.dynamicAccountMemberUrlAttribute = value;
		} else if(DYNAMIC_ACCOUNT_USER_DN_ATTR.equalsIgnoreCase(key)) {
			this.dynamicAccountUserDnAttribute = value;
		}
	}

	/**
	 * A null props is silently ignored, but a null account name is rejected. Because the first
	 * object is stored by reference, later calls for the same name add into the caller's original
	 * Properties object.
	 */
	@Override
    public synchronized void setAccountConfigProperties(String accountName, Properties props) {
	    if(props == null) {
	        return;
	    }
	    if(accountName == null) {
	        throw new IllegalArgumentException("Account name should not be null");
	    }
	    Properties accProps = this.accountPropsMap.get(accountName);
	    if(accProps == null) {
	        accProps = props;
	        this.accountPropsMap.put(accountName, accProps);
	    } else {
	        accProps.putAll(props);
	    }

	}

	/**
	 * Returns null when no properties were ever stored for the account.
	 */
	@Override
    public synchronized Properties getAccountConfigProperties(String accountName) {
	    if(accountName == null) {
	        throw new IllegalArgumentException("Account name should not be null");
	    }
	    return this.accountPropsMap.get(accountName);
	}


	/**
	 * Every cache helper below checks this flag first: reads then return null, which callers treat
	 * as a miss and answer with an LDAP search, and writes do nothing.
	 */
	protected boolean isUserCachesEnabled() {
		return this.atnDelegate.userCacheEnabled;
	}

	/**
	 * Reads the cached DN for an account; the value may be the NOT_EXIST sentinel, which callers
	 * translate to null.
	 */
	protected String getCachedAccountDN(String accountName) {
		if(!isUserCachesEnabled()) {
			return null;
		}
		return this.atnDelegate.userCache.getAccountDN(accountName);
	}

	protected void cacheAccountDN(String accountName,String accountDN) {
		if(!isUserCachesEnabled()) {
			return;
		}
		this.atnDelegate.userCache.putAccountDN(accountName, accountDN);

	}

	protected String getCachedAccountGuid(String accountName) {
		if(!isUserCachesEnabled()) {
			return null;
		}
		return this.atnDelegate.userCache.getAccountGuid(accountName);
	}

	protected void cacheAccountGuid(String accountName,String accountGuid) {
		if(!isUserCachesEnabled()) {
			return;
		}
		this.atnDelegate.userCache.putAccountGuid(accountName, accountGuid);

	}

	/**
	 * Returns null on a cache miss, which is different from an empty list: an empty cached list
	 * means the user is known to belong to no accounts.
	 */
	protected List<String> getCachedUserMemberAccounts(String userName) {
		if(!isUserCachesEnabled()) {
			return null;
		}
		return this.atnDelegate.userCache.getUserMemberAccounts(userName);
	}

	protected void cacheUserMemberAccount(String userName, List<String> memberAccounts) {
		if(!isUserCachesEnabled()) {
			return;
		}
		this.atnDelegate.userCache.putUserMemberAccounts(userName,memberAccounts);
	}



	protected List<String> getCachedGroupMemberAccounts(String groupName) {
		if(!isUserCachesEnabled()) {
			return null;
		}
		return this.atnDelegate.userCache.getGroupMemberAccounts(groupName);
	}

	protected void cacheGroupMemberAccount(String groupName, List<String> memberAccounts) {
		if(!isUserCachesEnabled()) {
			return;
		}
		this.atnDelegate.userCache.putGroupMemberAccounts(groupName,memberAccounts);
	}

	public GroupMembershipCache getAccountMembershipCache() {
		return accountMembershipCache;
	}

	/**
	 * Always builds a cache holding at most 10000 groups with a TTL of 100 and
	 * principal-membership tracking off; the MBean argument does not influence these values.
	 */
	protected void initializeAccountMembershipCache(GroupMembershipHierarchyCacheMBean provLDAPMBean) {
		int maxGroups = 10000;
		int ttl = 100;
		boolean trackPrinMembership = false;

		accountMembershipCache = new GroupMembershipCache(maxGroups,
				ttl, trackPrinMembership);
	}


	//
	// from LdapAccountDelegate


	@Override
	public String getAccount(String accountName)
			throws InvalidParameterException {
		// Delegates to getDNforAccount, so an unknown account yields null rather than an
		// exception.
		return getDNforAccount(accountName);
	}


	/**
	 * Tries the cache first and then a directory search. A search result stores both the DN and
	 * the GUID, so a following getGuidForAccount call is served from the cache when caching is
	 * enabled.
	 */
	protected String getDNforAccount(String accountName) {
		String accountDN = null;

		accountDN = getCachedAccountDN(accountName);
		if (accountDN != null) {
			// A cached NOT_EXIST means a previous search found nothing; the method returns null
			// without searching again.
			if(NOT_EXIST.equals(accountDN)) {
				accountDN = null;
			}
			return accountDN;
		}
		LDAPEntry entry = getEntryForAccount(accountName);
		if (entry == null) {
			// Both DN and GUID are marked absent so that getGuidForAccount also skips the search
			// for this name.
			cacheAccountDN(accountName, NOT_EXIST);
			cacheAccountGuid(accountName, NOT_EXIST);
			return null;
		}

		accountDN = entry.getDN();
		String accountGuid = this.atnDelegate.getGuid(entry, this.atnDelegate.getGuidAttribute());
		if(LDAPAtnDelegate.logATN.isDebugEnabled()) {
			LDAPAtnDelegate.logATN.debug("Retrieved dn:" + accountDN + " for account:" + accountName);
		}
		cacheAccountDN(accountName, accountDN);
		// An entry without a GUID still caches NOT_EXIST for the GUID, so getGuidForAccount
		// returns null for it instead of searching on every call.
		if(accountGuid == null) {
			cacheAccountGuid(accountName, NOT_EXIST);
		} else {
			cacheAccountGuid(accountName, accountGuid);
		}

		return accountDN;
	}

	/**
	 * Mirrors getDNforAccount but returns the GUID. Both methods fill both cache slots, so
	 * whichever is called first also answers the other.
	 */
	protected String getGuidForAccount(String accountName) {
		String accountGuid = null;

		accountGuid = getCachedAccountGuid(accountName);
		if (accountGuid != null) {
			if(NOT_EXIST.equals(accountGuid)) {
				accountGuid = null;
			}
			return accountGuid;
		}
		LDAPEntry entry = getEntryForAccount(accountName);
		if (entry == null) {
			cacheAccountDN(accountName, NOT_EXIST);
			cacheAccountGuid(accountName, NOT_EXIST);
			return null;
		}
		String accountDN = entry.getDN();
		accountGuid = this.atnDelegate.getGuid(entry, this.atnDelegate.getGuidAttribute());
		if(LDAPAtnDelegate.logATN.isDebugEnabled()) {
			LDAPAtnDelegate.logATN.debug("Retrieved dn:" + accountDN + " for account:" + accountName);
		}
		cacheAccountDN(accountName, accountDN);
		if(accountGuid == null) {
			cacheAccountGuid(accountName, NOT_EXIST);
		} else {
			cacheAccountGuid(accountName, accountGuid);
		}
		return accountGuid;
	}

	/**
	 * Searches with the account-from-name filter and returns only the first matching entry;
	 * further matches are ignored. If handleLdapException returns normally, the method falls
	 * through and returns null, which getDNforAccount then caches as NOT_EXIST.
	 */
	private LDAPEntry getEntryForAccount(String accountName) {

		LDAPConnection conn = null;
		LDAPEntry entry = null;
		LDAPSearchResults result = null;

		conn = this.atnDelegate.getConnection();

		try {
			// The account name is encoded before it is substituted, so characters that are special
			// in LDAP filters match literally.
			String filter = getAccountFromNameFilter(LDAPAtnDelegate.getEncodedStringRepresentation(accountName));
			if (LDAPAtnDelegate.logATN.isDebugEnabled()) {
				LDAPAtnDelegate.logATN.debug("search(\"" + getAccountBaseDN() + "\", \"" + filter
						+ "\", " + LDAPAtnDelegate.scopeToString(getAccountSearchScope()) + ")");
			}
			// A maximum of 0 selects the delegate's shared group constraints unchanged.
			result = conn.search(getAccountBaseDN(), getAccountSearchScope(), filter,
					getAccountAttributesList(), false,
					getAccountSearchConstraints(0));
			if (result != null && result.hasMoreElements()) {
				entry = result.next();
				return entry;
			}
		} catch (LDAPException e) {
			this.atnDelegate.disconnectConnection(conn);
			// The broken connection has already been discarded, so the reference is cleared to
			// keep finally from returning it to the pool.
			conn = null;
			this.atnDelegate.handleLdapException(e, "Error in finding account " + accountName);
		} finally {
			// Runs on success and on failure; after a failure it receives null.
			this.atnDelegate.returnConnection(conn);
		}
		return null;
	}

	/**
	 * Substitutes the value for "%a" without encoding it; getEntryForAccount passes an already
	 * encoded name, while listAccounts passes its wildcard raw.
	 */
	protected String getAccountFromNameFilter(String accountName) {
		return LDAPAtnDelegate.printf(accountFromNameFilter, 'a', accountName);
	}

	protected String getAccountBaseDN() {
		return accountBaseDn;
	}

	protected int getAccountSearchScope() {
		return accountSearchScope;
	}

	@Override
	public String getStaticNameAttribute() {
		return this.staticAccountNameAttribute;
	}

	@Override
	public String getDynamicNameAttribute() {
		return this.dynamicAccountNameAttribute;
	}

	@Override
	public String getStaticAccountMemberUserDnAttribute() {
		return this.staticAccountMemberUserDnAttribute;
	}

	@Override
	public String getUserDynamicAccountDNAttribute() {
		return this.dynamicAccountUserDnAttribute;
	}

	@Override
	public boolean isWritableLdap() {
		return this.writableLDAP;
	}

	@Override
	public String getDynamicAccountMemberUrlAttribute() {
		return this.dynamicAccountMemberUrlAttribute;
	}

	public LDAPSearchConstraints getAccountSearchConstraintsDefault() {
		return getAccountSearchConstraints(0);
	}


	/**
	 * Zero means no extra limit and returns the delegate's group constraints object itself. Any
	 * other value builds a copy with the same time limits, dereference, referral, batch, rebind
	 * and hop settings but with that maximum; for example, 50 gives a copy capped at 50 results.
	 */
	protected  LDAPSearchConstraints getAccountSearchConstraints(int maximumToReturn) {
		LDAPSearchConstraints groupCons = this.atnDelegate.getGroupConstraints();
		return ((maximumToReturn == 0) ? groupCons
				: new LDAPSearchConstraints(groupCons.getTimeLimit(),
						groupCons.getServerTimeLimit(), groupCons.getDereference(),
						maximumToReturn, groupCons.getReferrals(),
						groupCons.getBatchSize(), groupCons.getRebindProc(),
						groupCons.getHopLimit()));
	}

	@Override
	public void changePassword(String username, char[] oldpassword,
			char[] newpassword) throws NotFoundException, InvalidParameterException {
		// The char arrays are converted to Strings because the delegate's password API takes
		// Strings.
		this.atnDelegate.changeUserPassword(username, new String(oldpassword), new String(newpassword));
	}


	@Override
	public String getUser(String username) throws InvalidParameterException  {
		return this.atnDelegate.getDNForUser(username);
	}

	@Override
	public List<String> getUserGroups(String username)
			throws NotFoundException, InvalidParameterException {
		// Cursor errors from the delegate are rethrown as InvalidParameterException, one of the
		// exception types this method declares.
		try {
			return this.atnDelegate.listUserMemberGroups(username);
		} catch (InvalidCursorException e) {
			throw new InvalidParameterException(e);
		}
	}
	@Override
	public void createAccount(String accountName, String description)
	        throws AlreadyExistsException, InvalidParameterException {
	    // Creating, deleting and changing account, user or group membership through this class is
	    // not supported; each of these methods throws UnsupportedOperationException.
	    throw new UnsupportedOperationException();

	}

	@Override
	public void createUser(String name, char[] password, String[] groups)
			throws AlreadyExistsException, InvalidParameterException {
	    throw new UnsupportedOperationException();

	}

	@Override
	public void addUserToGroups(String user, String[] groups)
			throws NotFoundException, InvalidParameterException {
	    throw new UnsupportedOperationException();
	}

	@Override
	public void addUsertoAccounts(String userName, String[] accounts)
	        throws NotFoundException, InvalidParameterException {
	    throw new UnsupportedOperationException();

	}

	@Override
	public void deleteAccount(String accountName) throws NotFoundException,
			InvalidParameterException {
	    throw new UnsupportedOperationException();
	}

	@Override
	public void deleteUserFromAccounts(String userName, String[] accounts)
	        throws NotFoundException, InvalidParameterException {
	    throw new UnsupportedOperationException();
	}

	@Override
	public void deleteUser(String user) throws NotFoundException,
			InvalidParameterException {
	    throw new UnsupportedOperationException();

	}

	@Override
	public String listAccounts(String accountNameWildcard,
			int maximumToReturn) throws NotFoundException, InvalidParameterException {
		// A null wildcard and a negative maximum are rejected before any connection is taken from
		// the pool.
		if (accountNameWildcard == null)
			throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
		if (maximumToReturn < 0) {
			throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
		}
		if(atnDelegate.getATNServiceLogger().isDebugEnabled()) {
			atnDelegate.getATNServiceLogger().debug("list accounts:" + accountNameWildcard + " and return a max of:" + maximumToReturn);
		}
		LDAPConnection conn = getConnection();
		try {
			String filter = allAccountsFilter;
			// "*" uses the all-accounts filter; any other pattern is substituted unencoded into
			// the name filter.
			if (!accountNameWildcard.equals("*")) {
				filter = getAccountFromNameFilter(accountNameWildcard);
			}
			if(atnDelegate.getATNServiceLogger().isDebugEnabled()) {
				atnDelegate.getATNServiceLogger().debug("search(\"" + getAccountBaseDN() + "\", \"" + filter
						+ "\", " + getAccountSearchScope() + ")");
			}
			LDAPSearchConstraints constraints = getAccountSearchConstraints(maximumToReturn);
			LDAPSearchResults search = conn.search(getAccountBaseDN(), getAccountSearchScope(), filter,
					getAccountAttributesList(), false, constraints);
			// The name list takes over the open connection and the search results, and it walks
			// them lazily as the cursor advances.
			LDAPAtnNameList accountList = new LDAPAtnAccountsNameList(conn, atnDelegate, search,maximumToReturn,atnDelegate.getATNServiceLogger());
			// Clearing the reference keeps finally from returning a connection that the name list
			// now owns.
			conn = null;
			// The returned string is the cursor name that the cursor methods of this class accept.
			String cursorName = LDAPAtnListerManager.addLister(accountList);
			return cursorName;
		} catch (LDAPException e) {
			atnDelegate.disconnectConnection(conn);
			conn = null;
			atnDelegate.handleLdapException(e,
					"Error in listing account with pattern of "
							+ accountNameWildcard);
		} finally {
			atnDelegate.returnConnection(conn);
		}
		return null;
	}


	@Override
	public String listAccountUsers(String accountName,
			String userNameWildcard, int maximumToReturn) throws NotFoundException,
			InvalidParameterException {
		if (accountName == null) {
			throw new InvalidParameterException("Account name should not be null");
		}
		if (maximumToReturn < 0) {
			throw new InvalidParameterException(SecurityLogger.getMaxCanNotBeLessThanZero());
		}
		if (userNameWildcard == null) {
			throw new InvalidParameterException(SecurityLogger.getWildcardCanNotBeNull());
		}
		if(LDAPAtnDelegate.logATN.isDebugEnabled()) {
			LDAPAtnDelegate.logATN.debug("list members for account:" + accountName + " with wildcard:" + userNameWildcard
					+ " and return a max of" + maximumToReturn);
		}

		LDAPConnection conn = getConnection();

		try {
			// The account name is encoded here so that an exact name is matched; the user wildcard
			// is applied later by the name list.
			String filter = LDAPAtnDelegate.printf(accountFromNameFilter, 'a', LDAPAtnDelegate.getEncodedStringRepresentation(accountName));
			if (LDAPAtnDelegate.logATN.isDebugEnabled()) {
				LDAPAtnDelegate.logATN.debug("search(\"" + getAccountBaseDN() + "\", \"" + filter
						+ "\", " + LDAPAtnDelegate.scopeToString(getAccountSearchScope()) + ")");
			}

			LDAPSearchResults search = conn.search(getAccountBaseDN(),
					getAccountSearchScope(), filter, getAccountAttributesList(), false,
					getAccountSearchConstraintsDefault());

			// An empty search result means the account does not exist. NotFoundException is not an
			// LDAPException, so it passes the catch, and finally still returns the connection.
			if (!search.hasMoreElements()) {
				throw new NotFoundException(SecurityLogger.getGroupNotFound(accountName));
			}
			// The name list receives the account search results together with the user wildcard
			// and the maximum, and it produces the member names as the cursor advances.
			LDAPAtnNameList nameList = new LDAPAtnAccountMembersNameList(conn, atnDelegate, search, userNameWildcard,
					maximumToReturn, accountName,LDAPAtnDelegate.logATN);
			conn = null;
			String cursorName = LDAPAtnListerManager.addLister(nameList);
			return cursorName;
		} catch (LDAPException e) {
			disconnectConnection(conn);
			conn = null;
			handleLdapException(e, "Error finding user for account " + accountName);
		} finally {
			returnConnection(conn);
		}
		return null;
	}

	@Override
	public void createGroup(String group) throws AlreadyExistsException,
			InvalidParameterException {
            throw new UnsupportedOperationException();
	}


	@Override
	public void deleteGroup(String group) throws NotFoundException,
			InvalidParameterException {
                throw new UnsupportedOperationException();
	}

	@Override
	public void deleteGroupMembers(String group, String[] users)
			throws NotFoundException, InvalidParameterException {
                throw new UnsupportedOperationException();
	}

	@Override
	public String getGroup(String groupname) throws InvalidParameterException {
		return this.atnDelegate.getDNForGroup(groupname);
	}


	@Override
	public String getUserList(String userNameWildcard, int maximumToReturn)
			throws InvalidParameterException {
		return this.atnDelegate.listUsers(userNameWildcard, maximumToReturn);
	}

	@Override
	public String getGroupList(String groupNameWildcard, int maximumToReturn)
			throws InvalidParameterException {
		return this.atnDelegate.listGroups(groupNameWildcard, maximumToReturn);
	}

	@Override
	public String getGroupMembers(String groupname,
			String userOrGroupNameWildcard, int maximumToReturn)
			throws NotFoundException, InvalidParameterException {
		return this.atnDelegate.listGroupMembers(groupname, userOrGroupNameWildcard, maximumToReturn);
	}

	@Override
	public String getStoreName() {
		return providerName;
	}


	/**
	 * Resolves the DN for a user, group or account and, only when a DN is found, its GUID. Returns
	 * null when no DN is found, so callers can skip names that no longer resolve.
	 */
	@Override
	public EntryHolder getEntry(String name, Id type)
			throws InvalidParameterException {
		String entryDN = null;
		String guid = null;
		switch(type) {
		case User:
			entryDN = this.atnDelegate.getDNForUser(name);
			if(entryDN != null) {
				guid = this.atnDelegate.getGuidAttrValue(entryDN, name, true);
			}
			break;
		case Group:
			entryDN = this.atnDelegate.getDNForGroup(name);
			if(entryDN != null) {
				guid = this.atnDelegate.getGuidAttrValue(entryDN, name, false);
			}
			break;
		// For accounts the GUID lookup normally hits the cache just filled by getDNforAccount;
		// with caching disabled it runs a second directory search.
		case Account:
			entryDN = getDNforAccount(name);
			if(entryDN != null) {
				guid = getGuidForAccount(name);
			}
			break;
		}

		if(entryDN == null) {
			return null;
		}
		return new EntryHolderImp(name, entryDN, guid, getStoreName());
	}

	/**
	 * Immutable holder of name, DN, GUID and store name for one directory entry.
	 */
	protected class EntryHolderImp implements EntryHolder {
		private String name;
		private String guid;
		private String DN;
		private String storeName;
		public EntryHolderImp(String name, String DN, String guid, String storeName) {
			this.name = name;
			this.guid = guid;
			this.DN = DN;
			this.storeName = storeName;
		}
		/**
		 * Builds the holder directly from an entry: the name is the first value of the static
		 * account name attribute, or null if that attribute is missing.
		 */
		public EntryHolderImp(LDAPEntry entry) throws LDAPException {
			this.name = getAccountNameFromEntry(entry);
			this.DN = entry.getDN();
			this.guid = atnDelegate.getGuid(entry);
			this.storeName = LdapAccountDelegateImpl.this.getStoreName();
		}
		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDN() {
			return DN;
		}

		@Override
		public String getGuid() {
			return guid;
		}

		@Override
		public String getStoreName() {
			return storeName;
		}
	}

	/**
	 * Removes the registration made in createAccountDelegate; it uses the same providerMBean and
	 * callerType pair, which only that factory method sets.
	 */
	@Override
	public void cleanupRegister() {
		CSSDelegatesCombiner delegateReg = CSSDelegatesCombiner.getInstance();
		delegateReg.delDelegate(this.providerMBean, this.callerType);
	}

	/**
	 * Reads one account entry by DN with the account attribute list and the default account
	 * constraints.
	 */
	public LDAPEntry getAccountEntry(LDAPConnection conn, String accountDN) throws LDAPException {
		return conn.read(accountDN, getAccountAttributesList(), getAccountSearchConstraintsDefault());
	}

	/**
	 * Reads a user entry under the user constraints, requesting only the account attribute list,
	 * which includes the user name and GUID attributes.
	 */
	public LDAPEntry getUserEntryWithAllAttrs(LDAPConnection conn, String userDN) throws LDAPException {
		return conn.read(userDN, getAccountAttributesList(), this.atnDelegate.userConstraints);
	}


	/**
	 * Returns an empty list until setGlobalConfigProperties has run. Otherwise it takes the member
	 * account names from the cache or from a cursor walk, then turns each name into a WLSGroup
	 * carrying the account's name, GUID and DN.
	 */
	@Override
    public List<WLSGroup> getUserAccountList(String username) throws NotFoundException, InvalidParameterException {
        List<WLSGroup> userAccountList = new ArrayList<WLSGroup>();
        if(!this.configDone) {
            return userAccountList;
        }
	    List<String> memberAccounts = getCachedUserMemberAccounts(username);
	    if(memberAccounts == null) {
    	    // listMemberAccounts throws NotFoundException when the user itself cannot be resolved,
    	    // and that exception propagates out of this method.
    	    String cursor = listMemberAccounts(username, Id.User);
            try {
                memberAccounts = new ArrayList<String>();
                while (hasNext(cursor)) {
                    String accName = getCurrentNameOfCursor(cursor);
                    memberAccounts.add(accName);
                    advanceCursor(cursor);
                }
                // The name list is cached even when it is empty, so a user with no accounts is not
                // searched again while the entry stays cached.
                cacheUserMemberAccount(username, memberAccounts);
            } catch (InvalidCursorException e) {
                throw new InvalidParameterException(e);
            } finally {
                // The cursor is closed on every path; an error while closing replaces any
                // exception raised in the loop.
                try {
                    closeCursor(cursor);
                } catch (InvalidCursorException e) {
                    throw new InvalidParameterException(e);
                }
            }
	    }
        if(memberAccounts == null || memberAccounts.isEmpty()) {
            return userAccountList;
        }

        for (String accName : memberAccounts) {
            EntryHolder accHdr = getEntry(accName, Id.Account);
            // Names whose account no longer resolves to a DN are skipped rather than failing the
            // whole list.
            if(accHdr == null) {
                continue;
            }
            WLSGroup account = (WLSGroup) pf.createWLSGroup(accHdr.getName(), accHdr.getGuid(), accHdr.getDN());
            userAccountList.add(account);
        }
        return userAccountList;
    }

    /**
     * Membership is decided by List.contains against a group created from the name alone, so the
     * result depends on how WLSGroup instances compare equal.
     */
    @Override
    public boolean isUserinAccount(String user, String account)
            throws NotFoundException, InvalidParameterException {
        List accounts = getUserAccountList(user);
        return accounts.contains(pf.createWLSGroup(account));
    }

    /**
     * Same steps as getUserAccountList, but the member is a group and a separate cache entry is
     * used.
     */
    @Override
    public List<WLSGroup> getGroupAccountList(String groupname) throws NotFoundException, InvalidParameterException {
        List<WLSGroup> accList = new ArrayList<WLSGroup>();
        if(!this.configDone) {
            return accList;
        }
        List<String> memberAccounts = getCachedGroupMemberAccounts(groupname);
        if(memberAccounts == null) {
            String cursor = listMemberAccounts(groupname, Id.Group);
            try {
                memberAccounts = new ArrayList<String>();
                while (hasNext(cursor)) {
                    String accName = getCurrentNameOfCursor(cursor);
                    memberAccounts.add(accName);
                    advanceCursor(cursor);
                }
                cacheGroupMemberAccount(groupname, memberAccounts);
            } catch (InvalidCursorException e) {
                throw new InvalidParameterException(e);
            } finally {
                try {
                    closeCursor(cursor);
                } catch (InvalidCursorException e) {
                    throw new InvalidParameterException(e);
                }
            }
        }
        if(memberAccounts == null || memberAccounts.isEmpty()) {
            return accList;
        }
        for (String accName : memberAccounts) {
            EntryHolder accHdr = getEntry(accName, Id.Account);
            if(accHdr == null) {
                continue;
            }
            WLSGroup account = (WLSGroup) pf.createWLSGroup(accHdr.getName(), accHdr.getGuid(), accHdr.getDN());
            accList.add(account);
        }
        return accList;
    }

    /**
     * Resolves the user or group to its DN on the same pooled connection and then searches for
     * accounts whose static member attribute holds that DN. The returned cursor yields account
     * names.
     */
    @Override
    public String listMemberAccounts(String guName, Id ug)
            throws NotFoundException, InvalidParameterException {
        if (guName == null) {
            throw new InvalidParameterException(SecurityLogger.getMemberCanNotBeNull());
        }
        if(LDAPAtnDelegate.logATN.isDebugEnabled()) {
			LDAPAtnDelegate.logATN.debug("List account that member: " + guName + " belongs to");
		}

        LDAPConnection conn = getConnection();
        try {
            String nameDN = null;
            if (Id.Group.equals(ug)) {
                nameDN = this.atnDelegate.getDNForGroup(conn, guName);
            } else if(Id.User.equals(ug)) {
                nameDN = this.atnDelegate.getDNForUser(conn, guName, false);
            } else {
                // Thrown inside the try block but not an LDAPException, so finally still returns
                // the connection to the pool.
                throw new InvalidParameterException("the list request does not specify user or group");
            }

            // A null DN means the name matched no user or group, which is reported as
            // NotFoundException rather than as an empty list.
            if(nameDN == null) {
                throw new NotFoundException(SecurityLogger.getUserOrGroupNotFound(guName));
            }

            String filter = getStaticUserAccountAssociationFilter(nameDN);
            if (LDAPAtnDelegate.logATN.isDebugEnabled()) {
                LDAPAtnDelegate.logATN.debug("search(\"" + getAccountBaseDN() + "\", \"" + filter
                        + "\", " + LDAPAtnDelegate.scopeToString(getAccountSearchScope()) + ")");
            }
            LDAPSearchResults search = null;
            // Without a static member filter no search runs and the name list is built with null
            // results.
            if(filter == null) {
            	if(atnDelegate.getATNServiceLogger().isDebugEnabled()) {
            		atnDelegate.getATNServiceLogger().debug("static user to account association filter is not set, skip static search");
            	}
            } else {
            	search = conn.search(getAccountBaseDN(),
            			getAccountSearchScope(), filter, getAccountAttributesList(), false,
            			getAccountSearchConstraintsDefault());
            }

            // The name list receives the member DN and a maximum of 0, and it takes ownership of
            // the connection, which is why the reference is cleared next.
            LDAPAtnNameList nameList = new LDAPAtnMemberAccountsNameList(conn, atnDelegate, search,
                    true, nameDN, 0,LDAPAtnDelegate.logATN);
            conn = null;
            String cursorName = LDAPAtnListerManager.addLister(nameList);
            return cursorName;
        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, SecurityLogger.getErrorListingMemberGroups(guName));
        } finally {
            returnConnection(conn);
        }
        return null;
    }

    /**
     * Returns null when no member filter is configured. Otherwise the encoded DN replaces "%m"; a
     * filter such as "(member=%m)" becomes one that matches entries listing that DN.
     */
    protected String getStaticUserAccountAssociationFilter(String userDN) {
        if(this.staticAccountMemberUserFilter == null) {
            return null;
        }
        return LDAPAtnDelegate.printf(this.staticAccountMemberUserFilter, 'm',
                                      LDAPAtnDelegate.getEncodedStringRepresentation(userDN));
    }

    protected String getAccountNameFromDN(LDAPConnection conn, String accountDN) throws LDAPException {
        LDAPEntry entry = getAccountEntry(conn, accountDN);
        return getAccountNameFromEntry(entry);
    }

    /**
     * Takes the first string value of the static account name attribute; returns null when the
     * entry is null, the attribute is missing or it has no values.
     */
    private String getAccountNameFromEntry(LDAPEntry entry) throws LDAPException {
        if(entry == null) {
            return null;
        }
        LDAPAttribute accAttr = entry.getAttribute(getStaticNameAttribute());
        String accname = null;
        if(accAttr != null) {
            Enumeration e = accAttr.getStringValues();
            if(e != null && e.hasMoreElements()) {
                accname = (String)e.nextElement();
            }
        }
        return accname;
    }

    /**
     * The cursor methods pass straight to the delegate, which keeps the name lists registered by
     * the list methods above.
     */
    @Override
    public String getCurrentNameOfCursor(String cursor)
            throws InvalidCursorException {
        return this.atnDelegate.getCurrentName(cursor);
    }

    @Override
    public boolean hasNext(String cursor) throws InvalidCursorException {
        return this.atnDelegate.haveCurrent(cursor);
    }

    @Override
    public void advanceCursor(String cursor) throws InvalidCursorException {
        this.atnDelegate.advance(cursor);
    }

    @Override
    public void closeCursor(String cursor) throws InvalidCursorException {
        this.atnDelegate.close(cursor);
    }
	/* Methods used to talk to LDAP server */
	protected void disconnectConnection(LDAPConnection conn) {
		this.atnDelegate.disconnectConnection(conn);
	}

	protected void handleLdapException(LDAPException e, String msg) {
		this.atnDelegate.handleLdapException(e, msg);
	}

	protected void returnConnection(LDAPConnection conn) {
		this.atnDelegate.returnConnection(conn);
	}

	/**
	 * Connections come from the delegate's pool; a caller must pass each one to returnConnection
	 * or disconnectConnection, or hand it to a name list.
	 */
	protected LDAPConnection getConnection() {
		return this.atnDelegate.getConnection();
	}

    @Override
    public void resetUserPassword(String userName, char[] newpassword)
            throws NotFoundException, InvalidParameterException {
        // The new password is converted to a String because the delegate's reset API takes
        // Strings.
        this.atnDelegate.resetUserPassword(userName, new String(newpassword));

    }


    /** this static method creates the Account Delegate*/
    public static LdapAccountDelegate createAccountDelegate(LDAPAuthenticatorMBean pmbean, LDAPAtnDelegate atnDelegate,
                                          LdapAccountDelegate.AtnDelegateCaller callerType) {

        // When account search is disabled no delegate is built or registered, and callers receive
        // null.
        if(!AccountUtil.enableAccountSearch()) {
            return null;
        }

        String realmName = pmbean.getRealm().getName();
        String domainName = AuthenticationSecurityHelper.getInstance(pmbean).getDomainName();

        LdapAccountDelegateImpl ldapAccDelegate = new LdapAccountDelegateImpl(pmbean, realmName, domainName, atnDelegate);

        // Links the delegate back to this object before registration, so the authenticator can
        // reach account lookups.
        atnDelegate.setAccountDelegate(ldapAccDelegate);
        // The constructor does not set these two fields; they are assigned here because
        // cleanupRegister uses them as the key to unregister.
        ldapAccDelegate.providerMBean = pmbean;
        ldapAccDelegate.callerType = callerType;

        // Registers under the MBean and caller type, the same pair that cleanupRegister later
        // removes.
        CSSDelegatesCombiner delegateReg = CSSDelegatesCombiner.getInstance();
        delegateReg.putDelegate(pmbean, ldapAccDelegate, callerType);


        return ldapAccDelegate;
    }

    public Object getLDAPAtnDelegate() {
        return this.atnDelegate;

    }

    /**
     * Clears the delegate's whole user cache, account entries included, and does nothing when
     * caching is disabled.
     */
    protected void clearUserCache() {
		if(this.isUserCachesEnabled()) {
			this.atnDelegate.userCache.clear();
		}
    }

}
