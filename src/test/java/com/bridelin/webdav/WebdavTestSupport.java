package com.bridelin.webdav;

import com.bridelin.security.servlet.PrincipalServlet;
import com.bridelin.storageServer.admin.AdminTestSupport;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.testbase.TestBase;
import com.bridelin.webdav.server.RemoteAdminRegistration;
import com.bridelin.webdav.server.WebdavServlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the webapp's servlets as web.xml registers them (WebdavServlet on /*, PrincipalServlet on
 * /principals/*, RemoteAdminServlet through RemoteAdminRegistration) in an
 * embedded Jetty over the test database, once per JVM, with one user who owns the top-level
 * directory /<user>. Requests go over HTTP as that user (Basic authentication).
 */
public abstract class WebdavTestSupport
{
	public static final String USER = "davuser";
	public static final String PASSWORD = "secret1";
	public static final String HOME = "/" + USER;

	private static Server s_server;
	private static String s_base;
	private static final HttpClient s_client = HttpClient.newHttpClient();

	@BeforeClass
	public static synchronized void startServer() throws Exception
	{
		if (s_server != null)
			return;
		TestBase.init();
		AdminTestSupport.run("action", "AddUser", "name", USER, "password", PASSWORD, "password2", PASSWORD, "userlocation", TestBase.HOST,
			"homevserver", TestBase.HOST, "homedir", HOME, "newUserTemplate", "**createHomeDir**", "email", USER + "@example.com");
		// one more load than the servlets' destroy() calls, so stopping Jetty never stops the threads other tests use
		AdminUtil.loadParameters();
		Server l_server = new Server(0);
		ServletContextHandler l_ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		l_ctx.setContextPath("/");
		l_ctx.addServlet(new ServletHolder(new WebdavServlet()), "/*");
		l_ctx.addServlet(new ServletHolder(new PrincipalServlet()), "/principals/*");
		l_ctx.addEventListener(new RemoteAdminRegistration());
		l_server.setHandler(l_ctx);
		l_server.start();
		s_base = "http://" + TestBase.HOST + ":" + ((ServerConnector) l_server.getConnectors()[0]).getLocalPort();
		s_server = l_server;
	}

	/** The absolute URL of a path of the server. */
	public static String url(String p_path)
	{
		return s_base + p_path;
	}

	/** Checks the status of a response, showing its body when it differs. */
	public static HttpResponse<String> assertStatus(int p_status, HttpResponse<String> p_res)
	{
		assertEquals(p_res.request().method() + " " + p_res.request().uri() + ": " + p_res.body(), p_status, p_res.statusCode());
		return p_res;
	}

	/** PUTs p_body to p_path and checks that it was stored. */
	public static void put(String p_path, String p_body) throws Exception
	{
		int l_status = send("PUT", p_path, p_body).statusCode();
		assertTrue("PUT " + p_path + " gave " + l_status, l_status == 201 || l_status == 204);
	}

	/** Sends p_method on p_path as the test user; p_headers are name/value pairs. */
	public static HttpResponse<String> send(String p_method, String p_path, String p_body, String... p_headers) throws Exception
	{
		return send(true, p_method, p_path, p_body, p_headers);
	}

	public static HttpResponse<String> send(boolean p_authenticated, String p_method, String p_path, String p_body, String... p_headers) throws Exception
	{
		HttpRequest.Builder l_req = HttpRequest.newBuilder(URI.create(url(p_path)))
			.method(p_method, p_body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(p_body, StandardCharsets.UTF_8));
		if (p_authenticated)
			l_req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < p_headers.length; i += 2)
			l_req.header(p_headers[i], p_headers[i + 1]);
		return s_client.send(l_req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}
}
