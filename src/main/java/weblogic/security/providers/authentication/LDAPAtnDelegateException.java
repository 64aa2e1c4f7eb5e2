package weblogic.security.providers.authentication;

/**
 * Unchecked failure of the LDAP delegate; getNested() gives the exception it wraps, unchanged.
 */
public class LDAPAtnDelegateException extends RuntimeException {

	private final Throwable nested;

	public LDAPAtnDelegateException(String msg) {
		this(msg, null);
	}

	public LDAPAtnDelegateException(String msg, Throwable nested) {
		super(msg, nested);
		this.nested = nested;
	}

	public Throwable getNested() {
		return nested;
	}
}
