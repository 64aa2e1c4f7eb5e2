// Stand-in for the host's platform access: gives an LDAP connection to the host's own (embedded) LDAP
// store, whose address the host sets with setLocalLDAPServer; connect ignores the host and port given.
package com.bea.common.security.utils;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

public class CSSPlatformProxy {
	private static final CSSPlatformProxy INSTANCE = new CSSPlatformProxy();
	private volatile String localHost;
	private volatile int localPort;

	public static CSSPlatformProxy getInstance() {
		return INSTANCE;
	}

	public void setLocalLDAPServer(String host, int port) {
		this.localHost = host;
		this.localPort = port;
	}

	public LDAPConnection getLDAPConnection() {
		return new LDAPConnection() {
			public void connect(String host, int port) throws LDAPException {
				super.connect(localHost, localPort);
			}
		};
	}
}
