// Stand-in for the host's subject helpers: the user name of an authenticated subject.
package weblogic.security;

import java.security.Principal;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.spi.WLSUser;

public class SubjectUtils {
	/** The name of the subject's user principal, or null when it has none. */
	public static String getUsername(AuthenticatedSubject subject) {
		for (Principal principal : subject.getPrincipals()) {
			if (principal instanceof WLSUser) return principal.getName();
		}
		return null;
	}
}
