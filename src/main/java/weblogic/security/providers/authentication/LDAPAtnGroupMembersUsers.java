package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;

/**
 * Collects the names of the users of one group matching a wildcard: its user members, the users of
 * its member groups at any depth and the users found by member URLs, each name once. It uses the
 * caller's connection and leaves it open.
 */
class LDAPAtnGroupMembersUsers {

	private final LDAPConnection conn;
	private final LDAPAtnDelegate delegate;
	private final LDAPSearchResults groupSearch;
	private final Pattern pattern;
	private final LoggerSpi log;
	private final int maximumToReturn;
	private final String groupName;

	LDAPAtnGroupMembersUsers(LDAPConnection conn, LDAPAtnDelegate delegate, LDAPSearchResults groupSearch,
			String userNameWildcard, LoggerSpi log, int maximumToReturn, String groupName) {
		this.conn = conn;
		this.delegate = delegate;
		this.groupSearch = groupSearch;
		this.pattern = LDAPAtnGroupMembersNameList.wildcardPattern(userNameWildcard);
		this.log = log;
		this.maximumToReturn = maximumToReturn;
		this.groupName = groupName;
	}

	/**
	 * At most maximumToReturn names; 0 means all of them.
	 */
	String[] getUsers() throws LDAPException {
		Set<String> users = new LinkedHashSet<String>();
		addUsers(groupSearch.next(), users, new HashSet<String>());
		if (log != null && log.isDebugEnabled()) {
			log.debug("Users of group " + groupName + ": " + users);
		}
		return users.toArray(new String[users.size()]);
	}

	/**
	 * A member entry that has a member attribute is a group and is searched in turn, once.
	 */
	private void addUsers(LDAPEntry group, Set<String> users, Set<String> seenGroups) throws LDAPException {
		if (!seenGroups.add(group.getDN().toLowerCase())) {
			return;
		}
		Enumeration memberDNs = LDAPAtnGroupMembersNameList.getValues(group, delegate.getStaticMemberDNAttribute());
		while (memberDNs != null && memberDNs.hasMoreElements() && !isFull(users)) {
			String memberDN = (String) memberDNs.nextElement();
			try {
				LDAPEntry member = delegate.getGroupWithMemberAttrs(conn, memberDN);
				if (member.getAttributeSet().size() > 0) {
					addUsers(member, users, seenGroups);
				} else {
					addUser(delegate.getGroupMemberEntry(conn, memberDN), users);
				}
			} catch (LDAPException le) {
				if (le.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
					throw le;
				}
			}
		}
		Enumeration memberURLs = LDAPAtnGroupMembersNameList.getValues(group, delegate.getDynamicMemberURLAttribute());
		while (memberURLs != null && memberURLs.hasMoreElements() && !isFull(users)) {
			try {
				LDAPUrl url = new LDAPUrl((String) memberURLs.nextElement());
				LDAPSearchResults search = delegate.getUsersInFilter(conn, url.getDN(), url.getFilter(), url.getScope());
				while (search.hasMoreElements() && !isFull(users)) {
					addUser(search.next(), users);
				}
			} catch (MalformedURLException e) {
				// not a usable member URL
			}
		}
	}

	private void addUser(LDAPEntry entry, Set<String> users) {
		String name = delegate.getStringAttr(entry, delegate.getUserNameAttribute());
		if (name != null && pattern.matcher(name).matches()) {
			users.add(name);
		}
	}

	private boolean isFull(Set<String> users) {
		return maximumToReturn != 0 && users.size() >= maximumToReturn;
	}
}
