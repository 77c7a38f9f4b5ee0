import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kti.xml.servlet.cache.ServletCache;
import kti.xml.servlet.utils.ConnectionPool;

import netscape.server.applet.URIUtil;

import oracle.jdbc.driver.OracleDriver;

/****************************************************************
 * getdata.java
 *
 * This servlet sends binary information from the database to
 * the client.  The path information holds the connection name,
 * the table name, the selected column, the where clause, the
 * content type (two parts) and one more value that is only used
 * for the cache key.  An optional second query may follow, whose
 * result is only stored in the cache.
 *
 * ****************************************************************/

public class getdata extends HttpServlet {
	//Create all variables and objects for the servlet

	static boolean no_users_file = false;
	static boolean no_table_file = false;

	static Hashtable DBConnections = new Hashtable();
	static Hashtable NATables = new Hashtable();

	Driver driver = new OracleDriver();

	static ConnectionPool connectionPool = new ConnectionPool();

	//Cache information retrived from the database.  Set timeout
	//to 10 minutes.
	static ServletCache outputCache = new ServletCache(1000 * 60 * 10);

	/***********************************************************************
	 * doGet
	 *
	 * Shows the servlet configuration when no connection is given,
	 * otherwise queries the database for the requested binary value,
	 * writes it to the client and stores it in the cache.
	 *
	 **********************************************************************/
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Properties dbLogin = new Properties();

		//Set outputstream for response
		ServletOutputStream out = response.getOutputStream();

		//Get pathinformation
		String pathInformation = request.getPathInfo();

		//Get table values from path information
		String tableName;
		String connectionName;
		StringTokenizer pathTokenized = null;

		//Extract connection to database
		if ((pathInformation == null) || (pathInformation.trim().equals("/"))) {
			connectionName = "about";
		} else {
			pathTokenized = new StringTokenizer(pathInformation, "/", false);

			connectionName = URIUtil.urlUnescape(pathTokenized.nextToken());
		}
		if (connectionName.equals("about")) {
			response.setContentType("text/html");

			out.println("<h2>DATABASE CONNECTIONS:</h2>");

			Enumeration connections = DBConnections.keys();

			while (connections.hasMoreElements()) {
				String curKey = (String) connections.nextElement();

				//The password is not shown
				out
						.println(curKey + " : "
								+ ((String) DBConnections.get(curKey)).replaceFirst("/.*@", "@") + "<BR>");
			}

			out.println("<h2>NON-ACCESSIBLE TABLES</h2>");
			Enumeration tables = NATables.keys();

			while (tables.hasMoreElements()) {
				String curKey = (String) tables.nextElement();

				out.println(curKey + "<BR>");
			}

			out.println("<h2>CACHE TIMEOUT</h2>");
			out.println(outputCache.getMaxTime() + " seconds");

			out.println("<HR>");
			out.println("<i>Servlet: Getdata, version 4.01, 1999/17/11</i>");
			return;
		}

		tableName = URIUtil.urlUnescape(pathTokenized.nextToken());

		String selectedColumn = URIUtil.urlUnescape(pathTokenized.nextToken());

		String whereClause = URIUtil.urlUnescape(pathTokenized.nextToken());

		String mContentType = URIUtil.urlUnescape(pathTokenized.nextToken());

		String sContentType = URIUtil.urlUnescape(pathTokenized.nextToken());

		String cacheKeyValue = URIUtil.urlUnescape(pathTokenized.nextToken());

		//A further token means that a second question follows
		boolean levelTwo = pathTokenized.hasMoreTokens();

		if (no_users_file || no_table_file) {
			//Output error message to client
			response.setContentType("text/plain");

			if (no_users_file) {
				out
						.println("Database user configuration file (wisdom_users.conf) not found!");
			}
			if (no_table_file) {
				out.println("Tables configuration file (wisdom_tables.conf) not found!");
			}
			out.println("Exiting...");
			return;
		}
		Connection con = null;
		Statement stmt = null;

		String statement = "";

		if (NATables.containsKey(tableName)) {
			return;
		}

		if (!DBConnections.containsKey(connectionName)) {
			return;
		}

		String connectionURL = "jdbc:oracle:thin:"
				+ DBConnections.get(connectionName);

		response.setContentType(mContentType + "/" + sContentType);

		statement = "select " + selectedColumn + " from " + tableName
				+ " where " + whereClause;

		/** ******************Cache************************* */
		//Produce a hash key for cache storage
		String questionKey = connectionName + tableName + selectedColumn
				+ whereClause + mContentType + sContentType
				+ cacheKeyValue;

		if (outputCache.containsKey(questionKey) && outputCache.isCacheActive()) {
			out.write((byte[]) outputCache.get(questionKey));

		} else {
			//Get connection and execute statement
			byte[] buffer = new byte[4096];
			int bytes_read = 0;
			int offset = 0;

			ByteArrayOutputStream tempByteArr = new ByteArrayOutputStream();
			try {
				con = connectionPool.getConnection(
						connectionURL, "oracle.jdbc.driver.OracleDriver",
						dbLogin);

				stmt = con.createStatement();

				ResultSet binaryData = stmt.executeQuery(statement);

				binaryData.next();

				InputStream infile = binaryData.getBinaryStream(1);

				while ((bytes_read = infile.read(buffer)) >= 0) {
					out.write(buffer, offset, bytes_read);
					tempByteArr.write(buffer, offset, bytes_read);
				}

				byte[] cachedBytes = tempByteArr.toByteArray();

				outputCache.subPut(questionKey, cachedBytes);

				binaryData.close();

				stmt.close();

				connectionPool.releaseConnection(con);

				//Back in the pool: a failed second question must not close it
				con = null;
			} catch (Exception e) {
				//Errors with the statement execution or the JDBC connection are ignored
				//and the connection is closed, with its statement
				closeConnection(con);
			}

			out.flush();

		}
		//********* Second question ***************************************************

		if (levelTwo) {
			//Extract important information from the path information

			String connectionName2 = URIUtil.urlUnescape(pathTokenized.nextToken());

			String tableName2 = URIUtil.urlUnescape(pathTokenized.nextToken());

			String selectedColumn2 = URIUtil.urlUnescape(pathTokenized.nextToken());

			String whereClause2 = URIUtil.urlUnescape(pathTokenized.nextToken());

			String mContentType2 = URIUtil.urlUnescape(pathTokenized.nextToken());

			String sContentType2 = URIUtil.urlUnescape(pathTokenized.nextToken());

			String cacheKeyValue2 = URIUtil.urlUnescape(pathTokenized.nextToken());

			if (NATables.containsKey(tableName2)) {
				return;
			}

			String questionKey2 = connectionName2 + tableName2 + selectedColumn2
					+ whereClause2 + mContentType2 + sContentType2
					+ cacheKeyValue2;

			String connectionURL2 = "jdbc:oracle:thin:"
					+ DBConnections.get(connectionName2);

			String statement2 = "select " + selectedColumn2 + " from "
					+ tableName2 + " where " + whereClause2;
			if (!outputCache.containsKey(questionKey2)
					|| !outputCache.isCacheActive()) {

				//Get connection and execute statement
				try {
					con = connectionPool.getConnection(
							connectionURL2, "oracle.jdbc.driver.OracleDriver",
							dbLogin);

					stmt = con.createStatement();

					ResultSet binaryData2 = stmt.executeQuery(statement2);

					binaryData2.next();

					byte[] secondBytes = binaryData2.getBytes(1);

					outputCache.subPut(questionKey2, secondBytes);

					binaryData2.close();

					stmt.close();

					connectionPool.releaseConnection(con);
				} catch (Exception e) {
					//Errors with the statement execution or the JDBC connection are ignored
					//and the connection is closed, with its statement
					closeConnection(con);
				}

			}
		}

	}

	/***********************************************************************
	 * closeConnection
	 *
	 * Closes the connection of a question that failed, with the
	 * statement opened on it, instead of returning it to the pool.
	 *
	 **********************************************************************/
	static void closeConnection(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
			//A connection that can't be closed is left
		}
	}

	/** ***********************************************************************
	 * init()
	 *
	 * The init method for the servlet that reads the contents of the
	 * wisdom_users.conf and wisdom_tables.conf files and stores them in
	 * hash tables (DBConnections & NATables).
	 *
	 ********************************************************************** */
	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);

		FileInputStream tableFile = null;

		//Get databse connection configuration file name and
		//table list
		String configPath = this.getInitParameter("configPath");

		if (configPath == null) {
			configPath = "";
		}
		if ((configPath.length() > 0)
				&& (configPath.charAt(configPath.length() - 1) == ',')) {
			configPath = configPath.substring(0, configPath.length() - 1)
					+ "\\";
		}

		no_users_file = false;

		//Read in configuration database connections
		try {
			FileInputStream userFile = new FileInputStream(configPath
					+ "wisdom_users.conf");

			BufferedReader userFileRead = new BufferedReader(
					new InputStreamReader(userFile));

			String dataLine;

			while ((dataLine = userFileRead.readLine()) != null) {
				if (!dataLine.trim().equals("")) {
					StringTokenizer tokens = new StringTokenizer(dataLine, "|",
							false);

					String firstToken = tokens.nextToken();
					String secondToken = tokens.nextToken();
					DBConnections.put(firstToken, secondToken);
				}
			}

			userFileRead.close();
			userFile.close();

		} catch (FileNotFoundException e) {
			no_users_file = true;
		} catch (IOException e) {
			;
		}
		no_table_file = false;
		//Read the non-accessible tables (table file read)
		try {
			tableFile = new FileInputStream(configPath + "wisdom_tables.conf");

			BufferedReader tableFileRead = new BufferedReader(
					new InputStreamReader(tableFile));

			String tableLine;

			while ((tableLine = tableFileRead.readLine()) != null) {
				NATables.put(tableLine, "");
			}

			tableFileRead.close();
			tableFile.close();

		} catch (FileNotFoundException e) {
			no_table_file = true;
		} catch (IOException e) {
			;
		}

	} /*
		 * init
		 */
}
