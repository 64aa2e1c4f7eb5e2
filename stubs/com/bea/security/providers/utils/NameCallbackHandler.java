// Stand-in for the host's name callback handler: answers a login module's name callbacks with the
// asserted user name; any other callback is unsupported.
package com.bea.security.providers.utils;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class NameCallbackHandler implements CallbackHandler {
	private final String userName;

	public NameCallbackHandler(String userName) {
		this.userName = userName;
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof NameCallback)) throw new UnsupportedCallbackException(callback);
			((NameCallback) callback).setName(userName);
		}
	}
}
