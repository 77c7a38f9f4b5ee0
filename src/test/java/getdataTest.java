/*
 * Tests the getdata servlet end to end: createData writes two conf files and fills two H2
 * databases once, each test gets a new Jetty server, and requests go over HTTP with checks on body
 * bytes and content type. The field type always holds the content type of the latest get, so it is
 * read right after that call. The servers list gathers every started server so stopServers can
 * stop them all. Between requests, sql changes rows through its own JDBC connection, and sessions
 * counts open connections.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kti.xml.servlet.cache.ServletCache;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/****************************************************************
 * getdataTest.java
 *
 * Runs the getdata servlet in an embedded Jetty on a loopback
 * port, with conf files and H2 databases under target/.
 *
 * ****************************************************************/

public class getdataTest {

	/**
	 * ONE equals the bytes of demo's pics rows 1 and 3; TWO equals demo's row 2 and demo2's row 1.
	 */
	static final byte[] ONE = { 0, 1, (byte) 0xFF };
	static final byte[] TWO = { (byte) 0xDE, (byte) 0xAD };

	List servers = new ArrayList();
	String base;
	String type;

	@BeforeClass
	public static void createData() throws Exception {
		new File("target/conf").mkdirs();
		// Each line is name|user/password@host:port:sid; through the OracleDriver class the SID
		// names the same H2 file that sql opens, so servlet and test share the data.
		write("target/conf/wisdom_users.conf",
				"demo|scott/tiger@localhost:1521:target/h2/demo\n"
				+ "demo2|scott/tiger@localhost:1521:target/h2/demo2\n");
		// Lists secrets, which refusedTableAndConnectionGiveEmptyBody expects to get an empty
		// body.
		write("target/conf/wisdom_tables.conf", "secrets\n");
		// Tables are dropped first because the H2 files under target outlive a run.
		sql("demo", "DROP TABLE IF EXISTS pics", "DROP TABLE IF EXISTS secrets",
				"CREATE TABLE pics(id INT, data BLOB)",
				"CREATE TABLE secrets(id INT, data BLOB)",
				"INSERT INTO pics VALUES(1, X'0001FF'), (2, X'DEAD'), (3, X'0001FF')",
				"INSERT INTO secrets VALUES(1, X'DEAD')");
		sql("demo2", "DROP TABLE IF EXISTS pics",
				"CREATE TABLE pics(id INT, data BLOB)",
				"INSERT INTO pics VALUES(1, X'DEAD')");
	}

	@Before
	public void startServer() throws Exception {
		base = start("target/conf/");
	}

	@After
	public void stopServers() throws Exception {
		for (int i = 0; i < servers.size(); i++) {
			((Server) servers.get(i)).stop();
		}
	}

	@Test
	public void aboutPageShowsConfiguration() throws Exception {
		String about = new String(get(base + "/"), "UTF-8");

		assertEquals("text/html", type);
		assertTrue(about.contains("demo : scott@localhost:1521:target/h2/demo<BR>"));
		assertFalse(about.contains("tiger"));
		assertTrue(about.contains("secrets<BR>"));
		assertTrue(about.contains("600 seconds"));
	}

	@Test
	public void fetchSendsEachRowsBytes() throws Exception {
		assertArrayEquals(ONE, get(base + "/demo/pics/data/id=1/image/png/fetch"));
		assertEquals("image/png", type);
		assertArrayEquals(TWO, get(base + "/demo/pics/data/id=2/application/octet-stream/fetch"));
		assertEquals("application/octet-stream", type);
	}

	@Test
	public void fetchIsAnsweredFromCache() throws Exception {
		// Each test ends its paths in its own word, so cached answers from other tests never
		// match.
		String path = base + "/demo/pics/data/id=3/image/png/cache";

		assertArrayEquals(ONE, get(path));
		// The row changes after the first fetch, so getting ONE again shows the answer came from
		// the cache.
		sql("demo", "UPDATE pics SET data = X'070707' WHERE id = 3");
		assertArrayEquals(ONE, get(path));
	}

	@Test
	public void refusedTableAndConnectionGiveEmptyBody() throws Exception {
		assertEquals(0, get(base + "/demo/secrets/data/id=1/image/png/refused").length);
		// No connection is configured under the name nobody.
		assertEquals(0, get(base + "/nobody/pics/data/id=1/image/png/refused").length);
		get(base + "/demo/pics/data/id=1/image/png/refused/demo/secrets/data/id=1/image/png/refused");
		// The expected key is the refused question's segments joined without slashes.
		assertFalse(getdata.outputCache.containsKey("demosecretsdataid=1imagepngrefused"));
	}

	@Test
	public void missingRowIsNotCached() throws Exception {
		String path = base + "/demo/pics/data/id=4/image/png/missing";

		// Row 4 does not exist yet, so the body is empty; getting TWO after the insert shows the
		// empty answer was not cached.
		assertEquals(0, get(path).length);
		sql("demo", "INSERT INTO pics VALUES(4, X'DEAD')");
		assertArrayEquals(TWO, get(path));
	}

	@Test
	public void failedQuestionsCloseTheirConnections() throws Exception {
		get(base + "/demo/pics/data/id=1/image/png/open/demo2/pics/data/id=1/image/png/open");
		// Taken after both databases have served a request, as the baseline for the counts below.
		int demo = sessions("demo");
		int demo2 = sessions("demo2");

		get(base + "/demo/pics/data/id=9/image/png/fail/demo2/pics/data/id=9/image/png/fail");
		get(base + "/demo/pics/data/id=1/image/png/again/demo2/pics/data/id=1/image/png/again");
		// Equal counts show the failing id=9 questions and the repeats opened no extra sessions
		// that stay open.
		assertEquals(demo, sessions("demo"));
		assertEquals(demo2, sessions("demo2"));
		get(base + "/demo/pics/data/id=1/image/png/kept/nobody/pics/data/id=1/image/png/kept");
		assertArrayEquals(ONE, get(base + "/demo/pics/data/id=1/image/png/pooled"));
	}

	@Test
	public void missingConfigurationIsReported() throws Exception {
		// start adds this second server to servers, so stopServers stops it too.
		String answer = new String(get(start("target/noconf/")
				+ "/demo/pics/data/id=1/image/png/noconf"), "UTF-8");

		// startsWith allows a charset after the media type.
		assertTrue(type.startsWith("text/plain"));
		assertTrue(answer.contains("(wisdom_users.conf) not found!"));
		assertTrue(answer.contains("(wisdom_tables.conf) not found!"));
		assertTrue(answer.trim().endsWith("Exiting..."));
	}

	@Test
	public void secondQuestionIsCachedFromItsOwnConnection() throws Exception {
		// Both questions share one path, and the body matches demo's row.
		assertArrayEquals(ONE, get(base + "/demo/pics/data/id=1/image/png/two"
				+ "/demo2/pics/data/id=1/image/png/two"));
		sql("demo2", "UPDATE pics SET data = X'070707' WHERE id = 1");
		// TWO after demo2's update shows the demo2 answer was cached during the combined request.
		assertArrayEquals(TWO, get(base + "/demo2/pics/data/id=1/image/png/two"));
	}

	@Test
	public void cacheEntryExpiresAfterTimeout() throws Exception {
		ServletCache cache = new ServletCache(100);

		cache.subPut("key", ONE);
		assertTrue(cache.containsKey("key"));
		// Sleeping 150 ms passes the 100 ms timeout, so containsKey sees an age of at least
		// maxTime and drops the entry.
		Thread.sleep(150);
		assertFalse(cache.containsKey("key"));
	}

	String start(String configPath) throws Exception {
		Server server = new Server();
		// No port is set, so getLocalPort reports the one bound at start.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(getdata.class, "/getdata/*");
		// The servlet reads its conf files from this directory.
		holder.setInitParameter("configPath", configPath);
		server.setHandler(context);
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + connector.getLocalPort() + "/getdata";
	}

	byte[] get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// getContentType sends the request; getInputStream then throws IOException on an error
		// status.
		type = con.getContentType();
		return IO.readBytes(con.getInputStream());
	}

	static int sql(String database, String... statements) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:./target/h2/"
				+ database + ";MODE=Oracle", "scott", "tiger");
		Statement stmt = con.createStatement();
		int count = 0;

		for (int i = 0; i < statements.length; i++) {
			// execute is true only for queries; count keeps the first column of the last query's
			// first row, else 0.
			if (stmt.execute(statements[i]) && stmt.getResultSet().next()) {
				count = stmt.getResultSet().getInt(1);
			}
		}
		con.close();
		return count;
	}

	//Open sessions of a database
	static int sessions(String database) throws Exception {
		return sql(database, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
	}

	static void write(String fileName, String text) throws IOException {
		FileWriter writer = new FileWriter(fileName);
		writer.write(text);
		writer.close();
	}
}
