package weblogic.security.providers.authentication.shared;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection checked out of the pool, with the queries that run on it.
 */
public class DBMSDatabaseConnection {
	private Connection connection = null;
	private DBMSRuntimeQuery query = null;

	DBMSDatabaseConnection(Connection connection, String passwordQuery, String userExistsQuery, String memberGroupsQuery) {
		this.connection = connection;
		this.query = new DBMSRuntimeQuery(connection, passwordQuery, userExistsQuery, memberGroupsQuery);
	}

	public boolean isInitialized() {
		return connection != null;
	}

	public DBMSRuntimeQuery getRuntimeQuery() {
		return query;
	}

	void close() throws SQLException {
		connection.close();
	}
}
