package weblogic.security.providers.authentication;

/**
 * Unchecked failure of the LDAP X.509 identity lookup, wrapping the exception that caused it.
 */
public class LDAPIdnAstnDelegateException extends RuntimeException {

	public LDAPIdnAstnDelegateException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
