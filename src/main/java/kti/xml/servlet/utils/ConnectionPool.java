package kti.xml.servlet.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

/****************************************************************
 * ConnectionPool.java
 *
 * Keeps released database connections, one list for each URL,
 * and hands them out again before new ones are opened.
 *
 * ****************************************************************/

public class ConnectionPool {

	//Released connections by URL
	Hashtable freeConnections = new Hashtable();

	//The URL of each connection handed out; a closed connection that is
	//not released again is forgotten
	WeakHashMap connectionURLs = new WeakHashMap();

	public synchronized Connection getConnection(String url,
			String driverClassName, Properties login)
			throws ClassNotFoundException, SQLException {
		Vector free = (Vector) freeConnections.get(url);

		if ((free != null) && !free.isEmpty()) {
			return (Connection) free.remove(free.size() - 1);
		}
		Class.forName(driverClassName);

		Connection con = DriverManager.getConnection(url, login);

		connectionURLs.put(con, url);
		return con;
	}

	public synchronized void releaseConnection(Connection con) {
		String url = (String) connectionURLs.get(con);

		Vector free = (Vector) freeConnections.get(url);

		if (free == null) {
			free = new Vector();
			freeConnections.put(url, free);
		}
		free.addElement(con);
	}
}
