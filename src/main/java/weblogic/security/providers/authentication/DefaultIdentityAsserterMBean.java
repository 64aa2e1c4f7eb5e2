/*
 * Read-only settings of the default identity asserter, added to the common provider settings;
 * every member is a getter, so callers only read values through it.
 */
package weblogic.security.providers.authentication;

import weblogic.management.security.ProviderMBean;

/**
 * Configuration of the default identity asserter.
 */
public interface DefaultIdentityAsserterMBean extends ProviderMBean {
	String[] getActiveTypes();

	String[] getTrustedClientPrincipals();

	boolean isUseDefaultUserNameMapper();

	String getDefaultUserNameMapperAttributeType();

	String getDefaultUserNameMapperAttributeDelimiter();

	String getUserNameMapperClassName();

	int getDigestExpirationTimePeriod();

	boolean isDigestReplayDetectionEnabled();

	String getDigestDataSourceName();
}
