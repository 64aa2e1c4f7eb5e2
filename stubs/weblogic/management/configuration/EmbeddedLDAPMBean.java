// Stand-in for the host's configuration of its embedded LDAP store (built by ProviderConfig): the
// credential of its administrator cn=Admin and the client cache settings (size in KB, TTL in seconds).
package weblogic.management.configuration;

public interface EmbeddedLDAPMBean {
	String getCredential();

	boolean isCacheEnabled();

	int getCacheSize();

	int getCacheTTL();
}
