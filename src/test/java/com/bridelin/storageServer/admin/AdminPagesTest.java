/*
 * Deploys the admin webapp directory in an embedded Jetty on a free port, with JSP compilation and
 * a hash login service holding one user, tadmin, of role admin. Pages are then fetched through
 * HttpURLConnection. open() supplies credentials only when asked, so one test first sees the
 * Digest challenge and then the pages, and the other posts the add-virtual-server form to
 * action.jsp and checks the result in the server's parameters.
 */
package com.bridelin.storageServer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin webapp (src/main/admin-webapp, its own web.xml with DIGEST login) served with JSP
 * support in an embedded Jetty; a test user of role admin in realm BridelinAdmin.
 */
public class AdminPagesTest extends AdminTestSupport
{
	private static Server s_jetty;
	private static String s_base;

	@BeforeClass
	public static void startContainer() throws Exception
	{
		initDatabase();
		// Port 0 binds a free port, read back from the first connector once the server has
		// started.
		s_jetty = new Server(0);
		WebAppContext l_app = new WebAppContext("src/main/admin-webapp", "/admin");
		// Parent-first loading makes the webapp use the classes the test has already loaded, so
		// the static state its pages change is what the assertions read.
		l_app.setParentLoaderPriority(true);
		// The Jasper initializer enables JSP compilation; the starter bean runs the registered
		// initializers when the context starts.
		l_app.setAttribute("org.eclipse.jetty.containerInitializers",
			Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		l_app.addBean(new ServletContainerInitializersStarter(l_app), true);
		UserStore l_users = new UserStore();
		l_users.addUser("tadmin", Credential.getCredential("tsecret"), new String[] { "admin" });
		// The login service name must equal the realm the webapp's login config expects, which the
		// challenge check below asserts as BridelinAdmin.
		HashLoginService l_login = new HashLoginService("BridelinAdmin");
		l_login.setUserStore(l_users);
		l_app.getSecurityHandler().setLoginService(l_login);
		s_jetty.setHandler(l_app);
		s_jetty.start();
		s_base = "http://127.0.0.1:" + ((ServerConnector) s_jetty.getConnectors()[0]).getLocalPort() + "/admin/";
	}

	@AfterClass
	public static void stopContainer() throws Exception
	{
		if (s_jetty != null)
			s_jetty.stop();
	}

	@Test
	public void pagesOpenForTheAdminOnly() throws Exception
	{
		HttpURLConnection l_conn = open("index.html", false);
		assertEquals(401, l_conn.getResponseCode());
		// Without credentials the protected page answers 401 with a Digest challenge in that
		// realm.
		assertTrue(l_conn.getHeaderField("WWW-Authenticate").startsWith("Digest realm=\"BridelinAdmin\""));

		// The empty path serves the welcome page, which must link to virtualservers.jsp.
		l_conn = open("", true);
		assertEquals(200, l_conn.getResponseCode());
		assertTrue(read(l_conn).contains("virtualservers.jsp"));
		l_conn = open("virtualservers.jsp", true);
		assertEquals(200, l_conn.getResponseCode());
		assertTrue(read(l_conn).contains("<input type=\"hidden\" name=\"action\" value=\"AddVirtualServer\"/>"));
	}

	@Test
	public void actionPageAddsAVirtualServer() throws Exception
	{
		HttpURLConnection l_conn = open("action.jsp", true);
		// Enabling output turns the request into a POST carrying the form fields written below.
		l_conn.setDoOutput(true);
		try (OutputStream l_out = l_conn.getOutputStream()) {
			l_out.write(("action=AddVirtualServer&name=vspage&host=vspage.example.com&port=8093&protocol=0"
				+ "&target=virtualservers.jsp").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, l_conn.getResponseCode());
		String l_page = read(l_conn);
		// Adding a virtual server can leave the parameters not ready, so they are reloaded before
		// VirtualServer is queried.
		reloadParametersIfNeeded();
		assertTrue(l_page, l_page.contains("action=\"virtualservers.jsp\""));
		assertTrue(l_page, l_page.contains("vspage"));
		assertNotNull(VirtualServer.find("vspage"));
		// The new server must also be found by its host name and port.
		assertEquals("vspage", NetworkAddress.findVirtualServer("vspage.example.com", 8093).getName());
	}

	private static HttpURLConnection open(String p_path, boolean p_login) throws Exception
	{
		HttpURLConnection l_conn = (HttpURLConnection) new URL(s_base + p_path).openConnection();
		if (p_login)
			l_conn.setAuthenticator(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication("tadmin", "tsecret".toCharArray());
				}
			});
		return l_conn;
	}

	private static String read(HttpURLConnection p_conn) throws Exception
	{
		// getInputStream throws for error statuses, so it is called only after a 200 has been
		// asserted.
		try (InputStream l_in = p_conn.getInputStream()) {
			ByteArrayOutputStream l_buf = new ByteArrayOutputStream();
			l_in.transferTo(l_buf);
			return l_buf.toString("UTF-8");
		}
	}
}
