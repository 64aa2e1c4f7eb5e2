package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * Iterates the group names in an LDAP search result.
 */
public final class LDAPAtnGroupsNameList extends LDAPAtnNameList {

	public LDAPAtnGroupsNameList(LDAPConnection conn, LDAPAtnDelegate delegate,
			LDAPSearchResults results, int maximumToReturn, LoggerSpi log) throws LDAPException {
		super(conn, "Groups", delegate, results, maximumToReturn, log);
		// With no results, the connection is returned at once.
		if (results != null && results.hasMoreElements())
			advance();
		else {
			delegate.returnConnection(conn);
			this.conn = null;
		}
	}

	/**
	 * The static group name attribute is tried first, then the dynamic one.
	 */
	public String getCurrentName() throws LDAPException {
		if (currEntry == null)
			return null;
		String name = getStringAttr(currEntry, delegate.getStaticGroupNameAttribute());
		if (name == null && delegate.getDynamicGroupNameAttribute() != null)
			name = getStringAttr(currEntry, delegate.getDynamicGroupNameAttribute());
		return name;
	}
}
