// Stand-in for the host's lookup of the SSL socket factory used for LDAP over SSL.
package com.bea.common.security.service;

import javax.net.ssl.SSLSocketFactory;

public interface LDAPSSLSocketFactoryLookupService {
	SSLSocketFactory getSSLSocketFactory();
}
