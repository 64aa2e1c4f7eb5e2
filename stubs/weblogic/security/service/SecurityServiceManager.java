// Stand-in for the host's security service manager: the subject the host runs the current call as
// (set by the host with runAs for the calls it makes on a client's behalf).
package weblogic.security.service;

import java.util.concurrent.Callable;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class SecurityServiceManager {
	private static final ThreadLocal<AuthenticatedSubject> CURRENT = new ThreadLocal<AuthenticatedSubject>();

	/** The subject of the calling thread, or null when the host runs the call as no one. */
	public static AuthenticatedSubject getCurrentSubject(AuthenticatedSubject kernelId) {
		return CURRENT.get();
	}

	/** Runs the action as the subject, then restores the thread's previous subject. */
	public static <T> T runAs(AuthenticatedSubject subject, Callable<T> action) throws Exception {
		AuthenticatedSubject previous = CURRENT.get();
		CURRENT.set(subject);
		try {
			return action.call();
		} finally {
			CURRENT.set(previous);
		}
	}
}
