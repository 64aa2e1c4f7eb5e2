/*
 * The account schema and lookups an account delegate supplies: names of static and dynamic account
 * attributes, the attribute list and default search constraints, and two single-entry reads by DN.
 */
package weblogic.security.providers.authentication;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;

/**
 * The account schema of an account delegate, as the account name lists read it.
 */
public interface LdapAccountConfigHelper {
	String getStaticNameAttribute();

	String getDynamicNameAttribute();

	String getStaticAccountMemberUserDnAttribute();

	String getDynamicAccountMemberUrlAttribute();

	String getUserDynamicAccountDNAttribute();

	String[] getAccountAttributesList();

	LDAPSearchConstraints getAccountSearchConstraintsDefault();

	/**
	 * Both lookups take the connection from the caller and may throw LDAPException.
	 */
	LDAPEntry getAccountEntry(LDAPConnection conn, String accountDN) throws LDAPException;

	LDAPEntry getUserEntryWithAllAttrs(LDAPConnection conn, String userDN) throws LDAPException;
}
