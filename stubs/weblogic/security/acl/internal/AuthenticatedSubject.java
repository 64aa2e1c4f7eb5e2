// Stand-in for the host's authenticated identity; PrivilegedActions hands out its kernel identity.
package weblogic.security.acl.internal;

public class AuthenticatedSubject {
}
