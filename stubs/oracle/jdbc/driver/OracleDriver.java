/****************************************************************
 * OracleDriver.java
 *
 * Stand-in for the Oracle thin JDBC driver: no Oracle server
 * runs here.  It takes jdbc:oracle:thin:user/password@host:port:sid
 * and opens the embedded H2 database in the file named by the
 * SID under the working directory, in H2's Oracle mode, as that
 * user with that password.  Host and port are not used.
 *
 * ****************************************************************/

package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	static final String PREFIX = "jdbc:oracle:thin:";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String thin = url.substring(PREFIX.length());
		int at = thin.indexOf('@');
		int slash = thin.indexOf('/');
		String[] hostPortSid = thin.substring(at + 1).split(":", 3);

		if ((at < 0) || (slash < 0) || (slash > at) || (hostPortSid.length < 3)) {
			throw new SQLException("Expected user/password@host:port:sid, not " + thin);
		}
		Properties login = new Properties();
		login.setProperty("user", thin.substring(0, slash));
		login.setProperty("password", thin.substring(slash + 1, at));

		return new org.h2.Driver().connect(
				"jdbc:h2:./" + hostPortSid[2] + ";MODE=Oracle", login);
	}

	public boolean acceptsURL(String url) {
		return (url != null) && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
