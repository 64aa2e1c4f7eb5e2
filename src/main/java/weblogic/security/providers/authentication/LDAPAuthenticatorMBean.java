/*
 * Read-only settings of an LDAP authenticator, added to the provider, group-membership cache and
 * login-exception settings it inherits; NovellAuthenticatorMBean and
 * OracleInternetDirectoryAuthenticatorMBean extend it without adding members, so a getter added
 * here reaches both.
 */
package weblogic.security.providers.authentication;

import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;

/**
 * Configuration of the LDAP authenticator.
 */
public interface LDAPAuthenticatorMBean
		extends ProviderMBean, GroupMembershipHierarchyCacheMBean, LoginExceptionPropagatorMBean {
	/**
	 * getControlFlag, getGroupMembershipSearching, getMaxGroupMembershipSearchLevel,
	 * getUseRetrievedUserNameAsPrincipal and isKeepAliveEnabled repeat DefaultAuthenticatorMBean's
	 * signatures, so both types expose them alike.
	 */
	String getControlFlag();

	String getHost();

	int getPort();

	boolean isSSLEnabled();

	String getPrincipal();

	String getCredential();

	boolean isCacheEnabled();

	int getCacheSize();

	int getCacheTTL();

	int getConnectionRetryLimit();

	String getUserObjectClass();

	String getUserNameAttribute();

	String getGuidAttribute();

	String getUserDynamicGroupDNAttribute();

	String getUserBaseDN();

	String getUserSearchScope();

	String getUserFromNameFilter();

	String getAllUsersFilter();

	String getGroupBaseDN();

	String getGroupSearchScope();

	String getGroupFromNameFilter();

	String getAllGroupsFilter();

	String getStaticGroupObjectClass();

	String getStaticGroupNameAttribute();

	String getStaticMemberDNAttribute();

	String getStaticGroupDNsfromMemberDNFilter();

	String getDynamicGroupObjectClass();

	String getDynamicGroupNameAttribute();

	String getDynamicMemberURLAttribute();

	boolean isFollowReferrals();

	boolean isBindAnonymouslyOnReferrals();

	int getResultsTimeLimit();

	int getConnectTimeout();

	int getConnectionPoolSize();

	int getParallelConnectDelay();

	String getGroupMembershipSearching();

	int getMaxGroupMembershipSearchLevel();

	boolean getUseRetrievedUserNameAsPrincipal();

	/**
	 * Like getUseRetrievedUserNameAsPrincipal, this boolean uses the get prefix rather than is, so
	 * its property getter name differs from the other boolean settings here.
	 */
	boolean getIgnoreDuplicateMembership();

	boolean isKeepAliveEnabled();
}
