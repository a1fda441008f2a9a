/*
 * Starts an in-memory LDAP server with a base entry, one person and a group that lists her as a
 * member. Setup then enables LDAP, runs the wizard action that points the user model at that
 * server, and adds a group domain. Parameters are reloaded after the enable step and after the
 * domain step. Last, an embedded Jetty server is started on a free loopback port with the
 * principal servlet. The single test reads the user through the principal manager, then logs in
 * over a raw HTTP socket with Basic credentials. Teardown stops Jetty before the directory.
 */
package com.bridelin.storageServer.directoryService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.ParameterMaster;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.servlet.PrincipalServlet;
import com.bridelin.storageServer.admin.AdminTestSupport;
import com.bridelin.storageServer.admin.LdapAdminHandler;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceUser;
import com.bridelin.testbase.TestBase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP user model as the admin's user model wizard switches to it ("other LDAP server"), against
 * an in-memory directory on loopback: a directory user is found through the principal manager and
 * logs in by Basic authentication at the principal servlet; a wrong password is refused.
 */
public class LdapPrincipalModelTest
{
	private static final String BASE = "dc=example,dc=net";
	private static InMemoryDirectoryServer s_ldap;
	private static Server s_server;
	private static int s_port;

	@BeforeClass
	public static void start() throws Exception
	{
		TestBase.init();
		InMemoryDirectoryServerConfig l_config = new InMemoryDirectoryServerConfig(BASE);
		// The wizard's AppUserDN and AppPassword below must match this extra bind identity.
		l_config.addAdditionalBindCredentials("cn=app", "apppw");
		l_config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(TestBase.HOST), 0, null));
		s_ldap = new InMemoryDirectoryServer(l_config);
		s_ldap.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
		// the wizard's generic defaults: user class person, user ID sn, display name description
		s_ldap.add("dn: cn=Carol," + BASE, "objectClass: person", "cn: Carol", "sn: carol", "description: Carol Baker", "userPassword: carolpw");
		// The member value has to equal the person's DN exactly for the group membership check in
		// the test to find "editors".
		s_ldap.add("dn: cn=editors," + BASE, "objectClass: groupOfNames", "cn: editors", "member: cn=Carol," + BASE);
		s_ldap.startListening();

		// the installer's "enable LDAP" step (BridelinInstaller.setLDAPEnabled), then the wizard's choice
		Context l_ctx = AdminUtil.getContextForAdmin("LdapPrincipalModelTest");
		ParameterMaster.getGlobalParameter(Parameters.LDAP_ENABLED_FLAG).setParameterValue("TRUE", l_ctx);
		l_ctx.commitContext();
		// The reload runs here so the enabled flag is in effect before the wizard action runs.
		AdminTestSupport.reloadParametersIfNeeded();
		AdminTestSupport.run("action", "UserModelOtherLDAPServer", "ServerURL", TestBase.HOST, "ServerPort", Integer.toString(s_ldap.getListenPort()),
			"AppUserDN", "cn=app", "AppPassword", "apppw", "domainDN", BASE);
		// groups come from a group domain, added on the directory service page
		Map l_domain = new HashMap();
		l_domain.put("domainName", "groups");
		l_domain.put("domainDN", BASE);
		l_domain.put("domainType", "GROUP_DOMAIN");
		LdapAdminHandler.doProcessDomain(AdminTestSupport.request(l_domain));
		AdminTestSupport.reloadParametersIfNeeded();

		s_server = new Server();
		// No port is set on the connector, so it binds to a free one, which is read back after
		// start.
		ServerConnector l_connector = new ServerConnector(s_server);
		l_connector.setHost(TestBase.HOST);
		s_server.addConnector(l_connector);
		ServletContextHandler l_handler = new ServletContextHandler();
		// A non-negative init order makes Jetty create the servlet when the server starts instead
		// of on the first request.
		l_handler.addServlet(PrincipalServlet.class, "/principals/*").setInitOrder(2);
		s_server.setHandler(l_handler);
		s_server.start();
		s_port = l_connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The null check covers a setup that failed before Jetty was created.
		if (s_server != null)
			s_server.stop();
		s_ldap.shutDown(true);
	}

	@Test
	public void directoryUserIsFoundAndLogsIn() throws Exception
	{
		assertEquals(2, Parameters.getLdapType());
		// The user is found by the value "carol", which matches the sn attribute; the DN uses
		// cn=Carol, so the two attributes are told apart here.
		DirectoryServiceUser l_user = (DirectoryServiceUser) PrincipalManager.findUser("carol", BASE);
		assertEquals("cn=Carol," + BASE, l_user.getDN());
		assertEquals("Carol Baker", l_user.getDisplayName());
		// The membership array is also the failure message, so a failed check shows which groups
		// were found.
		assertTrue(Arrays.toString(l_user.getGroupMembership()), Arrays.toString(l_user.getGroupMembership()).contains("editors"));

		String l_res = propfind("carol:carolpw");
		// 207 is the WebDAV multi-status answer to PROPFIND, so the login succeeded; the session
		// cookie shows a session was opened for it.
		assertTrue(l_res, l_res.startsWith("HTTP/1.1 207"));
		assertTrue(l_res, l_res.contains("Set-Cookie: BridelinSessionID"));
		assertTrue(propfind("carol:wrong").startsWith("HTTP/1.1 401"));
	}

	private static String propfind(String p_userPass) throws Exception
	{
		// Sends one hand-built HTTP/1.1 request and reads until the server closes the connection,
		// which the Connection: close header asks for. The whole raw response, status line and
		// headers included, comes back as text.
		try (Socket l_socket = new Socket(TestBase.HOST, s_port))
		{
			OutputStream l_out = l_socket.getOutputStream();
			// Depth 0 limits the PROPFIND to the collection itself, and Content-Length 0 means
			// there is no XML body. Basic authentication sends "user:password" in Base64.
			l_out.write(("PROPFIND /principals/ HTTP/1.1\r\nHost: " + TestBase.HOST + "\r\nConnection: close\r\nDepth: 0\r\nContent-Length: 0\r\nAuthorization: Basic "
				+ Base64.getEncoder().encodeToString(p_userPass.getBytes(StandardCharsets.UTF_8)) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			l_out.flush();
			ByteArrayOutputStream l_all = new ByteArrayOutputStream();
			l_socket.getInputStream().transferTo(l_all);
			return l_all.toString("UTF-8");
		}
	}
}
