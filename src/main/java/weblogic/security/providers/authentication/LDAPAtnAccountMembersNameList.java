/*
 * Lists the member names of one account by reusing the group-member walk of
 * LDAPAtnGroupMembersNameList, but supplies the account's member attributes instead of the group
 * ones. Each overridden getter gets the account delegate registered on the LDAPAtnDelegate, casts
 * it to LdapAccountConfigHelper, and returns its static member DN or dynamic member URL attribute.
 * Hierarchy lookups are turned off.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

public final class LDAPAtnAccountMembersNameList extends
        LDAPAtnGroupMembersNameList {

    private LdapAccountConfigHelper accCfgHelp;

    public LDAPAtnAccountMembersNameList(LDAPConnection conn,
            LDAPAtnDelegate delegate, LDAPSearchResults results,
            String userOrGroupNameWildcard, int maximumToReturn,
            String groupName, LoggerSpi log) throws LDAPException {

        super(conn, delegate, results, userOrGroupNameWildcard, maximumToReturn,
                groupName, log);
        init();
    }

    /**
     * Each getter calls this itself, because a getter called from the superclass constructor would
     * run before this constructor reaches its own init call.
     */
    private void init() {

        if (accCfgHelp == null) {
            accCfgHelp = (LdapAccountConfigHelper) this.delegate
                    .getAccountDelegate();
        }
    }

    protected String getStaticGroupMemberDNAttribute() {
        init();
        return accCfgHelp.getStaticAccountMemberUserDnAttribute();
    }

    protected String getDynamicMemberURLAttribute() {
        init();
        return accCfgHelp.getDynamicAccountMemberUrlAttribute();
    }

    protected boolean getHierarchyGroupMemberships() {
        // not applicable for accounts.
        init();
        return false;
    }
}
