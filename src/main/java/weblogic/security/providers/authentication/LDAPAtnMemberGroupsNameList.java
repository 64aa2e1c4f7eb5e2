/*
 * Lists, one per advance call, the groups that a member user or group belongs to, drawing on four
 * sources in a fixed order: the given static group search results, the parent entry of the
 * member's DN, group DNs stored in an attribute of the member's own entry, and dynamic groups
 * whose member URL search matches the member. Done flags let each call resume at the source where
 * the previous one stopped, and the inherited results field is reused, first for the static search
 * and later for all dynamic groups. The cursor closes itself when the sources run out or the
 * maximum count is reached.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.DN;

public class LDAPAtnMemberGroupsNameList extends LDAPAtnNameList {

	/**
	 * Phase flags; each one is set once its source is used, so later advance calls skip that
	 * source.
	 */
	boolean staticDone;
	boolean hierarchyDone;
	boolean memberOfDone;
	boolean allDynamicGroupsDone;
	/**
	 * Remaining group DNs read from the member entry, kept across calls so each advance takes the
	 * next value.
	 */
	Enumeration memberOfEnumVals;
	boolean isGroup;
	/**
	 * Set together by advance from one entry; a null currName means there is no current group.
	 */
	protected String currName;
	protected String currDN;
        protected String currGuid;
	/**
	 * DN of the user or group whose groups are listed; used for the parent lookup, the member
	 * entry fetch and the member URL filter.
	 */
	protected String memberDN;
	
	public LDAPAtnMemberGroupsNameList(LDAPConnection conn, LDAPAtnDelegate delegate,
			LDAPSearchResults results, boolean isGroup,String nameDN, int maximumToReturn, LoggerSpi log) throws LDAPException {
		// Advances at once, so the first group is ready as soon as construction ends.
		this(conn, delegate, results, isGroup, nameDN, maximumToReturn,log,true);
	}

	public LDAPAtnMemberGroupsNameList(LDAPConnection conn, LDAPAtnDelegate delegate,
			LDAPSearchResults results, boolean isGroup,String nameDN, int maximumToReturn, LoggerSpi log, boolean doAdvance) throws LDAPException {
		super(conn,"MemberGroups", delegate, results, maximumToReturn, log);
		this.isGroup = isGroup;
		memberDN = nameDN;
		// With no static results the first phase is marked done and skipped.
		if (results == null || !results.hasMoreElements()) {
			staticDone = true;
		} else {
			staticDone = false;
		}
		// The parent entry lookup only runs when the delegate enables hierarchy group memberships.
		if (!getHierarchyGAMemberships()) {
			hierarchyDone = true;
		}
		// When doAdvance is false nothing is current until the caller invokes advance.
		if (doAdvance) {
			advance();
		}
	}
	
	/**
	 * Tests currName rather than the inherited currEntry, which this class never sets.
	 */
	public boolean haveCurrent() {
		if (currName == null) {
			return false;
		}
		return true;
	}

	public void advance() {
		currName = null;
		currDN = null;
		currGuid = null;
		// A maximumToReturn of 0 means no limit; with a limit of 2, the third call sees
		// currEntryNum 2 and closes the cursor.
		if ((maximumToReturn != 0) && (currEntryNum >= maximumToReturn)) {
			close();
			return;
		}
		if (!staticDone) { // static groups
			// Entries without a name attribute are skipped.
			while (results != null && results.hasMoreElements()) {
				LDAPEntry entry = null;
				try {
					entry = results.next();
				} catch (LDAPException le) {
					handleUnexpectedLDAPException(le);
				}
				if (entry != null) {
					currName = getStringAttr(entry, getStaticGANameAttribute());
					if (currName == null && getDynamicGANameAttribute() != null) {
						// the group in different object Class
						currName = getStringAttr(entry, getDynamicGANameAttribute());
					}
					// Returning here leaves staticDone false, so the next call continues reading
					// the same search results.
					if (currName != null) {
                                                loadDNAndGuid(entry);
						currEntryNum++;
						return;
					}
				}
			}
			// Static results are spent; clearing the field lets it be reused later for the dynamic
			// group search.
			results = null;
			staticDone = true;
		}
		if (!hierarchyDone) {
			// Marked done before the lookup, so the parent is tried only once even if it yields no
			// name.
			hierarchyDone = true;
			// add the parent entry of the member as a hierarchical group
			DN dn = new DN(memberDN);
			// For a member DN cn=u1,ou=staff,dc=x the entry ou=staff,dc=x is looked up as a group.
			String parentGroupDN = (dn.getParent()).toString();
			LDAPEntry entry = null;
			try {
				entry = getGAEntry(conn, parentGroupDN);
			} catch (LDAPException le) {
				handleUnexpectedLDAPException(le);
			}

			if (entry != null) {
				currName = getStringAttr(entry,
						getStaticGANameAttribute());
				if (currName != null) {
                                        loadDNAndGuid(entry);
					currEntryNum++;
					return;
				}
			}
		}
		
		// For a member that is a group, listing stops after the static and parent phases, because
		// doDynamicForGA returns false in this class.
		if (isGroup && !doDynamicForGA()) {
			if (currName == null) {
				close();
			}
			return;
		}

                // The member attribute phase needs both attributes; with only the DN attribute set
                // it is skipped after this warning.
                if(getUserDynamicGADNAttribute() != null && getDynamicGANameAttribute() == null){
                    log.warn(SecurityLogger.getNullObjectReturnedLoggable(
                            "LDAP dynamic group/account name attribute", "value"));
                }
		if ((getUserDynamicGADNAttribute()  != null) && (getDynamicGANameAttribute() != null)) {
			// supports dynamic member groups that are modeled based on attributes
			// in user entry.
			if (!memberOfDone) {
				memberOfDone = true;
				LDAPEntry entry = null;
				try {
					entry = getUGEntry();
				} catch (LDAPException le) {
					handleUnexpectedLDAPException(le);
				}

				if (entry != null) {
					LDAPAttribute attr = entry.getAttribute(getUserDynamicGADNAttribute());
					if (attr != null) {
						memberOfEnumVals = attr.getStringValues();
					}
				}
			}
			if ((memberOfEnumVals != null)
					&& memberOfEnumVals.hasMoreElements()) {
					// Tries the stored DNs in turn until one yields a name; a DN whose entry no
					// longer exists (NO_SUCH_OBJECT) is skipped, and other LDAP errors are
					// rethrown unchecked.
					do {
					String dynamicGroupDN = (String) memberOfEnumVals.nextElement();
					try {
						LDAPEntry entry = getGAMemberEntry(conn, dynamicGroupDN);
						currName = getStringAttr(entry, getDynamicGANameAttribute());
						if (currName != null) {
                                                        loadDNAndGuid(entry);
							currEntryNum++;
						}
					}catch (LDAPException le) {						
						if(le.getLDAPResultCode()!=LDAPException.NO_SUCH_OBJECT)				{
							handleUnexpectedLDAPException(le);
						}
					}
					if (currName != null) {
						return;
					}
				} while (memberOfEnumVals.hasMoreElements());
			
				// Every remaining DN failed to give a name, so the cursor closes here and the
				// member URL phase is not reached.
				close();
				return;
			}
		}

		// dynamic groups defined by member URLs: load all dynamic groups into results
		boolean inEmbeddedLdap = delegate.isInEmbeddedLdap();
		// Member URL groups are searched only outside the embedded and OID servers, and only when
		// the dynamic group object class, member URL attribute and name attribute are all
		// configured.
		if (!inEmbeddedLdap && !delegate.isOIDLdap() && 
				(delegate.getDynamicGroupObjectClass() != null)&&
				(delegate.getDynamicMemberURLAttribute() != null)&&
				(getDynamicGANameAttribute() != null)) {


			// All dynamic groups are fetched once into results; later calls keep reading the same
			// search.
			if (!allDynamicGroupsDone) {
				allDynamicGroupsDone = true;
				try {
					results = delegate.getAllDynamicGroups(conn);
				} catch (LDAPException le) {
					handleUnexpectedLDAPException(le);
				}
			}
			// for every dynamic group list, check if the user/group is a member of the group
				while (results != null
						&& results.hasMoreElements()) {
					LDAPEntry entry = null;
					try {
						entry = results.next();
					} catch (LDAPException le) {
						handleUnexpectedLDAPException(le);
					}

					Enumeration memberURLEnumVals = null;
					if (log != null && log.isDebugEnabled()) {
						log.debug("advance dyn group entry = " + entry);
					}
					
					// Groups without a member URL attribute are skipped.
					LDAPAttribute attr = entry.getAttribute(getDynamicGAMemberURLAttribute());

					if (attr == null) {
						continue;
					}
					
					memberURLEnumVals = attr.getStringValues();
					if (memberURLEnumVals != null){
						
						while (memberURLEnumVals.hasMoreElements()) {
							String url = (String) memberURLEnumVals.nextElement();
							// Blank URL values are ignored.
							if (url == null || "".equals(url.trim())) {
								continue;
							}	
							if (log != null && log.isDebugEnabled()) {
								log.debug("advance member url = " + url);
							}
							int qIndex = url.lastIndexOf("?");
							if (qIndex != -1) {
								String filter = url.substring(qIndex + 1,url.length());
								if (log != null && log.isDebugEnabled()) {
									log.debug("advance filter = " + filter);
								}
								// memberDN is escaped so characters such as '*' or '(' in it match
								// literally instead of changing the filter.
								filter = "(&"+filter+"(entrydn="+escapeFilterValue(memberDN)+"))";
								// use the URL's base, scope and filter to search for the user/group by dn
								int slashIndex = url.lastIndexOf("/");
								int questIndex = url.indexOf("?");	
								String searchDN = url.substring(slashIndex+1, questIndex);	
								String scopeString = null;	    
								// The scope is read between '??' and the last '?', which expects
								// an empty attribute list in the URL; any text other than one or
								// base gives a subtree search.
								int scopeIndex = url.indexOf("??");
								int endScopeIndex = url.lastIndexOf("?");
								scopeString = url.substring(scopeIndex+2,endScopeIndex);
								int scope= LDAPConnection.SCOPE_SUB;
								if(scopeString.equals("one"))
									scope =  LDAPConnection.SCOPE_ONE;
								else if(scopeString.equals("base"))
									scope =  LDAPConnection.SCOPE_BASE;
								try{
									LDAPSearchResults search = 
										delegate.getUsersInFilter(conn, searchDN, filter, scope);
									// Any hit means the member belongs to this group; the name
									// comes from the group entry, not from the search result.
									if (search != null && search.hasMoreElements()) {
										currName = getStringAttr(entry, getDynamicGANameAttribute());
										if (currName == null) {
											// A group with no name attribute moves on to its next
											// URL.
											continue;
										}
										loadDNAndGuid(entry);
										currEntryNum++;
										return;
									}
								}catch(LDAPException	e){
									// A missing search base (NO_SUCH_OBJECT) counts as no match.
									if(e.getLDAPResultCode()!=LDAPException.NO_SUCH_OBJECT){
										handleUnexpectedLDAPException(e);
									}
								}
							}
							else{
								// A URL with no '?' has no filter and is only logged.
								log.error(SecurityLogger.getErrorListingMemberGroups("invalid URL"+url));
							}
						}// end while
					}// end if

				}// end while
			// Every dynamic group was checked without a match, so the cursor is closed.
			if (currName == null) {
				close();
			}
		}
		
	}

	// escapes the LDAP filter special characters of an assertion value
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// For example cn=a*b becomes cn=a\2ab, and a backslash becomes \5c.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

    /**
     * In this class it is called only after currName is set, so DN and GUID describe the same
     * entry as the name.
     */
    protected void loadDNAndGuid(LDAPEntry entry) {
        currDN = entry.getDN();
        currGuid = delegate.getGuid(entry);        
    }

	public String getCurrentName() throws LDAPException {
		return currName;
	}
	public String getCurrentDNName() throws LDAPException {
		return currDN;
	}
	public String getCurrentGuid() throws LDAPException {
		return currGuid;
	}


	/**
	 * Overridable hooks that fetch the group attribute names and entry lookups from the delegate.
	 */
	protected String getStaticGANameAttribute() {
		return delegate.getStaticGroupNameAttribute();
	}
	
	protected String getDynamicGANameAttribute() {
		return delegate.getDynamicGroupNameAttribute();
	}
	protected LDAPEntry getGAEntry(LDAPConnection conn,String gaDN) throws LDAPException {
		return (delegate.getGroupEntry(conn, gaDN));
	}
	protected String getUserDynamicGADNAttribute() {
		return delegate.getUserDynamicGroupDNAttribute();
	}
	protected LDAPEntry getGAMemberEntry(LDAPConnection conn,String dynamicGADN) throws LDAPException {
		return (delegate.getGroupMemberEntry(conn, dynamicGADN));
	}

     protected String getDynamicGAMemberURLAttribute() {
	 		return delegate.getDynamicMemberURLAttribute();
	 }

	 protected boolean getHierarchyGAMemberships() {
		 return delegate.getHierarchyGroupMemberships();
	 }

	 protected boolean doDynamicForGA() {
		 return false;
	 }
	/**
	 * Reads the member's own entry, whose user dynamic group DN attribute lists its groups.
	 */
	protected LDAPEntry getUGEntry() throws LDAPException {
		return (delegate.getUserMemberOfEntry(conn, memberDN));
	}

}
