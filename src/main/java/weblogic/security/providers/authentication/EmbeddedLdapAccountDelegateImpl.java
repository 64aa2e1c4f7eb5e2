/*
 * Manages accounts kept in an embedded LDAP directory. Accounts are entries under an "ou=accounts"
 * branch of the realm, and a user's account memberships are account DNs stored in the wlsAccountId
 * attribute of the user entry. The constructor first fills in the account attribute and filter
 * settings and then makes sure the account branch exists, so later calls can build DNs under it.
 * The account methods each borrow a connection, return it or disconnect it on error, and clear the
 * matching user-cache entries when user caches are on. User and group calls forward to the shared
 * LDAPAtnDelegate, and createAccountDelegate wires a new instance into that delegate and into
 * CSSDelegatesCombiner.
 */
package weblogic.security.providers.authentication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;

import weblogic.management.security.ProviderMBean;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.utils.AccountUtil;
import weblogic.security.utils.CSSDelegatesCombiner;
import weblogic.security.utils.LdapAccountDelegate;

public class EmbeddedLdapAccountDelegateImpl extends LdapAccountDelegateImpl {
    /**
     * Shared by all instances; while true, ensureAccountBaseDNCreated returns at once without
     * touching the directory.
     */
    private static boolean accountBaseDNChecked = false;
    private Properties emProps = new Properties();
    
    /**
     * The account settings, including the account base DN, are filled in before buildAccountBaseDN
     * reads that DN; swapping the two calls would check or create an entry from unset values.
     */
    public EmbeddedLdapAccountDelegateImpl(ProviderMBean pmbean, DefaultAuthenticatorMBean mbean, String realmName, String domainName, boolean masterOnly,
                                           LDAPAtnDelegate atnDelegate) {
        super();
        this.providerMBean = pmbean;
        this.providerName = providerMBean.getName();
        this.realmName = realmName;
        this.domainName = domainName;
        this.atnDelegate = atnDelegate;
        this.isEmbeddedLdap = true;
        setEmbeddedLDAPAccountProperties();
        buildAccountBaseDN(realmName, domainName);
    }
    
    private synchronized void setEmbeddedLDAPAccountProperties() {             
        // for accounts, it has its own extra attributes for storing dynamic account.
        this.accountBaseDn = "ou=accounts,ou=" + this.realmName + ",dc=" + domainName;
        this.accountSearchScope = LDAPConnection.SCOPE_SUB;
        // %a marks where the account name is placed in the filter.
        this.accountFromNameFilter ="(&(cn=%a)(objectclass=groupOfUniqueNames))";
        this.allAccountsFilter = "(&(cn=*)(objectclass=groupOfUniqueNames))";
        this.staticAccountNameAttribute ="cn";
        this.staticAccountObjectClass = "groupofuniquenames";
        this.staticAccountMemberUserDnAttribute = "uniquemember";
        // %m marks where a member user's DN is placed.
        this.staticAccountMemberUserFilter = "(&(uniquemember=%m)(objectclass=groupofuniquenames))";
        this.dynamicAccountNameAttribute = "cn";
        this.dynamicAccountObjectClass = "groupOfURLs";
        this.dynamicAccountMemberUrlAttribute = "memberURL";
        // Attribute on the user entry that holds one full account DN per account the user belongs
        // to.
        this.dynamicAccountUserDnAttribute = "wlsAccountId";
        this.writableLDAP = true;
        // Runs last so that it sees all the attribute names assigned above.
        this.initAttributeRetrieveList();

    }
    
    
    /**
     * On LDAPException the connection is disconnected and set to null, so the finally block hands
     * null to returnConnection instead of putting a failed connection back; the RuntimeException
     * then makes the constructor fail.
     */
    private void buildAccountBaseDN(String realmName, String domainName) {
        LDAPConnection conn = this.getConnection();
        try {
            ensureAccountBaseDNCreated(conn, this.getAccountBaseDN(), this.atnDelegate);
        } catch (LDAPException e) {
            atnDelegate.disconnectConnection(conn);
            conn = null;
            throw new RuntimeException(e);
        } finally {
            atnDelegate.returnConnection(conn);
        }
    }
    
    private static void ensureAccountBaseDNCreated(LDAPConnection conn, String accBaseDN, LDAPAtnDelegate atnDelegate)
            throws LDAPException {
        if (accountBaseDNChecked)
            return;

        // "1.1" is the LDAP convention for requesting no attributes, so the read only tests
        // whether the entry exists.
        String[] noAttrs = { "1.1" };
        atnDelegate.checkHierarchy(conn);
        try {           
            conn.read(accBaseDN, noAttrs);
        } catch (LDAPException e) {
             // Only a missing entry is handled, by creating the organizationalUnit with
             // ou=accounts; every other result code is rethrown to the caller.
             switch (e.getLDAPResultCode()) {
            case LDAPException.NO_SUCH_OBJECT: {
              //create new account branch.
              String[] accountObjectClassValues  = {"top","organizationalUnit"};
              LDAPAttributeSet attribSet = new LDAPAttributeSet();
              attribSet.add( new LDAPAttribute("objectclass",
                  accountObjectClassValues));
              attribSet.add( new LDAPAttribute("ou",
                  "accounts"));
              LDAPEntry entry = new LDAPEntry( accBaseDN, attribSet);
              conn.add(entry);
              break;
            }
            default:
                throw e;
            }
        }
    }
    
    protected LDAPConnection getConnection() {
        return super.getConnection();
    }
    
    public String getStoreName() {
        return this.providerName;
    }
    
    /**
     * The name must not already be taken by an account, a group or a user, checked in that order,
     * each with its own AlreadyExistsException message. The entry is then added under the account
     * base DN, and the cached account entry for the name is dropped.
     */
    public void createAccount(String accountName,String description) throws AlreadyExistsException, InvalidParameterException {
        
        if (!this.isWritableLdap()){
            throw new UnsupportedOperationException("The ldap does not support writing operation.");
        }
        
        LDAPAtnDelegate.validateGroupName(accountName);
        
        if (LDAPAtnDelegate.logATN.isDebugEnabled())
            LDAPAtnDelegate.logATN.debug("create group, group:" + accountName + ",desc:" + description);
        LDAPConnection conn = this.getConnection();
        try {
            String accDn = this.getDNforAccount(accountName);
            if (accDn != null){
                throw new AlreadyExistsException("Acoount name" + accountName + " already exists.");
            }
            String groupDN = this.atnDelegate.getDNForGroup(conn, accountName);
            if (groupDN != null) {
                throw new AlreadyExistsException("account name " + accountName + " is already in use by a group");
            }
            String userDN = this.atnDelegate.getDNForUser(conn, accountName, false);
            if (userDN != null) {
                throw   new AlreadyExistsException("account name " + accountName + " is already in use by a user");
            }

            // For account "sales" this gives "cn=sales,ou=accounts,ou=myrealm,dc=mydomain".
            String accountDN = this.dynamicAccountNameAttribute + "=" + accountName
                    + "," + this.getAccountBaseDN();
            // create and fill the proper LDAPAttributeSet
            LDAPAttributeSet attribSet;
            attribSet = new LDAPAttributeSet();
            attribSet.add(new LDAPAttribute("objectclass", LDAPAtnDelegate.GROUP_OBJECTCLASS_VALUES));
            attribSet.add(new LDAPAttribute("cn", accountName));
            attribSet.add(new LDAPAttribute("description", description));
            
            
            if (this.getUserDynamicAccountDNAttribute() != null) {
                attribSet.add(new LDAPAttribute(this.atnDelegate
                        .getDynamicMemberURLAttribute(), "ldap:///"
                        + this.atnDelegate.getUserBaseDN() + "??sub?"
                        + "(&" + this.atnDelegate.allUsersFilter 
                        + "("
                        + this.dynamicAccountUserDnAttribute 
                        + "="
                        + LDAPAtnDelegate.getEncodedStringRepresentation( LDAPUrl.encode(accountDN))
                        + "))"));
            }                   

             LDAPEntry entry = new LDAPEntry(  accountDN, attribSet);
             conn.add(entry);
             
             //invalidating account cache.
             if (isUserCachesEnabled()) {
                 // Drops any cached account entry for this name, so later lookups of it go back to
                 // the directory.
                 this.atnDelegate.userCache.removeEntry(accountName, LDAPAtnCache.Type.Account); 
                 if (LDAPAtnDelegate.logATN.isDebugEnabled()) {
                     LDAPAtnDelegate.logATN.debug("removed account cache, group:" + accountName);
                 }
             }

        } catch (LDAPException e) {
            // Nulling the reference stops the finally block from returning the disconnected
            // connection to the pool.
            this.atnDelegate.disconnectConnection(conn);
            conn = null;
            this.atnDelegate.handleLdapException(e, "Error in  creating account " + accountName);
        } finally {
            this.atnDelegate.returnConnection(conn);
        }

    }
    
    /**
     * Resolves the user DN, creates any named account that does not exist, reads the user's
     * current wlsAccountId values, removes the already-held account names from the requested set,
     * and writes the combined value list back with a single modify.
     */
    public void addUsertoAccounts(String userName, String[] accounts) throws NotFoundException, InvalidParameterException {
        if (accounts == null || accounts.length == 0) {
            throw new    InvalidParameterException("Account names should not be empty");
        }
        if (userName == null) {
            throw   new InvalidParameterException("Username should not be null");
        }

        if (LDAPAtnDelegate.logATN.isDebugEnabled()) {
            LDAPAtnDelegate.logATN.debug("add user to accounts, user:" + userName + ",accounts:" + Arrays.toString(accounts));
        }

        String userDN = this.atnDelegate.getDNForUser(userName);
        if (userDN == null) {
            throw new NotFoundException("User named " + userName + " not exist");
        }
        
        // create all accounts needed.
        for (String accName : accounts) {
            String accDn = this.getDNforAccount(accName);
            if (accDn == null) {
                try {
                    // An AlreadyExistsException here means the account exists by now, and that is
                    // all this step needs, so it is ignored.
                    createAccount(accName, "description for" + accName);
                } catch (AlreadyExistsException e) {
                    // the account exists already; nothing to create.
                }
            }
        }

        LDAPConnection conn = this.atnDelegate.getConnection();
        try {
            LDAPEntry entry = conn.read(userDN, new String[] { this.dynamicAccountUserDnAttribute }, this.atnDelegate.userConstraints);
            LDAPAttribute attr = entry.getAttribute(this.dynamicAccountUserDnAttribute);
            
            if (attr == null) {
                attr = new LDAPAttribute(this.dynamicAccountUserDnAttribute);
            }

            // Building a set also collapses duplicate names in the input. For example, with
            // requested {a, b, b} and a user already holding cn=a,<base>, only cn=b,<base> is left
            // to add.
            Set<String> accountAttCreateSet = new HashSet<String>(Arrays.asList(accounts));
            Enumeration memberVals = attr.getStringValues();
            while (memberVals != null && memberVals.hasMoreElements()) {
                String memberAccountDN = (String) memberVals.nextElement(); 
                // Existing DNs are mapped back to names so they can be compared with the requested
                // names.
                String existAccName = getAccountNameFromDN(conn, memberAccountDN);
                accountAttCreateSet.remove(existAccName);
            }

            // avoid updating with no name.
            if (accountAttCreateSet.isEmpty())
                return;

            LDAPAttributeSet accountAttribSet = new LDAPAttributeSet();
            for (String anAccount : accountAttCreateSet) {                
                String accAttVal = dynamicAccountNameAttribute + "=" + anAccount+',' +getAccountBaseDN();            
                attr.addValue(accAttVal);
            }
            
            LDAPModificationSet accountModSet = new LDAPModificationSet();
            // REPLACE writes the full list of old and new values, so the attribute ends up exactly
            // as built here.
            accountModSet.add(LDAPModification.REPLACE, attr);
            conn.modify(userDN, accountModSet);
            
            if (this.isUserCachesEnabled()) {
                // clear the cached account memberships of the user.
                this.atnDelegate.userCache.clearUserMemberAccounts(userName);
               
            }
        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, "Error in adding user to account for user " + userName);
        } finally {
            returnConnection(conn);
        }

    }
    
    /**
     * Account names that do not resolve to a DN are skipped without error. Matching values are
     * removed from the user's wlsAccountId list, and the remaining list is written back with
     * REPLACE.
     */
    public void deleteUserFromAccounts(String userName, String[] accounts) throws NotFoundException,
            InvalidParameterException {

        if (accounts == null || accounts.length == 0) {
            throw new InvalidParameterException("Account names should not be empty");
        }
        if (userName == null) {
            throw new InvalidParameterException("Username should not be null");
        }

        if (LDAPAtnDelegate.logATN.isDebugEnabled()) {
            LDAPAtnDelegate.logATN.debug("remove user from accounts, user:" + userName + ",accounts:" + Arrays.toString(accounts));
        }

        String userDN = this.atnDelegate.getDNForUser(userName);
        if (userDN == null) {
            throw new NotFoundException("User named " + userName + " not exist");
        }

        LDAPConnection conn = this.atnDelegate.getConnection();
        try {
            LDAPEntry entry = conn.read(userDN, new String[] { this.dynamicAccountUserDnAttribute }, this.atnDelegate.userConstraints);
            LDAPAttribute attr = entry
                    .getAttribute(this.dynamicAccountUserDnAttribute);
            
            // With no wlsAccountId attribute no modify is sent, and the finally block still
            // returns the connection.
            if (attr == null) {
                // nothing to delete.
                return;
            }

            for (String accName : accounts) {
                String accDN = getDNforAccount(accName);
               if (accDN != null)
                   attr.removeValue(accDN);

            }           
            LDAPModificationSet userModSet = new LDAPModificationSet();
            userModSet.add(LDAPModification.REPLACE, attr);
            conn.modify(userDN, userModSet);
            // reset cache entry .
            if (this.isUserCachesEnabled()) {
                this.atnDelegate.userCache.clearUserMemberAccounts(userName);
            }
        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, "Error in deleting use from accounts, username is " + userName);

        } finally {
            returnConnection(conn);
        }

    }
    
    /**
     * The user entries are updated before the account entry is deleted, so no user is left holding
     * the DN of a deleted account. A failure partway leaves the users already updated as they are.
     */
    public void deleteAccount(String accountName) throws NotFoundException, InvalidParameterException {

        if (accountName == null) {
            throw new InvalidParameterException("Account name should not be null");
        }

        String accDN = this.getDNforAccount(accountName);
        if (accDN == null) {
            throw new NotFoundException("Account name " + accountName + " does not exist");
        }
        if (LDAPAtnDelegate.logATN.isDebugEnabled())
            LDAPAtnDelegate.logATN.debug("dele account:" + accountName);
        LDAPConnection conn = this.getConnection();
        try {
            // remove the account reference from every user entry before deleting the account.
            String filter = this.dynamicAccountUserDnAttribute + "=" 
                    +this.dynamicAccountNameAttribute + "=" + '*'+ ','+ this.getAccountBaseDN();

            if (LDAPAtnDelegate.logATN.isDebugEnabled())
                LDAPAtnDelegate.logATN.debug("search(\"" + this.atnDelegate.getUserBaseDN() + "\", \"" + filter + "\", "
                        + LDAPAtnDelegate.scopeToString(this.getAccountSearchScope()) + ")");
            // Only wlsAccountId is requested, because that is the only attribute rewritten for
            // each entry found.
            LDAPSearchResults search = conn.search(this.atnDelegate.getUserBaseDN(), this.atnDelegate.userScope,
                    filter, new String[] { this.dynamicAccountUserDnAttribute },
                    false, this.atnDelegate.userConstraints);
            while (search.hasMoreElements()) {
                LDAPEntry entry = search.next();
                LDAPAttribute attr = entry.getAttribute(this.dynamicAccountUserDnAttribute);
                // Users holding other accounts but not this one also match the filter; for them
                // the value list is unchanged and is written back as it was.
                attr.removeValue(accDN);
                LDAPModificationSet userModSet = new LDAPModificationSet();
                userModSet.add(LDAPModification.REPLACE, attr);
                conn.modify(entry.getDN(), userModSet);
            }

            conn.delete(accDN);
            //invalidating account cache.
            if (this.isUserCachesEnabled()) {
                this.atnDelegate.userCache.removeEntry(accountName, LDAPAtnCache.Type.Account);
                // Many users' memberships may have changed, so every cached member-account list is
                // cleared, not only those of one user.
                this.atnDelegate.userCache.clearAllMemberAccounts();                
            }
        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, "Error finding user for account " + accountName);

        } finally {
            returnConnection(conn);
        }

    }
    
   
    
    /**
     * The password array is turned into a String for the delegate, with a fixed user description.
     * For each listed group, the group is created first if lookup finds none, and then the user is
     * added. A NotFoundException from adding the member is rethrown as InvalidParameterException,
     * while the user already created stays in place.
     */
    public void createUser(String name, char[] password, String[]groups)throws AlreadyExistsException, InvalidParameterException{
        this.atnDelegate.createUser(name, new String(password), "account user");
        
        if (groups != null){
            for (String grp: groups){
                String gpDN = this.atnDelegate.getDNForGroup(grp);
                if (gpDN == null){
                   this.createGroup(grp);
                }
                try {
                    this.atnDelegate.addMemberToGroup(grp, name);
                } catch (NotFoundException  e) {
                    throw new InvalidParameterException(e);
                }               
            }
        }
    }

    public void createGroup(String group)throws AlreadyExistsException,  InvalidParameterException{
        this.atnDelegate.createGroup(group, "group description");
        
    }

    public void changePassword(String username, char[]oldpassword, char[] newpassword) throws NotFoundException, InvalidParameterException{
        
        this.atnDelegate.changeUserPassword(username, new String(oldpassword), new String(newpassword));
        
    }

    /**
     * Missing groups are created before the user is added. The user cache is cleared even when
     * groups is null.
     */
    public void addUserToGroups(String user, String[] groups) throws NotFoundException, InvalidParameterException {
        if (groups != null){
            for (String grp: groups){

                String gpDN = this.atnDelegate.getDNForGroup(grp);
                try {                   
                    if (gpDN == null){
                       this.createGroup(grp);
                    }
                    this.atnDelegate.addMemberToGroup(grp, user);
                } catch (AlreadyExistsException e) {
                    // unexpected, the group was just looked up.
                    throw new InvalidParameterException(e);
                }
                    
            }
        }
        this.clearUserCache();
    }

    public void deleteUser(String user)throws NotFoundException, InvalidParameterException{
        this.atnDelegate.removeUser(user);
        
    }

    public void deleteGroup(String group)throws NotFoundException, InvalidParameterException{
        this.atnDelegate.removeGroup(group);
        
    }

    /**
     * A null array is rejected, while an empty one does nothing. Removal stops at the first
     * failing user, and earlier removals are kept.
     */
    public void deleteGroupMembers(String group, String[] users)throws NotFoundException, InvalidParameterException{
        if (users == null)
            throw new InvalidParameterException("Users should not be empty");
        for (String user : users) {
            this.atnDelegate.removeMemberFromGroup(group, user);
        }
    }

    /**
     * The user's wlsAccountId values are read as account DNs, and each account entry is read with
     * the configured attribute list and wrapped as an EntryHolder. The passed connection is
     * returned, or disconnected on error, before this method ends, so the caller must not use it
     * afterwards.
     */
    protected  List<LdapAccountDelegate.EntryHolder> getUserAccountEntrieslistDynamic(String username,
            LDAPConnection conn) throws NotFoundException, InvalidParameterException {
        List<LdapAccountDelegate.EntryHolder> strAccountsDynamic = new ArrayList<LdapAccountDelegate.EntryHolder>();
        List accList = this.atnDelegate.getUserAttrs(username,
                new String[] { this.dynamicAccountUserDnAttribute }, false);
        String accDN= null;
        try {
           
            for (Object obj : accList) {
                // Kept outside the loop so the error message can name the account DN whose read
                // failed.
                accDN = (String) obj;
                LDAPEntry entry = conn.read(accDN, this.getAccountAttributesList());
                LdapAccountDelegate.EntryHolder eh = new LdapAccountDelegateImpl.EntryHolderImp(entry);
                strAccountsDynamic.add(eh);
            }

        } catch (LDAPException e) {
            disconnectConnection(conn);
            conn = null;
            handleLdapException(e, "when finding dynamic account for user " + username
                    + ", error occured for find account " + accDN);           

        } finally {
            returnConnection(conn);
        }
        return strAccountsDynamic;
      
    }
    
    /**
     * Returns null when AccountUtil.enableAccountSearch() is false, so callers must handle null.
     * Otherwise the constructor, which throws if the account branch cannot be checked or created,
     * runs first. Then the instance is registered on atnDelegate, where the account name-list
     * classes fetch it through getAccountDelegate.
     */
    public static LdapAccountDelegate createAccountDelegate(ProviderMBean pmbean, DefaultAuthenticatorMBean mbean,
            String realmName, String domainName, boolean masterOnly, LDAPAtnDelegate atnDelegate,
            LdapAccountDelegate.AtnDelegateCaller callerType) {
             
        if (!AccountUtil.enableAccountSearch()){
            return  null;
        }
        
        LdapAccountDelegateImpl ldapDelegate = new EmbeddedLdapAccountDelegateImpl(pmbean, mbean, realmName,
                domainName, masterOnly, atnDelegate);
        atnDelegate.setAccountDelegate(ldapDelegate);
        ldapDelegate.callerType = callerType;
        
        CSSDelegatesCombiner.getInstance().putDelegate(pmbean, ldapDelegate, callerType);
        return ldapDelegate;
    }

}
