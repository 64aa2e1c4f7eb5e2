// Stand-in for the host's security message catalog: getX returns the message naming its arguments,
// logX writes it to the given logger, XLoggable returns it as a loggable message.
package com.bea.common.security;

import com.bea.common.logger.internal.CatalogMessage;
import com.bea.common.logger.spi.LoggableMessageSpi;
import com.bea.common.logger.spi.LoggerSpi;

public class SecurityLogger {
	/**
	 * Builds English text with the arguments appended after a colon, where the host's catalog
	 * gives its localized message text.
	 */
	private static String m(String text, Object... args) {
		return CatalogMessage.text(text, args);
	}

	private static LoggableMessageSpi l(String text, Object... args) {
		return new CatalogMessage(text, args);
	}

	public static String getNoCallbackHdlrSpecified() { return m("No callback handler specified"); }
	public static String getUsernameNotSupplied() { return m("Username not supplied"); }
	public static String getPasswordNotSupplied() { return m("Password not supplied"); }
	public static String getUserDoesNotExist(String user) { return m("User does not exist", user); }
	public static String getUserDenied(String user) { return m("User denied", user); }
	public static String getAuthFailedExc(String a, String b) { return m("Authentication of user failed with exception", a, b); }
	public static String getAuthFailedGroupsExc(String a, String b) { return m("Reading the groups of user failed with exception", a, b); }
	public static String getAuthFailedLDAP(String a, String b) { return m("Authentication of user failed with LDAP error", a, b); }
	public static String getAuthFailedNotFnd(String a, String b) { return m("Authentication of user failed, not found", a, b); }
	public static String getCaughtUnexpectedExc() { return m("Caught an unexpected LDAP exception"); }
	public static String getCouldNotGetConnection() { return m("Could not get a connection to the LDAP server"); }
	public static String getCursorIsNull() { return m("The cursor is null"); }
	public static String getCursorNotFound(String a) { return m("Cursor not found", a); }
	public static String getErrorAddingGroup(String a) { return m("Error adding group", a); }
	public static String getErrorAddingMemberToGroup(String a, String b) { return m("Error adding member to group", a, b); }
	public static String getErrorAddingUser(String a) { return m("Error adding user", a); }
	public static String getErrorChangingPassword(String a) { return m("Error changing the password of user", a); }
	public static String getErrorDestroyingProvider() { return m("Error destroying the provider's users and groups"); }
	public static String getErrorListingGroupMembers(String a) { return m("Error listing the members of group", a); }
	public static String getErrorListingGroups(String a) { return m("Error listing groups matching", a); }
	public static String getErrorListingMemberGroups(String a) { return m("Error listing the groups of member", a); }
	public static String getErrorListingUsers(String a) { return m("Error listing users matching", a); }
	public static String getErrorRemovingGroup(String a) { return m("Error removing group", a); }
	public static String getErrorRemovingGroupInvCursor(String a) { return m("Error removing group, invalid cursor", a); }
	public static String getErrorRemovingMemberFromGroup(String a, String b) { return m("Error removing member from group", a, b); }
	public static String getErrorRemovingUser(String a) { return m("Error removing user", a); }
	public static String getErrorSettingDesc(String a) { return m("Error setting the description of", a); }
	public static String getGroupAlreadyExists(String a) { return m("Group already exists", a); }
	public static String getGroupAlreadyExistsUser(String a) { return m("A group already has the name of user", a); }
	public static String getGroupCanNotBeNull() { return m("The group can not be null"); }
	public static String getGroupCanNotBeSameAsMember() { return m("The group can not be the same as the member"); }
	public static String getGroupNameCanNotBeNull() { return m("The group name can not be null"); }
	public static String getGroupNotFound(String a) { return m("Group not found", a); }
	public static String getHaveCurrentError(String a) { return m("Error reading the current entry of cursor", a); }
	public static String getInvSearchScope(String a, String b) { return m("Invalid search scope (kind, scope)", a, b); }
	public static String getInvalidGroupName(String a, String b) { return m("Invalid group name (name, character)", a, b); }
	public static String getInvalidPasswordForUser(String a) { return m("Invalid password for user", a); }
	public static String getInvalidUserName(String a, String b) { return m("Invalid user name (name, character)", a, b); }
	public static String getMaxCanNotBeLessThanZero() { return m("The maximum to return can not be less than zero"); }
	public static String getMemberCanNotBeGroup() { return m("The member can not be the group"); }
	public static String getMemberCanNotBeNull() { return m("The member can not be null"); }
	public static String getMemberCanNotBeParent() { return m("The member can not be the parent group"); }
	public static String getMemberNotFound(String a) { return m("Member not found", a); }
	public static String getNameCanNotBeNull() { return m("The name can not be null"); }
	public static String getNoCircularGroupMembership(String a, String b) { return m("Circular group membership not allowed (member, group)", a, b); }
	public static String getNoDelegateSpecified() { return m("No delegate specified"); }
	public static String getParentGroupCanNotBeNull() { return m("The parent group can not be null"); }
	public static String getPasswordCanNotBeNull() { return m("The password can not be null"); }
	public static String getPasswordMinLength(String a) { return m("The password is shorter than the minimum length", a); }
	public static String getUserAlreadyExists(String a) { return m("User already exists", a); }
	public static String getUserAlreadyExistsGroup(String a) { return m("A user already has the name of group", a); }
	public static String getUserAttributeNameCanNotBeNull() { return m("The user attribute name can not be null"); }
	public static String getUserAttributeNameNotSupported() { return m("The user attribute name is not supported"); }
	public static String getUserCanNotBeNull() { return m("The user can not be null"); }
	public static String getUserNameCanNotBeNull() { return m("The user name can not be null"); }
	public static String getUserNotFound(String a) { return m("User not found", a); }
	public static String getUserOrGroupNotFound(String a) { return m("User or group not found", a); }
	public static String getWildcardCanNotBeNull() { return m("The wildcard can not be null"); }
	public static LoggableMessageSpi getNullObjectReturnedLoggable(String a, String b) { return l("Null returned (object, value)", a, b); }
	public static void logDuplicateMembershipDetected(LoggerSpi log, String a, String b) { log.warn(m("Duplicate group membership detected (member, group)", a, b)); }
	public static void logTokenGroupsAttributeNotAccessable(LoggerSpi log, String a, String b) { log.warn(m("The tokenGroups attribute can not be read (user DN, principal)", a, b)); }

	public static String getAppVersionCreateCredMapError(String appId) { return m("Could not copy the credential mappings to the application version", appId); }
	public static String getCredMapRemovalError() { return m("Could not remove the credential mappings of the application"); }
	public static void logDefaultCredentialMapperGetCredentialsFailure(LoggerSpi logger, String requestor, String initiator, String resourceId, Exception e) {
		logger.error(m("Default credential mapper could not get the credentials (requestor, initiator, resource, cause)", requestor, initiator, resourceId, e));
	}
	public static LoggableMessageSpi getPKIKeystoreLocationNullOrEmptyLoggable() { return l("PKI credential mapper: the keystore location is null or empty"); }
	public static LoggableMessageSpi logPKIProviderKeyStoreDoesntExistLoggable(String location) { return l("PKI credential mapper: the keystore does not exist", location); }
	public static LoggableMessageSpi getPKIKeystorePasswordNotCorrectLoggable() { return l(getPKIKeystorePasswordNotCorrect()); }
	public static String getPKIKeystorePasswordNotCorrect() { return m("PKI credential mapper: the keystore pass phrase is not correct"); }
	public static LoggableMessageSpi getLocationNullOrEmptyLoggable() { return l(getLocationNullOrEmpty()); }
	public static String getLocationNullOrEmpty() { return m("The keystore location is null or empty"); }
	public static LoggableMessageSpi getWrongKeyStoreConfigurationLoggable(String location) { return l(getWrongKeyStoreConfiguration(location)); }
	public static String getWrongKeyStoreConfiguration(String location) { return m("Wrong keystore configuration, no keystore file at", location); }
	public static LoggableMessageSpi getKeyStoreConfigurationIncorrectLoggable(String location, String type, String provider) { return l(getKeyStoreConfigurationIncorrect(location, type, provider)); }
	public static String getKeyStoreConfigurationIncorrect(String location, String type, String provider) { return m("The keystore could not be opened (location, type, provider)", location, type, provider); }
	public static String getKSAliasNotPresent(String alias) { return m("The keystore alias is not present", alias); }
	public static String getKeyPairNotRetrieved(String alias) { return m("The key pair could not be retrieved for the keystore alias", alias); }
	public static String getKSAliasNotCerEntry(String alias) { return m("The keystore alias is not a certificate entry", alias); }
	public static String getPKICredMapperInitFailed(String cause) { return m("PKI credential mapper management could not initialize", cause); }
	public static void logFailedToReadCredentialResource(LoggerSpi logger, String resId, String initiator, boolean isUser, String action, String credType) {
		logger.error(getFailedToReadCredentialResource(resId, initiator, isUser, action, credType));
	}
	public static LoggableMessageSpi logFailedToReadCredentialResourceLoggable(String resId, String initiator, boolean isUser, String action, String credType) {
		return l(getFailedToReadCredentialResource(resId, initiator, isUser, action, credType));
	}
	private static String getFailedToReadCredentialResource(String resId, String initiator, boolean isUser, String action, String credType) {
		return m("Failed to read the credential mapping (resource, initiator, is user, action, type)", resId, initiator, isUser, action, credType);
	}
	public static String getValueNotFoundResource(String resId, String initiator, boolean isUser, String action, String credType) {
		return m("No credential mapping (resource, initiator, is user, action, type)", resId, initiator, isUser, action, credType);
	}
	public static String getReqParamNotSuppliedPKIMappingManagementOps() { return m("A resource and an initiator name are required"); }
	public static String getSetKeyPairMap() { return m("Could not set the key pair mapping"); }
	public static String getSetPublicCertMap() { return m("Could not set the certificate mapping"); }
	public static String getNoSuchCredListCursorAvail() { return m("No such credential mapping cursor"); }
	public static String getNoSuchResourceMapsCursorRemoteUser() { return m("No such resource mapping cursor"); }
	public static String getInvalidConstraints() { return m("Import takes no constraints"); }
	public static String getInvalidFormat(String format) { return m("Unsupported import/export format", format); }
	public static String getDBMSLoginModuleNotInitialized() { return m("DBMS login module not initialized"); }
	public static String getDBMSConnectionPoolNotUsable() { return m("DBMS connection pool not usable"); }
	public static String getDBMSConnectionNotAvailableFromPool() { return m("No DBMS connection available from the pool"); }
	public static String getDBMSConnectionNotUsable() { return m("DBMS connection not usable"); }
	public static String getDBMSLoginModuleException() { return m("DBMS login module exception"); }
	public static String getDBMSAuthenticationFailed(String user) { return m("DBMS authentication failed", user); }
	public static String getDBMSUnableToQueryInformation(String what) { return m("Unable to query DBMS information", what); }
	public static String getDBMSExceptionFormattingGroups() { return m("Exception formatting DBMS groups"); }
	public static String getDBMSUserNotUnique(String user) { return m("DBMS user not unique", user); }
	public static String getDBMSSQLException(String what) { return m("SQL exception reading DBMS information", what); }
	public static String getDBMSUnexpectedAuthenticationException() { return m("Unexpected DBMS authentication exception"); }
	public static String getDBMSExceptionFormattingUser() { return m("Exception formatting DBMS user"); }
	public static String getDefAuthImplConstrFailed(String a) { return m("The LDAP authenticator management object could not be built", a); }
	public static String getValidationOldPasswordFailed() { return m("The old password is not valid"); }
	public static String getUnableToGetDigest(String user) { return m("Unable to get the password digest of user", user); }
	public static void logStackTrace(LoggerSpi log, Throwable t) { log.error(m("Stack trace", t), t); }
	public static String getDefAtnConstructorFailed(String error) { return m("Default authenticator management could not start", error); }
	public static String getValidationOldPwFailed() { return m("The old password is not the user's password"); }
	public static String getNoCertificatesinDLAPDirectory() { return m("No certificate found in the LDAP directory entry"); }
	public static String getNoMatchingCertificatesinDLAPDirectory() { return m("No matching certificate found in the LDAP directory entry"); }
	public static String getNoLDAPConnection() { return m("No connection to the LDAP server"); }
}
