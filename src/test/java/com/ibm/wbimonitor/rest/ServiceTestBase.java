package com.ibm.wbimonitor.rest;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.h2.tools.RunScript;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.BeforeClass;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Starts the web app once per test run in embedded Jetty, twice: as configured by web.xml, and with
 * stubs/jetty-security.xml (BASIC login against stubs/realm.properties). The database is an
 * in-memory H2 loaded with src/test/resources/sample-data.sql; the user directory is UnboundID's
 * in-memory LDAP server loaded with stubs/users.ldif.
 */
public abstract class ServiceTestBase {

	protected static final String JDBC_URL = "jdbc:h2:mem:monitor;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	protected static InMemoryDirectoryServer directory;
	private static int port;
	private static int securePort;
	private static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void startService() throws Exception {
		if (directory != null) {
			return;
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "stubs/users.ldif");
		directory.startListening();
		System.setProperty("monitor.ldap.url", "ldap://localhost:" + directory.getListenPort());
		System.setProperty("monitor.jdbc.url", JDBC_URL);
		try (Connection conn = DriverManager.getConnection(JDBC_URL);
				InputStreamReader data = new InputStreamReader(
						ServiceTestBase.class.getResourceAsStream("/sample-data.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(conn, data);
		}
		port = start(false);
		securePort = start(true);
	}

	private static int start(boolean secure) throws Exception {
		Server server = new Server(0);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/rest/bpm");
		context.setResourceBase("src/main/webapp");
		context.setParentLoaderPriority(true);
		if (secure) {
			new XmlConfiguration(Resource.newResource("stubs/jetty-security.xml")).configure(context);
		}
		server.setHandler(context);
		server.start();
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@After
	public void securityOff() {
		System.clearProperty("monitor.security.enabled");
	}

	/**
	 * Runs SQL statements on the test database.
	 */
	protected static void sql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(JDBC_URL); Statement stmt = conn.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	/**
	 * Sends a request to /rest/bpm/monitor + path; with a user, to the secured server, logged in
	 * with the user's name as password.
	 */
	protected static HttpResponse<byte[]> send(String method, String path, String body, String user) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(
				URI.create("http://localhost:" + (user == null ? port : securePort) + "/rest/bpm/monitor" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Sends a request and returns its status and its body read as JSON: { status, body }.
	 */
	protected static Object[] call(String method, String path, String body, String user) throws Exception {
		HttpResponse<byte[]> response = send(method, path, body, user);
		return new Object[] { response.statusCode(), JSONValue.parse(new String(response.body(), StandardCharsets.UTF_8)) };
	}

	protected static Object[] get(String path) throws Exception {
		return call("GET", path, null, null);
	}
}
