package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * Iterates the user names in an LDAP search result.
 */
public final class LDAPAtnUsersNameList extends LDAPAtnNameList {

	public LDAPAtnUsersNameList(LDAPConnection conn, LDAPAtnDelegate delegate,
			LDAPSearchResults results, int maximumToReturn, LoggerSpi log) throws LDAPException {
		super(conn, "Users", delegate, results, maximumToReturn, log);
		// With no results, the connection is returned at once.
		if (results != null && results.hasMoreElements())
			advance();
		else {
			delegate.returnConnection(conn);
			this.conn = null;
		}
	}

	public String getCurrentName() throws LDAPException {
		if (currEntry == null)
			return null;
		return getStringAttr(currEntry, delegate.getUserNameAttribute());
	}
}
