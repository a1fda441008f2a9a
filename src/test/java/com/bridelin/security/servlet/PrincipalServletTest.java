package com.bridelin.security.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.security.InternalUser;
import com.bridelin.security.SessionTimeoutCacheThread;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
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
 * The principal servlet as web.xml registers it (/principals/*), over HTTP: login by Basic
 * authentication, the session cookie that follows, and the principal tree.
 */
public class PrincipalServletTest
{
	private static Server s_server;
	private static int s_port;
	private static UserBase s_user;

	@BeforeClass
	public static void start() throws Exception
	{
		TestBase.init();
		s_user = PrincipalManager.findUser("alice", TestBase.HOST);
		if (s_user == null)
		{
			s_user = PrincipalManager.createUnregisteredUser("alice", TestBase.HOST, InternalUser.encryptPassword("secret1"),
				"Alice", null, null, null, null, "en", "alice@example.com", null);
			// Registration must succeed here, otherwise the class fails before any test runs.
			assertTrue(PrincipalManager.registerUser(s_user.getPrincipalID(), s_user.getRegisterUserToken()));
		}
		s_server = new Server();
		ServerConnector l_connector = new ServerConnector(s_server);
		l_connector.setHost(TestBase.HOST);
		s_server.addConnector(l_connector);
		ServletContextHandler l_handler = new ServletContextHandler();
		l_handler.setContextPath("/");
		// A non-negative init order makes the container initialise the servlet when the server
		// starts rather than on the first request.
		l_handler.addServlet(PrincipalServlet.class, "/principals/*").setInitOrder(2);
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
	public void anonymousIsChallenged() throws Exception
	{
		String l_res = request("PROPFIND", "/principals/", null, null);
		assertTrue(l_res, l_res.startsWith("HTTP/1.1 401"));
		// The reply is lower-cased so the header name matches whatever case the server uses.
		assertTrue(l_res, l_res.toLowerCase().contains("www-authenticate: basic"));
	}

	@Test
	public void wrongPasswordIsChallenged() throws Exception
	{
		String l_res = request("PROPFIND", "/principals/", "Authorization: Basic " + basic("alice:wrong1"), null);
		assertTrue(l_res, l_res.startsWith("HTTP/1.1 401"));
	}

	@Test
	public void basicLoginThenSessionCookieListsPrincipals() throws Exception
	{
		// Depth: 1 lists the children of /principals/, so both the users and groups collections
		// appear in the multistatus.
		String l_res = request("PROPFIND", "/principals/", "Authorization: Basic " + basic("alice:secret1") + "\r\nDepth: 1", null);
		assertTrue(l_res, l_res.startsWith("HTTP/1.1 207"));
		assertTrue(l_res, l_res.contains("/principals/users/"));
		assertTrue(l_res, l_res.contains("/principals/groups/"));
		String l_cookie = header(l_res, "Set-Cookie: BridelinSessionID");
		assertNotNull(l_res, l_cookie);
		// the session ID starts with the encrypted session number
		String l_id = l_cookie.substring(l_cookie.indexOf('=') + 1, l_cookie.indexOf('-', l_cookie.indexOf('=')));
		Integer.parseInt(new String(com.bridelin.storageServer.api.Parameters.getEncryptionRoutine().decrypt(l_id.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

		// the session alone logs in again; the user's own entry maps
		String l_again = request("PROPFIND", "/principals/users/alice", "Cookie: " + l_cookie.substring("Set-Cookie: ".length()).split(";")[0] + "\r\nDepth: 0", null);
		assertTrue(l_again, l_again.startsWith("HTTP/1.1 207"));
		assertTrue(l_again, l_again.contains("<D:displayname>Alice</D:displayname>"));
	}

	@Test
	public void idleSessionIsRemovedByTheTimeoutThread() throws Exception
	{
		String l_res = request("PROPFIND", "/principals/", "Authorization: Basic " + basic("alice:secret1") + "\r\nDepth: 0", null);
		String l_cookie = header(l_res, "Set-Cookie: BridelinSessionID").substring("Set-Cookie: ".length()).split(";")[0];
		// The key is the session ID after '='; an idle deadline one second in the past makes the
		// session expired.
		SessionTimeoutCacheThread.updateIdleTimeout(l_cookie.substring(l_cookie.indexOf('=') + 1), System.currentTimeMillis() - 1000);
		// performAction is not public, so it is called by reflection to run one sweep now instead
		// of waiting for the thread.
		Method l_run = SessionTimeoutCacheThread.class.getDeclaredMethod("performAction");
		l_run.setAccessible(true);
		l_run.invoke(SessionTimeoutCacheThread.getInstance());
		String l_again = request("PROPFIND", "/principals/", "Cookie: " + l_cookie + "\r\nDepth: 0", null);
		assertTrue(l_again, l_again.startsWith("HTTP/1.1 401"));
	}

	@Test
	public void digestLoginWithStoredPassword() throws Exception
	{
		String l_challenge = request("PROPFIND", "/principals/", null, null);
		// Pulls the nonce out of the Digest challenge in the 401 reply; (?s) lets .* cross line
		// breaks.
		String l_nonce = l_challenge.replaceAll("(?s).*Digest [^\r]*nonce=\"([^\"]*)\".*", "$1");
		// The realm is the host name; the response hashes HA1, nonce, nc, cnonce, qop and HA2
		// joined by ':', and nc and cnonce must equal the values sent in the header below.
		String l_ha1 = md5("alice:" + TestBase.HOST + ":secret1");
		String l_ha2 = md5("PROPFIND:/principals/");
		String l_response = md5(l_ha1 + ":" + l_nonce + ":00000001:c0ffee:auth:" + l_ha2);
		String l_res = request("PROPFIND", "/principals/", "Depth: 0\r\nAuthorization: Digest username=\"alice\", realm=\"" + TestBase.HOST
			+ "\", nonce=\"" + l_nonce + "\", uri=\"/principals/\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + l_response
			+ "\", algorithm=MD5", null);
		assertTrue(l_res, l_res.startsWith("HTTP/1.1 207"));
	}

	@Test
	public void optionsAndOtherMethods() throws Exception
	{
		String l_auth = "Authorization: Basic " + basic("alice:secret1");
		String l_res = request("OPTIONS", "/principals/", l_auth, null);
		assertTrue(l_res, l_res.startsWith("HTTP/1.1 200"));
		// The Allow header must list exactly these three methods; DELETE then gives 405, an
		// unknown path 404, and a malformed XML body anything but 207.
		assertTrue(l_res, l_res.contains("Allow: PROPFIND, OPTIONS, REPORT"));
		assertTrue(request("DELETE", "/principals/", l_auth, null).startsWith("HTTP/1.1 405"));
		assertTrue(request("PROPFIND", "/principals/nothing/", l_auth, null).startsWith("HTTP/1.1 404"));
		assertFalse(request("PROPFIND", "/principals/", l_auth, "<not xml").startsWith("HTTP/1.1 207"));
	}

	/**
	 * Returns lower-case hex with two digits per byte, 32 characters for an MD5 digest.
	 */
	private static String md5(String p_text) throws Exception
	{
		StringBuilder l_hex = new StringBuilder();
		for (byte l_b : java.security.MessageDigest.getInstance("MD5").digest(p_text.getBytes(StandardCharsets.UTF_8)))
			l_hex.append(String.format("%02x", l_b));
		return l_hex.toString();
	}

	private static String basic(String p_userPass)
	{
		return Base64.getEncoder().encodeToString(p_userPass.getBytes(StandardCharsets.UTF_8));
	}

	private static String header(String p_res, String p_prefix)
	{
		// Returns the first line that starts with the prefix, compared case-sensitively, or null
		// if none does.
		for (String l_line : p_res.split("\r\n"))
			if (l_line.startsWith(p_prefix))
				return l_line;
		return null;
	}

	/** One HTTP/1.1 request on a new connection; returns the whole answer. */
	private static String request(String p_method, String p_path, String p_headers, String p_body) throws Exception
	{
		// A null body still sends Content-Length: 0; Content-Type text/xml is added only when
		// there is a body.
		byte[] l_body = p_body == null ? new byte[0] : p_body.getBytes(StandardCharsets.UTF_8);
		try (Socket l_socket = new Socket(TestBase.HOST, s_port))
		{
			OutputStream l_out = l_socket.getOutputStream();
			l_out.write((p_method + " " + p_path + " HTTP/1.1\r\nHost: " + TestBase.HOST + ":" + s_port
				+ "\r\nConnection: close\r\nContent-Length: " + l_body.length
				+ (l_body.length > 0 ? "\r\nContent-Type: text/xml" : "")
				+ (p_headers == null ? "" : "\r\n" + p_headers) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			l_out.write(l_body);
			l_out.flush();
			InputStream l_in = l_socket.getInputStream();
			ByteArrayOutputStream l_all = new ByteArrayOutputStream();
			l_in.transferTo(l_all);
			return l_all.toString("UTF-8");
		}
	}
}
