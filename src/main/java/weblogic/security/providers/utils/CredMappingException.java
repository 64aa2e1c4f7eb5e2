package weblogic.security.providers.utils;

/**
 * A credential mapping that exists but cannot give its credential.
 */
public class CredMappingException extends Exception {
	public CredMappingException(String msg) {
		super(msg);
	}
}
