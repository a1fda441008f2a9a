/*
 * Starts a RemoteAdminServlet in an embedded Jetty server on a free port. It registers that port,
 * plus a second port with no listener, as running servers in the global database. It then checks
 * that Server reports the first as live with statistics and the second as not responding. The
 * finally block removes the registered rows and stops Jetty whatever the assertions do. A second
 * test round-trips an AdminMessage through writeMessage and parse.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Remote admin: another registered server answers ping and statistics over HTTP through its
 * RemoteAdminServlet (messages carried by AdminClient, authenticated with the encryption routine).
 */
public class RemoteAdminTest extends AdminTestSupport
{
	@Test
	public void pingAndStatisticsOverHttp() throws Exception
	{
		// Port 0 lets Jetty bind any free port; the real port is read from the connector after
		// start.
		org.eclipse.jetty.server.Server l_jetty = new org.eclipse.jetty.server.Server(0);
		ServletContextHandler l_handler = new ServletContextHandler();
		ServletHolder l_holder = new ServletHolder(new RemoteAdminServlet());
		// A non-negative init order makes Jetty initialise the servlet at start rather than on the
		// first request.
		l_holder.setInitOrder(1);
		l_handler.addServlet(l_holder, "/" + RemoteAdminServlet.getBridelinServletName() + "/*");
		l_jetty.setHandler(l_handler);
		l_jetty.start();
		int l_port = ((ServerConnector) l_jetty.getConnectors()[0]).getLocalPort();
		int l_closedPort;
		// The socket is closed at once, so nothing listens on its port, and the server registered
		// there cannot be reached.
		try (ServerSocket l_socket = new ServerSocket(0)) {
			l_closedPort = l_socket.getLocalPort();
		}
		try {
			register(l_port);
			register(l_closedPort);
			Context l_ctx = TestBase.getUnauthenticatedContext();
			Server l_server = Server.findServer("localhost", l_port, l_ctx);
			assertEquals(Server.LIVE, l_server.getServerStatus(l_ctx));
			String l_stats = l_server.getServerStatistics("en", l_ctx);
			assertTrue(l_stats, l_stats.startsWith("File cache:"));
			assertTrue(l_stats, l_stats.contains("Bridelin.StorageServer.DefaultLanguage=en"));
			assertEquals(Server.NOT_RESPONDING, Server.findServer("localhost", l_closedPort, l_ctx).getServerStatus(l_ctx));
			l_ctx.rollbackContext();
		}
		finally {
			try (Connection l_conn = TestBase.connect(TestBase.getGlobalDatabaseName())) {
				// Both registered rows use the host "localhost", so this one statement removes
				// them.
				l_conn.createStatement().execute("DELETE FROM XY_RUNNING_SERVERS WHERE HOST = 'localhost'");
			}
			l_jetty.stop();
			reloadParametersIfNeeded();
		}
	}

	@Test
	public void messageValuesWithMarkupCharacters() throws Exception
	{
		AdminMessage l_message = new AdminMessage("reload");
		// Both the name and the value hold markup characters, which writeMessage must escape so
		// that parse returns them unchanged.
		l_message.setNameValuePair("R&D", "<b> & </b>");
		ByteArrayOutputStream l_out = new ByteArrayOutputStream();
		l_message.writeMessage(l_out);
		AdminMessage l_read = AdminMessage.parse(new InputSource(new ByteArrayInputStream(l_out.toByteArray())));
		assertEquals("<b> & </b>", l_read.getNameValuePairs().getProperty("R&D"));
	}

	/**
	 * Inserts a row in XY_RUNNING_SERVERS for localhost on the given admin port in the "default"
	 * server group, stamped with the current time.
	 */
	private static void register(int p_port) throws Exception
	{
		try (Connection l_conn = TestBase.connect(TestBase.getGlobalDatabaseName());
			 PreparedStatement l_stmt = l_conn.prepareStatement("INSERT INTO XY_RUNNING_SERVERS (HOST, INTERNAL_ADMIN_PORT, SERVER_GROUP, DATE_STARTED) VALUES ('localhost', ?, 'default', ?)")) {
			l_stmt.setInt(1, p_port);
			l_stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			l_stmt.execute();
		}
	}
}
