package weblogic.security.providers.authentication;

import javax.security.auth.login.LoginException;

/**
 * Login failure because the authentication server could not be reached, as opposed to bad
 * credentials.
 */
public class LoginServerUnavailableException extends LoginException {
	public LoginServerUnavailableException(String msg) {
		super(msg);
	}
}
