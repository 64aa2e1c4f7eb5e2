/*
 * Walks account entries from an LDAP search and gives one account name per entry. The constructor
 * moves to the first entry when the results hold one. Otherwise it returns the connection to the
 * delegate at once and drops its reference. getCurrentName reads the account's static name
 * attribute and falls back to the dynamic one.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

public final class LDAPAtnAccountsNameList extends LDAPAtnNameList 
{
   public LDAPAtnAccountsNameList(LDAPConnection conn, LDAPAtnDelegate delegate, 
      LDAPSearchResults results, int maximumToReturn, LoggerSpi log) throws LDAPException {
      super(conn, "Accounts", delegate, results, maximumToReturn, log);

      if (results != null && results.hasMoreElements()) 
         advance();
      else {
         // With nothing to walk, the connection is released here, and conn is set to null so it is
         // not released again later.
         delegate.returnConnection(conn);
         this.conn = null;
      }
   }

   public String getCurrentName() throws LDAPException {
      if (currEntry == null)
         return null;
      
      String name = getStringAttr( currEntry, (( LdapAccountConfigHelper)delegate.getAccountDelegate() ).getStaticNameAttribute());
      // The fallback is used only when the static name is missing and the delegate has a dynamic
      // group name attribute set. It then reads the account delegate's dynamic name attribute.
      if (name == null && delegate.getDynamicGroupNameAttribute() != null) 
         name = getStringAttr( currEntry, (( LdapAccountConfigHelper)delegate.getAccountDelegate() ) .getDynamicNameAttribute());

      return name;
   }
}
