// Stand-in for the host's password validation service: checks a password against the host's rules.
package com.bea.common.security.service;

public interface PasswordValidationService {
	void validate(String user, String password) throws ValidationFailedException;
}
