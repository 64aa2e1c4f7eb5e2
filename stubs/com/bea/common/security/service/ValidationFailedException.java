// Stand-in for the host's password validation failure.
package com.bea.common.security.service;

public class ValidationFailedException extends Exception {
	public ValidationFailedException(String msg) {
		super(msg);
	}
}
