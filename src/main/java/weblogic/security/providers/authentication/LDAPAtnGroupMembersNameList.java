package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;

/**
 * Cursor over the members of one group whose names match a wildcard: first the entries named in
 * the static member attribute, then the entries found by the member URLs, then, with hierarchical
 * group memberships, the groups whose entries lie directly below the group's entry.
 */
public class LDAPAtnGroupMembersNameList extends LDAPAtnNameList {

	private final Pattern pattern;
	private final String groupDN;
	private Enumeration memberDNs;
	private Enumeration memberURLs;
	private boolean childGroupsDone;
	protected String currName;

	public LDAPAtnGroupMembersNameList(LDAPConnection conn, LDAPAtnDelegate delegate,
			LDAPSearchResults groupSearch, String userOrGroupNameWildcard, int maximumToReturn,
			String groupName, LoggerSpi log) throws LDAPException {
		super(conn, "GroupMembers", delegate, null, maximumToReturn, log);
		pattern = wildcardPattern(userOrGroupNameWildcard);
		LDAPEntry group = groupSearch.next();
		groupDN = group.getDN();
		memberDNs = getValues(group, getStaticGroupMemberDNAttribute());
		memberURLs = getValues(group, getDynamicMemberURLAttribute());
		childGroupsDone = !getHierarchyGroupMemberships();
		advance();
	}

	/**
	 * Moves to the next member whose name matches; a limit of 0 means no limit. Running out of
	 * members or reaching the limit closes the cursor.
	 */
	public void advance() {
		currEntry = null;
		currName = null;
		if (maximumToReturn != 0 && currEntryNum >= maximumToReturn) {
			close();
			return;
		}
		try {
			for (LDAPEntry entry = nextMember(); entry != null; entry = nextMember()) {
				String name = getMemberName(entry);
				if (name != null && pattern.matcher(name).matches()) {
					currEntry = entry;
					currName = name;
					currEntryNum++;
					return;
				}
			}
		} catch (LDAPException le) {
			handleUnexpectedLDAPException(le);
		}
		close();
	}

	/**
	 * The next candidate entry, or null when all phases are done. Member DNs that no longer exist
	 * and malformed member URLs are skipped.
	 */
	private LDAPEntry nextMember() throws LDAPException {
		while (conn != null) {
			if (results != null && results.hasMoreElements()) {
				return results.next();
			}
			if (memberDNs != null && memberDNs.hasMoreElements()) {
				try {
					return delegate.getGroupMemberEntry(conn, (String) memberDNs.nextElement());
				} catch (LDAPException le) {
					if (le.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
						throw le;
					}
				}
			} else if (memberURLs != null && memberURLs.hasMoreElements()) {
				String url = (String) memberURLs.nextElement();
				try {
					LDAPUrl ldapUrl = new LDAPUrl(url);
					results = delegate.getUsersInFilter(conn, ldapUrl.getDN(), ldapUrl.getFilter(), ldapUrl.getScope());
				} catch (MalformedURLException e) {
					if (log != null && log.isDebugEnabled()) {
						log.debug("Skipping invalid member URL " + url);
					}
				}
			} else if (!childGroupsDone) {
				childGroupsDone = true;
				results = delegate.getAllGroups(conn, groupDN, LDAPConnection.SCOPE_ONE);
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * A user's name, or else a group's static or dynamic name.
	 */
	private String getMemberName(LDAPEntry entry) {
		String name = getStringAttr(entry, delegate.getUserNameAttribute());
		if (name == null) {
			name = getStringAttr(entry, delegate.getStaticGroupNameAttribute());
		}
		if (name == null && delegate.getDynamicGroupNameAttribute() != null) {
			name = getStringAttr(entry, delegate.getDynamicGroupNameAttribute());
		}
		return name;
	}

	public String getCurrentName() throws LDAPException {
		return currName;
	}

	protected String getStaticGroupMemberDNAttribute() {
		return delegate.getStaticMemberDNAttribute();
	}

	protected String getDynamicMemberURLAttribute() {
		return delegate.getDynamicMemberURLAttribute();
	}

	protected boolean getHierarchyGroupMemberships() {
		return delegate.getHierarchyGroupMemberships();
	}

	/**
	 * The values of the attribute, or null when the attribute is not configured or absent.
	 */
	static Enumeration getValues(LDAPEntry entry, String attrName) {
		if (attrName == null) {
			return null;
		}
		LDAPAttribute attr = entry.getAttribute(attrName);
		return attr == null ? null : attr.getStringValues();
	}

	/**
	 * A case-insensitive pattern where '*' matches any text; null matches every name.
	 */
	static Pattern wildcardPattern(String wildcard) {
		if (wildcard == null) {
			wildcard = "*";
		}
		return Pattern.compile(Pattern.quote(wildcard).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
	}
}
