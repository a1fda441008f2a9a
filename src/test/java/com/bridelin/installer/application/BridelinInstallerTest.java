/*
 * Drives each installer menu job end to end: a test builds a temporary home, feeds typed answers
 * as one string to BridelinInstaller.run through run(), and checks the printed text, the files
 * left in the home and rows in the test databases. Each run() call loads the installer classes
 * through a new InstallerLoader, so their statics start fresh and bridelin.properties is read from
 * that home. A security manager installed once for the class turns System.exit into an ExitTrap,
 * and capture() turns that into the exit code in the shared s_exit. Most tests work on a global
 * schema and document store created once in setUp, while enablesLdapAndRunsContextRepairs uses the
 * shared test databases.
 */
package com.bridelin.installer.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.Hex;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.testbase.TestBase;
import com.bridelin.util.DatabasePasswordUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Permission;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The installer's menu jobs, each driven through BridelinInstaller.run with typed answers, as the
 * launcher starts it: the installer classes are loaded by a loader of their own that reads the
 * settings (bridelin.properties) from the home, as the launcher's does. System.exit is caught.
 */
public class BridelinInstallerTest
{
	/**
	 * The release in the home's wfs-<release> and server-<release> folder names and in the ear
	 * name; it matches the 4.2.33 that InstallTest expects the installed schemas to report.
	 */
	private static final String REL = "4.2.33";
	/**
	 * Names of this class's own global schema and document store, both created and installed once
	 * in setUp.
	 */
	private static String s_ownGlobal;
	private static String s_ownDocstore;
	/**
	 * The security manager that was in place before setUp, put back in tearDown.
	 */
	private static SecurityManager s_oldSecurity;
	/**
	 * Exit code of the last capture() call: -1 when the job returned normally, else the status
	 * passed to System.exit.
	 */
	private static int s_exit;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
		s_ownGlobal = TestBase.newDatabaseName() + "_g";
		// The store's name is the global one with _f in place of _g, so both share one generated
		// base name.
		s_ownDocstore = s_ownGlobal.replace("_g", "_f");
		TestBase.createDatabase(s_ownGlobal);
		TestBase.createDatabase(s_ownDocstore);
		// Installs the schemas into both new databases, and the later jobs then work on them.
		TestBase.install(s_ownGlobal, s_ownDocstore);
		s_oldSecurity = System.getSecurityManager();
		// From here every permission check passes, but any System.exit in this JVM throws ExitTrap
		// instead of stopping it, until tearDown puts the old manager back.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission p_perm) {}
			public void checkExit(int p_status) { throw new ExitTrap(p_status); }
		});
	}

	@AfterClass
	public static void tearDown()
	{
		System.setSecurityManager(s_oldSecurity);
	}

	@Test
	public void launcherOffersLanguageAndWritesRunScriptsOnExit() throws Exception
	{
		// A home with the distribution files but no bridelin.properties.
		File l_home = home(null, true);
		File l_wfs = new File(l_home, "wfs-" + REL);
		// The location the installer classes were loaded from. It must be a directory, because the
		// English prompts file is copied out of it next; its classes are packed into
		// lib/xsscore.jar of the wfs folder.
		File l_classes = new File(BridelinInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		jar(l_classes.toPath(), new File(l_wfs, "lib/xsscore.jar"));
		Files.copy(new File(l_classes, "installerPrompts_en.properties").toPath(), new File(l_wfs, "installerPrompts_en.properties").toPath());
		// System properties (including user.dir) and System.in are changed for the launcher and
		// restored in the finally block, so later tests see the JVM as before.
		Properties l_sys = (Properties) System.getProperties().clone();
		InputStream l_in = System.in;
		// user.dir points at the wfs folder; the script check below expects the home to be that
		// folder's parent.
		System.setProperty("user.dir", l_wfs.getPath());
		// The answers 1 and 0: the launcher lists English as choice 1, and then the options menu
		// is left.
		System.setIn(new ByteArrayInputStream("1\n0\n".getBytes()));
		String l_out;
		try
		{
			// main is called by reflection on the launcher class as named, so an exit inside it
			// arrives wrapped in InvocationTargetException, which capture handles.
			l_out = capture(() -> Class.forName("unnamed.installxythos").getMethod("main", String[].class).invoke(null, (Object) new String[0]));
		}
		finally
		{
			System.setProperties(l_sys);
			System.setIn(l_in);
		}
		assertTrue(l_out, l_out.contains("1 - English") && l_out.contains("Installation options:") && l_out.contains("Goodbye"));
		// On leaving, the launcher has filled in the run script templates: apirun.sh must carry
		// the home's absolute path and have no @Java.Home@ placeholder left in it.
		String l_script = new String(Files.readAllBytes(new File(l_wfs, "utils/apirun.sh").toPath()));
		assertTrue(l_script, l_script.contains("BRIDELIN_HOME=\"" + l_home.getAbsolutePath() + "\"") && !l_script.contains("@Java.Home@"));
	}

	@Test
	public void fullInstallStopsAtLicenceQuestion() throws Exception
	{
		// Neither settings nor distribution files, as for a first install.
		File l_home = home(null, false);
		// Job 1, then a key that is refused.
		String l_out = run(l_home, "1\nNOT-A-KEY\n");
		// The refused key ends the run through System.exit(2).
		assertEquals(2, s_exit);
		assertTrue(l_out, l_out.contains("Enter your licence key") && l_out.contains("not valid"));
		assertTrue(!new File(l_home, "bridelin.properties").exists());
	}

	@Test
	public void addsDocumentStore() throws Exception
	{
		// A new empty database, to be registered as a second store on this class's global schema.
		String l_db = TestBase.newDatabaseName() + "_f";
		TestBase.createDatabase(l_db);
		// Answers: job 2, database type 9 (refused), then 1, then host, database name, port, user
		// and password, and 0 to leave the menu.
		String l_out = run(home(s_ownGlobal, false), "2\n9\n1\n" + TestBase.HOST + "\n" + l_db + "\n" + TestBase.PORT + "\n"
			+ TestBase.USER + "\n" + TestBase.PASSWORD + "\n0\n");
		// -1 means the run returned through the menu instead of calling System.exit.
		assertEquals(l_out, -1, s_exit);
		// the database type 9 is outside the list: asked again
		assertTrue(l_out, l_out.contains("That is not a valid choice."));
		try (Connection l_conn = TestBase.connect(s_ownGlobal); Statement l_stmt = l_conn.createStatement())
		{
			// Exactly one file-system row points at the new database's URL, so the store was
			// registered once.
			ResultSet l_rs = l_stmt.executeQuery("SELECT COUNT(*) FROM XY_FILE_SYSTEMS WHERE JDBC_CONNECTION_URL = '" + TestBase.jdbcURL(l_db) + "'");
			l_rs.next();
			assertEquals(1, l_rs.getInt(1));
		}
	}

	@Test
	public void upgradeAsksForKeyValidToRun() throws Exception
	{
		// The key asked for before the upgrade is refused, so the run exits with 2 before any
		// upgrade output.
		String l_out = run(home(s_ownGlobal, false), "3\nNOT-A-KEY\n");
		assertEquals(2, s_exit);
		assertTrue(l_out, l_out.contains("Enter your licence key") && !l_out.contains("Upgrading"));
	}

	@Test
	public void enterLicenceRefusesBadKey() throws Exception
	{
		// Job 5 asks for a key; the bad one is reported as not saved, and the run exits with 2.
		String l_out = run(home(s_ownGlobal, false), "5\nNOT-A-KEY\n");
		assertEquals(2, s_exit);
		assertTrue(l_out, l_out.contains("Setting the licence key") && !l_out.contains("was saved"));
	}

	@Test
	public void dropsOldObjects() throws Exception
	{
		// Job 4; the output must report drops for the global schema and for store 1, the store
		// that setUp installed.
		String l_out = run(home(s_ownGlobal, false), "4\n0\n");
		assertEquals(l_out, -1, s_exit);
		assertTrue(l_out, l_out.contains("The old objects of the global schema were dropped")
			&& l_out.contains("The old objects of the document store 1 were dropped"));
	}

	@Test
	public void setsGlobalSchemaPassword() throws Exception
	{
		File l_home = home(s_ownGlobal, false);
		// Job 9 takes the new global schema password.
		String l_out = run(l_home, "9\nnewSecret\n0\n");
		assertEquals(l_out, -1, s_exit);
		// The installer stores the password encrypted under Bridelin.BaseSafeDBPassword rather
		// than the plain Bridelin.BaseDBPassword that home() wrote; decrypting it must give back
		// the typed text.
		Properties l_props = load(new File(l_home, "bridelin.properties"));
		assertEquals("newSecret", DatabasePasswordUtil.decryptHexPassword(l_props.getProperty("Bridelin.BaseSafeDBPassword")));
	}

	@Test
	public void configuresBundledTomcat() throws Exception
	{
		// The distribution files copied into the home provide the server-<release> folder with its
		// conf and bin templates.
		File l_home = home(s_ownGlobal, true);
		// The answers carry the port 8181 and an admin user boss with the password secret, then
		// leave.
		String l_out = run(l_home, "6\n6\n8181\n7\n3\nboss\nsecret\n10\n0\n");
		assertEquals(l_out, -1, s_exit);
		File l_server = new File(l_home, "server-" + REL);
		String l_xml = read(new File(l_server, "conf/server.xml"));
		// Besides the typed port, the remote admin's port 2223 and its context path appear; these
		// are the same two that the next test expects to be gone once remote admin is disabled.
		assertTrue(l_xml, l_xml.contains("port=\"8181\"") && l_xml.contains("port=\"2223\"") && l_xml.contains("path=\"/xythosremoteadmin\""));
		String l_realm = load(new File(l_home, "bridelin.properties")).getProperty("Bridelin.Installer.AdminRealm");
		String l_users = read(new File(l_server, "conf/tomcat-users.xml"));
		// The users file holds the password as lowercase hex MD5 of user:realm:password, with the
		// realm the installer saved in the settings; for a realm R the hashed text would be
		// boss:R:secret.
		assertTrue(l_users, l_users.contains("username=\"boss\" password=\"" + md5("boss:" + l_realm + ":secret") + "\""));
		// The admin webapp's web.xml names the same realm, so the stored hash and the webapp's
		// login use one realm.
		assertTrue(read(new File(l_home, "wfs-" + REL + "/webapps/xythosadmin/WEB-INF/web.xml")).contains("<realm-name>" + l_realm + "</realm-name>"));
		String l_setenv = read(new File(l_server, "bin/setenv.sh"));
		// setenv.sh gets an absolute CLASSPATH under the server folder and has no @Java.Home@
		// placeholder left in it.
		assertTrue(l_setenv, l_setenv.contains("CLASSPATH=\"" + l_server.getAbsolutePath()) && !l_setenv.contains("@Java.Home@"));
		// run again: the port it shows is the configured one, and a new port changes that connector in place
		l_out = run(l_home, "6\n6\n8282\n10\n0\n");
		// The second run offers the port saved by the first run as its default, shown in brackets.
		assertTrue(l_out, l_out.contains("[8181]"));
		l_xml = read(new File(l_server, "conf/server.xml"));
		// split yields one more piece than there are <Connector tags, so 3 means two connectors
		// remain: the port was rewritten in place, not added as a third connector.
		assertTrue(l_xml, l_xml.contains("port=\"8282\"") && !l_xml.contains("8181") && l_xml.split("<Connector").length == 3);
	}

	@Test
	public void remoteAdminEnabledAndDisabledInOneRunIsRemoved() throws Exception
	{
		File l_home = home(s_ownGlobal, true);
		// In one run, remote admin is enabled (with user boss) and then the same choices 6 and 7
		// are entered again before leaving.
		String l_out = run(l_home, "6\n7\n3\nboss\nsecret\n10\n6\n7\n10\n0\n");
		assertEquals(l_out, -1, s_exit);
		String l_xml = read(new File(l_home, "server-" + REL + "/conf/server.xml"));
		// Neither the remote admin port nor its context path may remain in server.xml.
		assertTrue(l_xml, !l_xml.contains("port=\"2223\"") && !l_xml.contains("path=\"/xythosremoteadmin\""));
	}

	@Test
	public void createsEarFile() throws Exception
	{
		File l_home = home(s_ownGlobal, true);
		// Job 7 builds the ear; staff is the role typed for the admin application.
		String l_out = run(l_home, "7\n5\nstaff\n7\n0\n0\n");
		assertEquals(l_out, -1, s_exit);
		// The ear is written into the wfs folder as bridelin<release>.ear.
		try (ZipFile l_ear = new ZipFile(new File(l_home, "wfs-" + REL + "/bridelin" + REL + ".ear")))
		{
			// It bundles the ROOT and admin wars together with the settings file.
			assertTrue(l_ear.getEntry("ROOT.war") != null && l_ear.getEntry("xythosadmin.war") != null && l_ear.getEntry("bridelin.properties") != null);
			String l_app = new String(l_ear.getInputStream(l_ear.getEntry("META-INF/application.xml")).readAllBytes());
			assertTrue(l_app, l_app.contains("<web-uri>ROOT.war</web-uri>") && l_app.contains("<role-name>staff</role-name>"));
		}
		// The admin war is also written under webapps, with the typed role in its web.xml.
		try (ZipFile l_war = new ZipFile(new File(l_home, "wfs-" + REL + "/webapps/xythosadmin.war")))
		{
			String l_web = new String(l_war.getInputStream(l_war.getEntry("WEB-INF/web.xml")).readAllBytes());
			assertTrue(l_web, l_web.contains("<role-name>staff</role-name>"));
		}
		// A remote admin war is built beside it as well.
		try (ZipFile l_war = new ZipFile(new File(l_home, "wfs-" + REL + "/webapps/xythosremoteadmin.war")))
		{
			assertTrue(new String(l_war.getInputStream(l_war.getEntry("WEB-INF/web.xml")).readAllBytes()).contains("RemoteAdminServlet"));
		}
	}

	/**
	 * LDAP and the hidden repairs that work through a server Context, on the shared test database.
	 * Setting a parameter reloads the parameters, which the licence check then stops: they are
	 * loaded again as TestBase does, and the old value is put back.
	 */
	@Test
	public void enablesLdapAndRunsContextRepairs() throws Exception
	{
		// The database name of the LDAP flag, taken from the server's global parameter list.
		String l_name = ParameterMaster.getGlobalParameter(Parameters.LDAP_ENABLED_FLAG).getName();
		String l_sql = "SELECT VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = '" + l_name + "'";
		try (Connection l_conn = TestBase.connect(TestBase.getGlobalDatabaseName()); Statement l_stmt = l_conn.createStatement())
		{
			ResultSet l_rs = l_stmt.executeQuery(l_sql);
			l_rs.next();
			// Kept so that the finally block can put the shared database back as it was.
			String l_before = l_rs.getString(1);
			try
			{
				// The answers run the LDAP job with 1, then the hidden choices 21 and 23, and then
				// 0 leaves.
				String l_out = run(home(TestBase.getGlobalDatabaseName(), false), "8\n1\n21\n23\n0\n");
				assertEquals(l_out, -1, s_exit);
				assertTrue(l_out, l_out.contains("LDAP users are enabled"));
				l_rs = l_stmt.executeQuery(l_sql);
				l_rs.next();
				// The flag is stored as the text TRUE.
				assertEquals("TRUE", l_rs.getString(1));
			}
			finally
			{
				// The old value is restored before the reload, so that the reloaded parameters
				// carry it.
				l_stmt.executeUpdate("UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = '" + l_before + "' WHERE PARAMETER_NAME = '" + l_name + "'");
				TestBase.loadParametersPastLicenceCheck();
			}
		}
	}

	@Test
	public void addsConstraintTrigger() throws Exception
	{
		// Hidden choice 99 creates the reference constraints in the store.
		String l_out = run(home(s_ownGlobal, false), "99\n0\n");
		assertEquals(l_out, -1, s_exit);
		assertTrue(l_out, l_out.contains("The reference constraints were created"));
		// the trigger reads the row's file and version: a version the file lacks is refused
		try (Connection l_conn = TestBase.connect(s_ownDocstore); Statement l_stmt = l_conn.createStatement())
		{
			// File 1 has no version 7, so the trigger must reject this row; the AssertionError
			// from fail() is not an SQLException, so the catch lets it through.
			l_stmt.execute("INSERT INTO XYF_FILE_PROPERTIES (FILE_ID, VERSION_NUMBER) VALUES (1, 7)");
			fail("inserted");
		}
		catch (SQLException l_sqle)
		{
			assertTrue(l_sqle.getMessage(), l_sqle.getMessage().contains("Invalid Version in Property Insert"));
		}
	}

	@Test
	public void runsDatabaseRepairs() throws Exception
	{
		// Hidden choices 20, 24, 25 and 100 run in that order; the output must report the paths
		// message and the dropped reference constraints.
		String l_out = run(home(s_ownGlobal, false), "20\n24\n25\n100\n0\n");
		assertEquals(l_out, -1, s_exit);
		assertTrue(l_out, l_out.contains("Successfully fixed paths") && l_out.contains("The reference constraints were dropped"));
		try (Connection l_conn = TestBase.connect(s_ownDocstore); Statement l_stmt = l_conn.createStatement())
		{
			// PostgreSQL keeps unquoted names in lowercase, so the index is looked up as
			// xyf_blobs_u1; one row means the index exists after the repairs.
			ResultSet l_rs = l_stmt.executeQuery("SELECT COUNT(*) FROM PG_INDEXES WHERE INDEXNAME = 'xyf_blobs_u1'");
			l_rs.next();
			assertEquals(1, l_rs.getInt(1));
		}
	}

	// ---- helpers

	interface Job { void run() throws Exception; }

	/**
	 * Unchecked, and a SecurityException as checkExit may throw, so it unwinds the installer from
	 * System.exit up to capture().
	 */
	static class ExitTrap extends SecurityException
	{
		/**
		 * The status that was passed to System.exit.
		 */
		final int m_status;
		ExitTrap(int p_status) { super("exit " + p_status); m_status = p_status; }
	}

	/** Loads the installer's own classes anew (fresh statics) and finds resources in the home first. */
	static class InstallerLoader extends ClassLoader
	{
		/**
		 * Home folder that is searched before the parent for resources.
		 */
		private final File m_home;

		InstallerLoader(File p_home)
		{
			// The parent is the test's own loader, which holds the same compiled classes; here
			// only their bytes are borrowed.
			super(BridelinInstallerTest.class.getClassLoader());
			m_home = p_home;
		}

		protected Class loadClass(String p_name, boolean p_resolve) throws ClassNotFoundException
		{
			synchronized (getClassLoadingLock(p_name))
			{
				// A class this loader has already defined is returned as is, since defining one
				// name twice in a loader throws LinkageError.
				Class l_c = findLoadedClass(p_name);
				// Only the two installer packages are defined anew. Every other class comes from
				// the parent, so both sides share types such as ResourceBundle and BufferedReader
				// that are passed into run().
				if (l_c == null && (p_name.startsWith("com.bridelin.installer.") || p_name.startsWith("com.bridelin.storageServer.api.installer.")))
				{
					try (InputStream l_in = getParent().getResourceAsStream(p_name.replace('.', '/') + ".class"))
					{
						byte[] l_b = l_in.readAllBytes();
						// Because this loader defines the class, its own references resolve
						// through loadClass here, so the installer classes it uses are fresh
						// copies too.
						l_c = defineClass(p_name, l_b, 0, l_b.length);
					}
					catch (IOException l_ioe)
					{
						throw new ClassNotFoundException(p_name, l_ioe);
					}
				}
				// Classes outside the two packages are looked up the normal parent-first way.
				return l_c != null ? l_c : super.loadClass(p_name, p_resolve);
			}
		}

		public URL getResource(String p_name)
		{
			File l_file = new File(m_home, p_name);
			try
			{
				// A file of that name in the home wins over the class path.
				// ClassLoader.getResourceAsStream goes through getResource, so stream reads see
				// the home file too.
				return l_file.isFile() ? l_file.toURI().toURL() : super.getResource(p_name);
			}
			catch (MalformedURLException l_mue)
			{
				// A path that cannot become a URL counts as not found.
				return null;
			}
		}
	}

	/** Runs the installer on p_home with the typed answers; returns what it printed. s_exit is -1 or the exit code. */
	static String run(File p_home, String p_input) throws Exception
	{
		// A new loader for each call, so each run starts with its own copy of the installer's
		// statics.
		Class l_bi = new InstallerLoader(p_home).loadClass(BridelinInstaller.class.getName());
		ResourceBundle l_bundle = ResourceBundle.getBundle("installerPrompts", Locale.ENGLISH);
		// Bridelin.Home is set to the home only for this run; the old value, or its absence, is
		// put back afterwards.
		String l_home = System.getProperty("Bridelin.Home");
		System.setProperty("Bridelin.Home", p_home.getPath());
		try
		{
			// Calls the static run with a reader that gives the answers line by line, the English
			// prompts and the home path.
			return capture(() -> l_bi.getMethod("run", BufferedReader.class, ResourceBundle.class, String.class)
				.invoke(null, new BufferedReader(new StringReader(p_input)), l_bundle, p_home.getPath()));
		}
		finally
		{
			if (l_home == null)
				System.clearProperty("Bridelin.Home");
			else
				System.setProperty("Bridelin.Home", l_home);
		}
	}

	/** Runs p_job with System.out captured; the install.log it leaves in the working directory is removed. */
	static String capture(Job p_job) throws Exception
	{
		// The output stream, default time zone and locale are saved because the job may change
		// them; the finally block restores all three so later tests are unaffected.
		PrintStream l_out = System.out;
		TimeZone l_zone = TimeZone.getDefault();
		Locale l_locale = Locale.getDefault();
		// install.log is resolved against the working directory; a file that already existed is
		// left alone.
		File l_log = new File("install.log");
		boolean l_hadLog = l_log.exists();
		ByteArrayOutputStream l_captured = new ByteArrayOutputStream();
		// Autoflush pushes each println through to the byte buffer that is read at the end.
		System.setOut(new PrintStream(l_captured, true));
		// Reset before every job, so a code left from an earlier run is never read.
		s_exit = -1;
		try
		{
			p_job.run();
		}
		catch (InvocationTargetException l_ite)
		{
			// An exit arrives as an ExitTrap wrapped by Method.invoke; any other failure of the
			// job is passed on to the test.
			if (!(l_ite.getCause() instanceof ExitTrap))
				throw l_ite;
			s_exit = ((ExitTrap) l_ite.getCause()).m_status;
		}
		finally
		{
			System.setOut(l_out);
			TimeZone.setDefault(l_zone);
			Locale.setDefault(l_locale);
			if (!l_hadLog)
				l_log.delete();
		}
		// Decoded with the platform charset.
		return l_captured.toString();
	}

	/**
	 * A new home with wfs-<release>; with p_dist the distribution's files (templates, the Tomcat
	 * server.xml, the admin webapp); with p_globalDb the settings of an installed global schema.
	 */
	static File home(String p_globalDb, boolean p_dist) throws Exception
	{
		// A new temporary directory for each call, so runs never share a home.
		File l_home = Files.createTempDirectory("insthome").toFile();
		File l_wfs = new File(l_home, "wfs-" + REL);
		l_wfs.mkdirs();
		if (p_dist)
		{
			// The relative paths resolve against the working directory; the distribution goes to
			// the home root and the two webapps under wfs/webapps.
			copyTree(new File("src/main/dist").toPath(), l_home.toPath());
			copyTree(new File("src/main/admin-webapp").toPath(), new File(l_wfs, "webapps/xythosadmin").toPath());
			copyTree(new File("src/main/webapp").toPath(), new File(l_wfs, "webapps/ROOT").toPath());
		}
		if (p_globalDb != null)
		{
			// Four settings that point at p_globalDb as the test user, with the password in plain
			// text.
			try (FileWriter l_w = new FileWriter(new File(l_home, "bridelin.properties")))
			{
				l_w.write("Bridelin.BaseDBType=postgresql\nBridelin.BaseDBUserName=" + TestBase.USER + "\nBridelin.BaseDBPassword="
					+ TestBase.PASSWORD + "\nBridelin.BaseJDBCConnectionURL=" + TestBase.jdbcURL(p_globalDb) + "\n");
			}
		}
		return l_home;
	}

	static void copyTree(Path p_from, Path p_to) throws IOException
	{
		// Files.walk lists a directory before its contents, so each folder exists before its files
		// are copied; the root itself maps to p_to.
		try (Stream<Path> l_paths = Files.walk(p_from))
		{
			for (Path l_p : (Iterable<Path>) l_paths::iterator)
			{
				// Resolving the relative path as a string keeps this working even when the two
				// paths come from different file systems.
				Path l_target = p_to.resolve(p_from.relativize(l_p).toString());
				// Files.copy throws if a target file already exists, so the target must not hold
				// these files yet.
				if (Files.isDirectory(l_p))
					Files.createDirectories(l_target);
				else
					Files.copy(l_p, l_target);
			}
		}
	}

	static void jar(Path p_classes, File p_jar) throws IOException
	{
		// The jar's folder may not exist yet.
		p_jar.getParentFile().mkdirs();
		try (JarOutputStream l_out = new JarOutputStream(Files.newOutputStream(p_jar.toPath())); Stream<Path> l_paths = Files.walk(p_classes))
		{
			for (Path l_p : (Iterable<Path>) l_paths::iterator)
			{
				// Only files become entries, with no directory entries; a bridelin.properties in
				// the classes folder is left out, so the settings can come only from the home.
				if (Files.isRegularFile(l_p) && !l_p.endsWith("bridelin.properties"))
				{
					// Entry names are relative to the classes folder and use / whatever the
					// platform separator is; on Windows, com\bridelin\X.class becomes
					// com/bridelin/X.class.
					l_out.putNextEntry(new ZipEntry(p_classes.relativize(l_p).toString().replace(File.separatorChar, '/')));
					l_out.write(Files.readAllBytes(l_p));
				}
			}
		}
	}

	static Properties load(File p_file) throws IOException
	{
		// Properties.load from a stream reads the file as ISO 8859-1.
		Properties l_props = new Properties();
		try (InputStream l_in = Files.newInputStream(p_file.toPath()))
		{
			l_props.load(l_in);
		}
		return l_props;
	}

	static String read(File p_file) throws IOException
	{
		// The whole file as text, in the platform charset.
		return new String(Files.readAllBytes(p_file.toPath()));
	}

	static String md5(String p_text) throws Exception
	{
		// Lowercase hex of the MD5 of the UTF-8 bytes, the form that the users-file check compares
		// with.
		return Hex.bytesToHex(MessageDigest.getInstance("MD5").digest(p_text.getBytes("UTF8"))).toLowerCase();
	}
}
