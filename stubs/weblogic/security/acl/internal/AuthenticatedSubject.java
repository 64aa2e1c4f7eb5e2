// Stand-in for the host's authenticated identity; PrivilegedActions hands out its kernel identity.
package weblogic.security.acl.internal;

public class AuthenticatedSubject {
	private final java.util.Set<java.security.Principal> principals = new java.util.HashSet<java.security.Principal>();

	/** The subject's principals: a user principal names the user the subject stands for. */
	public java.util.Set<java.security.Principal> getPrincipals() {
		return principals;
	}
}
