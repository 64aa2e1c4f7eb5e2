// Stand-in for the host's account delegate interface: the account operations the host reaches
// through the delegate a provider registers.
package weblogic.security.utils;

import java.util.List;
import java.util.Properties;

import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.spi.WLSGroup;

public interface LdapAccountDelegate {
	/** Who registered the delegate. */
	enum AtnDelegateCaller { Authenticator, MBean, Assertor }

	/** The kind of a named entry. */
	enum Id { User, Group, Account }

	interface EntryHolder {
		String getName();

		String getDN();

		String getGuid();

		String getStoreName();
	}

	void setGlobalConfigProperties(Properties props);

	void setAccountConfigProperties(String accountName, Properties props);

	Properties getAccountConfigProperties(String accountName);

	boolean isWritableLdap();

	String getAccount(String accountName) throws InvalidParameterException;

	void changePassword(String username, char[] oldpassword, char[] newpassword)
			throws NotFoundException, InvalidParameterException;

	String getUser(String username) throws InvalidParameterException;

	List<String> getUserGroups(String username) throws NotFoundException, InvalidParameterException;

	void createAccount(String accountName, String description) throws AlreadyExistsException, InvalidParameterException;

	void createUser(String name, char[] password, String[] groups) throws AlreadyExistsException, InvalidParameterException;

	void addUserToGroups(String user, String[] groups) throws NotFoundException, InvalidParameterException;

	void addUsertoAccounts(String userName, String[] accounts) throws NotFoundException, InvalidParameterException;

	void deleteAccount(String accountName) throws NotFoundException, InvalidParameterException;

	void deleteUserFromAccounts(String userName, String[] accounts) throws NotFoundException, InvalidParameterException;

	void deleteUser(String user) throws NotFoundException, InvalidParameterException;

	String listAccounts(String accountNameWildcard, int maximumToReturn) throws NotFoundException, InvalidParameterException;

	String listAccountUsers(String accountName, String userNameWildcard, int maximumToReturn)
			throws NotFoundException, InvalidParameterException;

	void createGroup(String group) throws AlreadyExistsException, InvalidParameterException;

	void deleteGroup(String group) throws NotFoundException, InvalidParameterException;

	void deleteGroupMembers(String group, String[] users) throws NotFoundException, InvalidParameterException;

	String getGroup(String groupname) throws InvalidParameterException;

	String getUserList(String userNameWildcard, int maximumToReturn) throws InvalidParameterException;

	String getGroupList(String groupNameWildcard, int maximumToReturn) throws InvalidParameterException;

	String getGroupMembers(String groupname, String userOrGroupNameWildcard, int maximumToReturn)
			throws NotFoundException, InvalidParameterException;

	String getStoreName();

	EntryHolder getEntry(String name, Id type) throws InvalidParameterException;

	void cleanupRegister();

	List<WLSGroup> getUserAccountList(String username) throws NotFoundException, InvalidParameterException;

	boolean isUserinAccount(String user, String account) throws NotFoundException, InvalidParameterException;

	List<WLSGroup> getGroupAccountList(String groupname) throws NotFoundException, InvalidParameterException;

	String listMemberAccounts(String guName, Id ug) throws NotFoundException, InvalidParameterException;

	String getCurrentNameOfCursor(String cursor) throws InvalidCursorException;

	boolean hasNext(String cursor) throws InvalidCursorException;

	void advanceCursor(String cursor) throws InvalidCursorException;

	void closeCursor(String cursor) throws InvalidCursorException;

	void resetUserPassword(String userName, char[] newpassword) throws NotFoundException, InvalidParameterException;
}
