package weblogic.security.providers.authentication;

/**
 * Configuration of the LDAP authenticator for Oracle Internet Directory.
 */
public interface OracleInternetDirectoryAuthenticatorMBean extends LDAPAuthenticatorMBean {
}
