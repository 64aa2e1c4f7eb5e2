package weblogic.security.providers.authentication;

import weblogic.management.security.ProviderMBean;

/**
 * Configuration of the LDAP X.509 identity lookup: the LDAP server, the search base (certificate
 * mapping) and filter terms, and the attributes holding the certificate and the user name.
 */
public interface LDAPX509IdentityAsserterMBean extends ProviderMBean {
	String getHost();

	int getPort();

	boolean isSSLEnabled();

	String getPrincipal();

	String getCredential();

	boolean isCacheEnabled();

	int getCacheSize();

	int getCacheTTL();

	int getConnectionRetryLimit();

	String getCertificateMapping();

	String[] getUserFilterAttributes();

	String getCertificateAttribute();

	String getUsernameAttribute();
}
