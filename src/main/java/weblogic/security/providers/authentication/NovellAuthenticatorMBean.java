package weblogic.security.providers.authentication;

/**
 * Configuration of the LDAP authenticator for Novell eDirectory.
 */
public interface NovellAuthenticatorMBean extends LDAPAuthenticatorMBean {
}
