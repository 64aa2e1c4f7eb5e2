package weblogic.security.providers.authentication;

/**
 * Configuration of the LDAP authenticator for Active Directory.
 */
public interface ActiveDirectoryAuthenticatorMBean extends LDAPAuthenticatorMBean {
	boolean getUseTokenGroupsForGroupMembershipLookup();

	boolean getEnableSIDtoGroupLookupCaching();

	int getMaxSIDToGroupLookupsInCache();
}
