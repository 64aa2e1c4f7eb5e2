package weblogic.security.providers.authentication.shared;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;

import java.sql.Connection;
import java.sql.SQLException;

import weblogic.security.providers.utils.DataSourceManager;

/**
 * Connections from the named data source: a checked-out connection is closed again at check-in,
 * which hands it back to the data source.
 */
public class DBMSDatabaseConnectionPool {
	private LoggerSpi log = null;
	private DataSourceManager dataSource = null;
	private String passwordQuery = null;
	private String userExistsQuery = null;
	private String memberGroupsQuery = null;

	public DBMSDatabaseConnectionPool(LoggerSpi log, String dataSourceName, String passwordQuery, String userExistsQuery, String memberGroupsQuery) {
		this.log = log;
		this.passwordQuery = passwordQuery;
		this.userExistsQuery = userExistsQuery;
		this.memberGroupsQuery = memberGroupsQuery;
		try {
			dataSource = new DataSourceManager(dataSourceName);
		} catch (Exception e) {
			// the pool stays uninitialized
			log.error(SecurityLogger.getDBMSConnectionPoolNotUsable(), e);
		}
	}

	public boolean isInitialized() {
		return dataSource != null;
	}

	/** A connection, or null when the data source has none. */
	public DBMSDatabaseConnection checkoutConnection() throws SQLException {
		Connection conn = dataSource.getConnection();
		if (conn == null) return null;
		return new DBMSDatabaseConnection(conn, passwordQuery, userExistsQuery, memberGroupsQuery);
	}

	public void checkinConnection(DBMSDatabaseConnection dbConn) {
		if (dbConn == null) return;
		try {
			dbConn.close();
		} catch (SQLException e) {
			if (log.isDebugEnabled()) log.debug("closing connection failed", e);
		}
	}
}
