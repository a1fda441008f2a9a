/*
 * Checks that every way of starting the server stops on the licence check and says "License is
 * invalid". After reloading the parameters fails, the webapp deployed in Jetty answers 503, and
 * the bulk loader, run as a separate JVM with the same Bridelin settings, exits with status 1. The
 * finally block restores the parameters past the check so later tests can run, and the last
 * assertion confirms that the loader's user was never created.
 */
package com.bridelin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.security.api.PrincipalManager;
import com.bridelin.testbase.TestBase;
import com.bridelin.webdav.WebdavTestSupport;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** The server start refuses to run without a valid licence, and so do the webapp's and the programs' starts. */
public class LicenceCheckTest
{
	@Test
	public void startWithoutLicenceIsRefused() throws Exception
	{
		// a user and a file made behind the check
		WebdavTestSupport.startServer();
		// The server must be ready before the reload, so that the refusal below comes from the
		// reload itself.
		assertTrue(ParameterMaster.isReady());
		WebdavTestSupport.put(WebdavTestSupport.HOME + "/f.txt", "kept");
		Server l_jetty = new Server(0);
		try
		{
			// Reloading the parameters is expected to throw, since fail is reached only if it
			// returns.
			ParameterMaster.reload();
			fail("the start must not pass the licence check");
		}
		catch (RuntimeException l_re)
		{
			assertTrue(l_re.getMessage(), l_re.getMessage().contains("License is invalid"));

			// the webapp as web.xml starts it: its servlets do not go into service
			WebAppContext l_app = new WebAppContext("src/main/webapp", "/");
			// Parent loader priority makes the webapp use the test's classpath classes instead of
			// loading its own copies.
			l_app.setParentLoaderPriority(true);
			l_jetty.setHandler(l_app);
			l_jetty.start();
			// Server(0) binds to a free port, read here from the first connector.
			HttpRequest l_get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ((ServerConnector) l_jetty.getConnectors()[0]).getLocalPort()
				+ WebdavTestSupport.HOME + "/f.txt")).header("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((WebdavTestSupport.USER + ":" + WebdavTestSupport.PASSWORD).getBytes())).build();
			// 503 is expected even with a valid user's credentials, because the servlets are not
			// in service.
			assertEquals(503, HttpClient.newHttpClient().send(l_get, HttpResponse.BodyHandlers.ofString()).statusCode());

			// the bulk loader as the README starts it, on the same settings
			File l_users = File.createTempFile("users", ".txt");
			Files.writeString(l_users.toPath(), "add,nokey," + TestBase.HOST + ",pw1,No Key,,,\n");
			List l_cmd = new ArrayList(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
			// Every system property starting with "Bridelin." is passed to the child JVM, so it
			// runs on the same settings as this test.
			for (String l_key : System.getProperties().stringPropertyNames())
				if (l_key.startsWith("Bridelin."))
					l_cmd.add("-D" + l_key + "=" + System.getProperty(l_key));
			l_cmd.addAll(List.of("unnamed.BridelinBulkLoader", "users", "-i", l_users.getPath()));
			Process l_loader = new ProcessBuilder(l_cmd).redirectErrorStream(true).start();
			String l_out = new String(l_loader.getInputStream().readAllBytes());
			// The process output is used as the assertion message, so a wrong exit code shows what
			// the loader printed.
			assertEquals(l_out, 1, l_loader.waitFor());
			assertTrue(l_out, l_out.contains("License is invalid"));
		}
		finally
		{
			l_jetty.stop();
			// Stops Jetty and restores the parameters even when an assertion failed.
			TestBase.loadParametersPastLicenceCheck();
		}
		// The refused loader run never created the user "nokey".
		assertNull(PrincipalManager.findUser("nokey", TestBase.HOST));
	}
}
