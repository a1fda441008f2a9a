/*
 * Starts an embedded Jetty server that hosts the WebDAV servlet over one file, /ifh/f.txt, owned
 * by a test user. It then sends raw HTTP/1.1 requests over a socket and checks the status line
 * that each conditional header produces. start() must run first: it reuses or creates the user,
 * builds the directory and file with an admin context, and fills the static port and Authorization
 * fields that request() and every test read.
 */
package com.bridelin.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.testbase.TestBase;
import com.bridelin.webdav.server.WebdavServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP context of a WebDAV request and its precondition headers (If-Match, If-None-Match,
 * If-Modified-Since, If), through the WebDAV servlet.
 */
public class HttpConditionsTest
{
	private static Server s_server;
	private static int s_port;
	/**
	 * Holds the whole header line, not just its value, so callers can append further headers after
	 * "\r\n".
	 */
	private static String s_auth;

	@BeforeClass
	public static void start() throws Exception
	{
		TestBase.init();
		// The user may remain from an earlier run against the same database, so it is looked up
		// first; only a newly created user needs registering.
		UserBase l_user = PrincipalManager.findUser("carol", TestBase.HOST);
		if (l_user == null)
		{
			l_user = PrincipalManager.createUnregisteredUser("carol", TestBase.HOST, InternalUser.encryptPassword("secret3"),
				"Carol", null, null, null, null, "en", "carol@example.com", null);
			PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
		}
		s_auth = "Authorization: Basic " + Base64.getEncoder().encodeToString("carol:secret3".getBytes(StandardCharsets.UTF_8));
		VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
		Context l_ctx = AdminUtil.getContextForAdmin("HttpConditionsTest");
		// The directory is committed before the file is created inside it; the file holds the five
		// bytes "hello" that the GET checks expect at the end of the reply.
		FileSystem.createTopLevelDirectory(new CreateTopLevelDirectoryData(l_vs, "/ifh", "1", l_user.getPrincipalID()), l_ctx);
		l_ctx.commitContext();
		FileSystem.createFile(new CreateFileData(l_vs, "/ifh", "f.txt", "text/plain", l_user.getPrincipalID(),
			new ByteArrayInputStream("hello".getBytes())), l_ctx);
		l_ctx.commitContext();

		s_server = new Server();
		ServerConnector l_connector = new ServerConnector(s_server);
		// No port is set, so the connector binds a free one; the actual port can only be read
		// after start(), as the code does below.
		l_connector.setHost(TestBase.HOST);
		s_server.addConnector(l_connector);
		ServletContextHandler l_handler = new ServletContextHandler();
		l_handler.setContextPath("/");
		l_handler.addServlet(WebdavServlet.class, "/*");
		s_server.setHandler(l_handler);
		s_server.start();
		s_port = l_connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// the servlet's destroy() stops the server threads and unloads the parameters; load them
		// again for the test classes that follow in this JVM
		s_server.stop();
		TestBase.loadParametersPastLicenceCheck();
	}

	@Test
	public void preconditionHeaders() throws Exception
	{
		String l_get = request("GET", s_auth);
		// Connection: close makes the returned string the whole reply, so the body "hello" must be
		// its last characters.
		assertTrue(l_get, l_get.startsWith("HTTP/1.1 200") && l_get.endsWith("hello"));
		String l_etag = null;
		// The header name is matched case-insensitively; substring(6) drops "etag: " and keeps the
		// value exactly as sent, so it can be echoed back unchanged.
		for (String l_line : l_get.split("\r\n"))
			if (l_line.toLowerCase().startsWith("etag: "))
				l_etag = l_line.substring(6);
		assertNotNull(l_get, l_etag);

		assertTrue(request("GET", s_auth + "\r\nIf-Match: " + l_etag).startsWith("HTTP/1.1 200"));
		assertTrue(request("GET", s_auth + "\r\nIf-Match: \"other\"").startsWith("HTTP/1.1 412"));
		// With the current tag, If-None-Match gives 304; a date in 2100 as If-Modified-Since also
		// gives 304, and a 1998 date as If-Unmodified-Since gives 412.
		assertTrue(request("GET", s_auth + "\r\nIf-None-Match: " + l_etag).startsWith("HTTP/1.1 304"));
		assertTrue(request("GET", s_auth + "\r\nIf-Modified-Since: Fri, 01 Jan 2100 00:00:00 GMT").startsWith("HTTP/1.1 304"));
		assertTrue(request("GET", s_auth + "\r\nIf-Unmodified-Since: Thu, 01 Jan 1998 00:00:00 GMT").startsWith("HTTP/1.1 412"));
		// an If header naming a lock that does not exist fails, its negation passes
		assertTrue(request("GET", s_auth + "\r\nIf: (<opaquelocktoken:none>)").startsWith("HTTP/1.1 412"));
		assertTrue(request("GET", s_auth + "\r\nIf: (Not <opaquelocktoken:none>)").startsWith("HTTP/1.1 200"));
	}

	@Test
	public void ifModifiedSinceIgnoredWithIfNoneMatchOrOtherMethods() throws Exception
	{
		// A far-future date that would give 304 on its own, as the first test shows.
		String l_future = "\r\nIf-Modified-Since: Fri, 01 Jan 2100 00:00:00 GMT";
		// A non-matching If-None-Match gives 200 despite the future date, so the date header is
		// not applied when If-None-Match is present.
		assertTrue(request("GET", s_auth + "\r\nIf-None-Match: \"other\"" + l_future).startsWith("HTTP/1.1 200"));
		// PROPFIND with Depth 0 still answers 207 multistatus while carrying the same future date.
		assertTrue(request("PROPFIND", s_auth + "\r\nDepth: 0" + l_future).startsWith("HTTP/1.1 207"));
	}

	/**
	 * Opens a new connection for each call, always for /ifh/f.txt, and inserts p_headers verbatim
	 * before the blank line that ends the headers; it returns status line, headers and body as one
	 * string.
	 */
	private static String request(String p_method, String p_headers) throws Exception
	{
		try (Socket l_socket = new Socket(TestBase.HOST, s_port))
		{
			OutputStream l_out = l_socket.getOutputStream();
			l_out.write((p_method + " /ifh/f.txt HTTP/1.1\r\nHost: " + TestBase.HOST + ":" + s_port
				+ "\r\nConnection: close\r\n" + p_headers + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			l_out.flush();
			ByteArrayOutputStream l_all = new ByteArrayOutputStream();
			// transferTo reads until end of stream, which arrives because the request asked the
			// server to close the connection.
			l_socket.getInputStream().transferTo(l_all);
			return l_all.toString("UTF-8");
		}
	}
}
