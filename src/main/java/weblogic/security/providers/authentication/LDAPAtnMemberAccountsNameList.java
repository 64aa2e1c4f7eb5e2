/*
 * Lists the accounts a member belongs to by reusing the walk in LDAPAtnMemberGroupsNameList,
 * overriding its hooks so that names, entries and dynamic-membership attributes come from the
 * LdapAccountConfigHelper supplied by the delegate.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

public final class LDAPAtnMemberAccountsNameList
        extends LDAPAtnMemberGroupsNameList {


	protected LdapAccountConfigHelper accDelegate;
    public LDAPAtnMemberAccountsNameList(LDAPConnection conn,
    							LDAPAtnDelegate delegate,
						    	LDAPSearchResults results,
						    	boolean isGroup, String nameDN,
						    	int maximumToReturn, LoggerSpi log)
			throws LDAPException {
		super(conn, delegate, results, isGroup, nameDN, maximumToReturn, log, false);		
		accDelegate = (LdapAccountConfigHelper) delegate.getAccountDelegate();
		// The first advance runs here, after accDelegate is assigned, because every overridden
		// hook below reads accDelegate.
		this.advance();
	}
	
    
	@Override
	protected String getStaticGANameAttribute() {
		
		return  this.accDelegate.getStaticNameAttribute();
	}

	@Override
	protected String getDynamicGANameAttribute() {
		
		return this.accDelegate.getDynamicNameAttribute();
	}

	@Override
	protected LDAPEntry getGAEntry(LDAPConnection conn, String gaDN)
			throws LDAPException {
		
	    // get account entry
         return this.accDelegate.getAccountEntry(conn, gaDN);
	}

	@Override
	protected String getUserDynamicGADNAttribute() {
		
		 return  this.accDelegate.getUserDynamicAccountDNAttribute();
	}

	@Override
	protected LDAPEntry getGAMemberEntry(LDAPConnection conn, String dynamicGADN)
			throws LDAPException {
		
		// Reads the dynamic account's entry with the account attribute list and default search
		// constraints.
		return conn.read(dynamicGADN, this.accDelegate.getAccountAttributesList(), this.accDelegate.getAccountSearchConstraintsDefault());
	}

	@Override
	protected String getDynamicGAMemberURLAttribute() {
		
		 return this.accDelegate.getDynamicAccountMemberUrlAttribute();
	}

	/**
	 * Always false, so accounts are never searched through nested membership.
	 */
	@Override
	protected boolean getHierarchyGAMemberships() {
		// by default is false for accounts
		return false;
	}

	@Override
	protected boolean doDynamicForGA() {
		
		return true;
	}


	/**
	 * Reads the member's entry with all attributes, using the connection and member DN held by the
	 * superclass.
	 */
	@Override
	protected LDAPEntry getUGEntry() throws LDAPException {
		
		return this.accDelegate.getUserEntryWithAllAttrs(conn, memberDN);	
	}





}
