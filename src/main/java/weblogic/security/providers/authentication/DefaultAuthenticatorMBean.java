package weblogic.security.providers.authentication;

import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;

/**
 * Configuration of the default authenticator, which keeps its users and groups in the host's
 * embedded LDAP store.
 */
public interface DefaultAuthenticatorMBean
		extends ProviderMBean, GroupMembershipHierarchyCacheMBean, LoginExceptionPropagatorMBean {
	String getControlFlag();

	boolean isPasswordDigestEnabled();

	int getMinimumPasswordLength();

	String getGroupMembershipSearching();

	int getMaxGroupMembershipSearchLevel();

	boolean getUseRetrievedUserNameAsPrincipal();

	boolean isKeepAliveEnabled();

	String[] getSupportedImportFormats();

	String[] getSupportedExportFormats();
}
