package weblogic.security.providers.utils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.management.InstanceNotFoundException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Finds a configured data source by its JNDI name and hands out its connections.
 */
public class DataSourceManager {
	private DataSource dataSource = null;

	/**
	 * @throws IllegalArgumentException when the name is empty or names something other than a data source
	 * @throws InstanceNotFoundException when nothing is bound under the name
	 */
	public DataSourceManager(String dataSourceName) throws InstanceNotFoundException {
		if (dataSourceName == null || dataSourceName.length() == 0) {
			throw new IllegalArgumentException("No data source name given");
		}
		Object found = null;
		try {
			InitialContext ctx = new InitialContext();
			try {
				found = ctx.lookup(dataSourceName);
			} finally {
				ctx.close();
			}
		} catch (NamingException ne) {
			InstanceNotFoundException infe = new InstanceNotFoundException(dataSourceName);
			infe.initCause(ne);
			throw infe;
		}
		if (!(found instanceof DataSource)) {
			throw new IllegalArgumentException(dataSourceName + " is not a data source");
		}
		dataSource = (DataSource) found;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}
}
