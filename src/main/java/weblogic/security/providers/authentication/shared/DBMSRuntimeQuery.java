package weblogic.security.providers.authentication.shared;

import com.bea.common.security.SecurityLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Runs the configured SQL statements on one connection. Each statement takes the user or group
 * name as its single parameter and returns one column.
 */
public class DBMSRuntimeQuery {
	private Connection connection = null;
	private String passwordQuery = null;
	private String userExistsQuery = null;
	private String memberGroupsQuery = null;

	DBMSRuntimeQuery(Connection connection, String passwordQuery, String userExistsQuery, String memberGroupsQuery) {
		this.connection = connection;
		this.passwordQuery = passwordQuery;
		this.userExistsQuery = userExistsQuery;
		this.memberGroupsQuery = memberGroupsQuery;
	}

	/** The first column of every row the statement returns for the name. */
	private String[] execute(String sql, String name) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		try {
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			Vector rows = new Vector();
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
			return (String[]) rows.toArray(new String[rows.size()]);
		} finally {
			stmt.close();
		}
	}

	public boolean executeUserExists(String user) throws SQLException, NotUniqueException {
		String[] rows = execute(userExistsQuery, user);
		if (rows.length > 1) throw new NotUniqueException(SecurityLogger.getDBMSUserNotUnique(user));
		return rows.length == 1;
	}

	/**
	 * The stored password of the user, or null when there is no such user.
	 */
	public String executeUserPassword(String user) throws SQLException, NotUniqueException, UnknownPasswordTypeException {
		String[] rows = execute(passwordQuery, user);
		if (rows.length > 1) throw new NotUniqueException(SecurityLogger.getDBMSUserNotUnique(user));
		if (rows.length == 0 || rows[0] == null) return null;
		DBMSAuthenticatorDelegate.getPasswordAlgorithm(rows[0]);
		return rows[0];
	}

	/** The groups the user or group is a direct member of. */
	public String[] executeMemberGroups(String name) throws SQLException {
		return execute(memberGroupsQuery, name);
	}

	/** The member-groups statement returns direct memberships only. */
	public boolean handlesRecursionInternally() {
		return false;
	}
}
